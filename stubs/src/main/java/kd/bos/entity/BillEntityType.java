// Stand-in for the platform's entity metadata (a bill's type), written for this project's callers; not the platform itself.
package kd.bos.entity;

public class BillEntityType extends MainEntityType {

    public BillEntityType(String name, String table) {
        super(name, table);
    }
}
