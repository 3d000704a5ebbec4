// Stand-in for the host platform (kd.bos API): the tree of an entity's fields that have the kind of a
// given property (same basedata entity, assistant data, text, date, boolean), read from the metadata.
package kd.bos.designer.botp;

import java.util.Set;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.entity.property.AssistantProp;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.entity.tree.TreeNode;
import kd.host.apps.FieldTrees;
import kd.host.meta.FieldMeta;

public class EntityParseHelper {
    private EntityParseHelper() {
    }

    /** the entity's node with one child per matching field (children null when no field matches) */
    public static TreeNode buildBillTreeNodes(BillTreeBuildParameter parameter) {
        IDataEntityProperty match = parameter.getMatchProperty();
        Set<String> excluded = parameter.getExcludedFields();
        return FieldTrees.build(parameter.getEntityType().getName(), false,
                field -> (excluded == null || !excluded.contains(field.key)) && matches(match, field));
    }

    private static boolean matches(IDataEntityProperty match, FieldMeta field) {
        if (match == null) {
            return !field.isMulti();
        }
        if (match instanceof AssistantProp) {
            return "assistant".equals(field.type);
        }
        if (match instanceof BasedataProp) {
            IDataEntityType target = ((BasedataProp) match).getComplexType();
            return "basedata".equals(field.type) && (target == null || target.getName().equals(field.entity));
        }
        if (match instanceof TextProp) {
            return "text".equals(field.type);
        }
        if (match instanceof DateTimeProp) {
            return "date".equals(field.type) || "datetime".equals(field.type);
        }
        if (match instanceof BooleanProp) {
            return "boolean".equals(field.type);
        }
        return false;
    }
}
