// Stand-in for the platform's operations of an entity, written for this project's callers; not the platform itself.
package kd.bos.entity;

import java.util.Map;

import kd.bos.entity.operate.Operations;
import standin.Meta;

public class DataEntityOperations extends Operations {

    private final String entity;

    DataEntityOperations(String entity) {
        this.entity = entity;
    }

    /** The key of the entity's operation of type "save" in its metadata, or null. */
    @Override
    public String getSave() {
        Map<String, Object> operations = Meta.json(entity).getJSONObject("operations");
        for (Map.Entry<String, Object> op : operations == null ? Map.<String, Object>of().entrySet() : operations.entrySet()) {
            if ("save".equals(((Map<?, ?>) op.getValue()).get("type"))) {
                return op.getKey();
            }
        }
        return null;
    }
}
