// Stand-in for the platform's property-tree builder, written for this project's callers; not the platform itself.
package kd.bos.metadata.treebuilder;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import standin.Prop;

/**
 * The entity as a tree: its fields under the root, an entry's fields under the entry ("entry.field").
 */
public class FormTreeBuilder {

    public static TreeNode buildDynamicPropertyTree(MainEntityType type, PropTreeBuildOption option) {
        TreeNode root = new TreeNode(null, type.getName(), type.getName());
        add(root, type, "", option.isIncludePKField());
        return root;
    }

    private static void add(TreeNode parent, DynamicObjectType type, String prefix, boolean includePK) {
        for (IDataEntityProperty p : type.getProperties()) {
            Prop prop = (Prop) p;
            if ("id".equals(prop.getName()) && !includePK) {
                continue;
            }
            String caption = prop.getDisplayName() == null ? prop.getName() : prop.getDisplayName().getLocaleValue();
            TreeNode node = new TreeNode(parent.getId(), prefix + prop.getName(), caption);
            parent.addChild(node);
            if ("entry".equals(prop.kind())) {
                add(node, prop.itemType(), prop.getName() + ".", includePK);
            }
        }
    }
}
