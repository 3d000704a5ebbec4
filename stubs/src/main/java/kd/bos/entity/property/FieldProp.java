// Stand-in for the host platform (kd.bos API): a plain field of an entity (base of text, number, date, combo ... fields).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;

public class FieldProp extends DynamicSimpleProperty implements IFieldHandle {
}
