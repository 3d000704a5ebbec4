// Stand-in for the host platform (kd.bos API): saves data entities directly (no operation plug-ins): new ones
// are inserted (getting an id), existing ones updated, with their entries and multi-select values.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.host.orm.Orm;

public final class SaveServiceHelper {
    private SaveServiceHelper() {
    }

    /** the saved objects (the same array) */
    public static Object[] save(DynamicObject[] dataEntities) {
        return Orm.save(dataEntities);
    }

    public static Object[] save(IDataEntityType type, Object[] dataEntities) {
        DynamicObject[] objects = new DynamicObject[dataEntities.length];
        for (int i = 0; i < dataEntities.length; i++) {
            objects[i] = (DynamicObject) dataEntities[i];
        }
        Orm.save(objects);
        return dataEntities;
    }

    public static void update(DynamicObject[] dataEntities) {
        Orm.save(dataEntities);
    }
}
