// Stand-in for the platform's entity metadata (the main type of an entity), written for this project's callers; not the platform itself.
package kd.bos.entity;

public class MainEntityType extends EntityType {

    public MainEntityType(String name, String table) {
        super(name, table);
    }
}
