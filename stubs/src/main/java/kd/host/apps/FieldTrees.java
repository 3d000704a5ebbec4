// Stand-in for the host platform: builds field trees (kd.bos.entity.tree.TreeNode) from the metadata files.
package kd.host.apps;

import java.util.function.Predicate;

import kd.bos.entity.tree.TreeNode;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;

public final class FieldTrees {
    private FieldTrees() {
    }

    /**
     * The entity's node with its fields that pass the test.
     * byPath true: header fields, one node per entry holding its fields (ids "entry.field"), and below a
     * reference the referenced entity's plain fields (ids "customer.name").
     * byPath false: every passing field of the header and the entries directly under the entity, id = key.
     * A node without children has children null.
     */
    public static TreeNode build(String entity, boolean byPath, Predicate<FieldMeta> test) {
        EntityMeta meta = Metadata.get(entity);
        TreeNode root = new TreeNode(null, entity, meta.name);
        root.setIsOpened(true);
        if (byPath) {
            addFields(root, meta, "", test);
        } else {
            addFlat(root, meta, test);
        }
        return root;
    }

    private static void addFlat(TreeNode root, EntityMeta meta, Predicate<FieldMeta> test) {
        for (FieldMeta field : meta.fields.values()) {
            if (test.test(field)) {
                TreeNode node = new TreeNode(root.getId(), field.key, field.displayName);
                node.setData(field.type);
                root.addChild(node);
            }
        }
        for (EntityMeta entry : meta.entries.values()) {
            addFlat(root, entry, test);
        }
    }

    private static void addFields(TreeNode parent, EntityMeta meta, String prefix, Predicate<FieldMeta> test) {
        for (FieldMeta field : meta.fields.values()) {
            if (!test.test(field)) {
                continue;
            }
            String path = prefix + field.key;
            TreeNode node = new TreeNode(parent.getId(), path, field.displayName);
            node.setData(field.type);
            if ((field.isReference() || field.isMulti()) && field.entity != null && Metadata.exists(field.entity)) {
                EntityMeta target = Metadata.get(field.entity);
                String refPrefix = field.isMulti() ? path + ".fbasedataid." : path + ".";
                TreeNode id = new TreeNode(path, refPrefix + "id", "id");
                id.setData("long");
                node.addChild(id);
                for (FieldMeta targetField : target.fields.values()) {
                    if (!targetField.isMulti() && !"largetext".equals(targetField.type)) {
                        TreeNode child = new TreeNode(path, refPrefix + targetField.key,
                                field.displayName + "." + targetField.displayName);
                        child.setData(targetField.isReference() ? "long" : targetField.type);
                        node.addChild(child);
                    }
                }
            }
            parent.addChild(node);
        }
        for (EntityMeta entry : meta.entries.values()) {
            TreeNode node = new TreeNode(parent.getId(), prefix + entry.id, entry.name);
            addFields(node, entry, prefix + entry.id + ".", test);
            parent.addChild(node);
        }
    }
}
