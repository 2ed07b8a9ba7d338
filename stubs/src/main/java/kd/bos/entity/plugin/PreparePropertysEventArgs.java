// Stand-in for the platform's event naming the fields an operation loads, written for this project's callers; not the platform itself.
package kd.bos.entity.plugin;

import java.util.ArrayList;
import java.util.List;

public class PreparePropertysEventArgs {

    private final List<String> fieldKeys = new ArrayList<>(8);

    public List<String> getFieldKeys() {
        return fieldKeys;
    }
}
