// Stand-in for the host platform (kd.bos API): copies data entities (entries deeply, references shared).
package kd.bos.dataentity.entity;

public class CloneUtils {
    private final boolean clearPrimaryKeyValue;

    /** onlyDbProperty is not used: the copy takes every property of the object */
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    public Object clone(Object dataEntity) {
        if (dataEntity instanceof DynamicObjectCollection) {
            DynamicObjectCollection source = (DynamicObjectCollection) dataEntity;
            DynamicObjectCollection copy = new DynamicObjectCollection(source.getDynamicObjectType(), null);
            for (DynamicObject row : source) {
                copy.add(row.copy(clearPrimaryKeyValue));
            }
            return copy;
        }
        return ((DynamicObject) dataEntity).copy(clearPrimaryKeyValue);
    }
}
