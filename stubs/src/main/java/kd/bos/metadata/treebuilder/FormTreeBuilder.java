// Stand-in for the host platform (kd.bos API): the tree of an entity's fields for the condition editor -
// header fields, entries with their fields, and below a reference the referenced entity's own fields
// ("customer.name"), read from the metadata.
package kd.bos.metadata.treebuilder;

import java.util.Set;

import kd.bos.entity.MainEntityType;
import kd.bos.entity.tree.TreeNode;
import kd.host.apps.FieldTrees;

public class FormTreeBuilder {
    private FormTreeBuilder() {
    }

    /** excludedFields: field keys to leave out (null: none) */
    public static TreeNode buildDynamicPropertyTree(MainEntityType entityType, Set<String> excludedFields) {
        return FieldTrees.build(entityType.getName(), true,
                field -> excludedFields == null || !excludedFields.contains(field.key));
    }
}
