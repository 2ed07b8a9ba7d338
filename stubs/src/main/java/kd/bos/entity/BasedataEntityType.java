// Stand-in for the platform's entity metadata (a basedata type), written for this project's callers; not the platform itself.
package kd.bos.entity;

public class BasedataEntityType extends MainEntityType {

    public BasedataEntityType(String name, String table) {
        super(name, table);
    }

    public String getNumberProperty() {
        return "number";
    }

    public String getNameProperty() {
        return "name";
    }
}
