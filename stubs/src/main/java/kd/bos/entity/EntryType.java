// Stand-in for the platform's entity metadata (an entry type), written for this project's callers; not the platform itself.
package kd.bos.entity;

public class EntryType extends EntityType {

    public EntryType(String name, String table) {
        super(name, table);
    }
}
