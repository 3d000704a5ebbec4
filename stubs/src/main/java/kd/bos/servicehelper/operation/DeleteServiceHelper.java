// Stand-in for the host platform (kd.bos API): deletes rows of an entity (with entries and multi-select values)
// directly, without operation plug-ins.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.orm.query.QFilter;
import kd.host.orm.Orm;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** the number of entity rows deleted */
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }

    public static void delete(IDataEntityType type, Object[] pks) {
        Orm.deleteByPks(type.getName(), Arrays.asList(pks));
    }

    public static int delete(String entityName, Object[] pks) {
        return Orm.deleteByPks(entityName, Arrays.asList(pks));
    }
}
