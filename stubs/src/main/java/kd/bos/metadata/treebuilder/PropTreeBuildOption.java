// Stand-in for the platform's property-tree options, written for this project's callers; not the platform itself.
package kd.bos.metadata.treebuilder;

public class PropTreeBuildOption {

    private boolean includePKField;
    private boolean onlyPhysicsField;

    public boolean isIncludePKField() {
        return includePKField;
    }

    public void setIncludePKField(boolean includePKField) {
        this.includePKField = includePKField;
    }

    public void setOnlyPhysicsField(boolean onlyPhysicsField) {
        this.onlyPhysicsField = onlyPhysicsField;
    }
}
