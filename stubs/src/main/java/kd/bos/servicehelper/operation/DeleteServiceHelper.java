// Stand-in for the host platform (kd.bos API): deletes rows of an entity (with entries and multi-select values)
// directly, without operation plug-ins.
package kd.bos.servicehelper.operation;

import kd.bos.orm.query.QFilter;
import kd.host.orm.Orm;

public final class DeleteServiceHelper {
    private DeleteServiceHelper() {
    }

    /** the number of entity rows deleted */
    public static int delete(String entityName, QFilter[] filters) {
        return Orm.delete(entityName, filters);
    }
}
