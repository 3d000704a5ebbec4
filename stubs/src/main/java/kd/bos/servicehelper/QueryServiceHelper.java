// Stand-in for the host platform (kd.bos API): queries of an entity by select string (dotted paths, aliases),
// filters and order; rows keyed by the selected names.
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.host.algo.DataSets;
import kd.host.orm.Orm;
import kd.host.orm.SqlQuery;

public final class QueryServiceHelper {
    private QueryServiceHelper() {
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return Orm.query(entityName, selectFields, filters, null, -1);
    }

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        return Orm.query(entityName, selectFields, filters, orderBys, -1);
    }

    /** the first row, or null */
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = Orm.query(entityName, selectFields, filters, null, 1);
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys) {
        SqlQuery query = Orm.selectSql(entityName, selectFields, filters, orderBys);
        return DataSets.fromQuery(query);
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBys, int top) {
        SqlQuery query = Orm.selectSql(entityName, selectFields, filters, orderBys, top);
        return DataSets.fromQuery(query);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return Orm.exists(entityName, filters);
    }

    public static boolean exists(String entityName, Object pk) {
        return Orm.exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static List<Object> queryPrimaryKeys(String entityName, QFilter[] filters, String orderBys, int limit) {
        return Orm.queryPrimaryKeys(entityName, filters, orderBys, limit);
    }
}
