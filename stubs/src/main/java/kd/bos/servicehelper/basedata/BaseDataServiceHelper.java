// Stand-in for the host platform (kd.bos API): queries basedata visible to an organisation. The stand-in's
// org-control strategy: rows whose use-org (else create-org, else org) is the given organisation.
package kd.bos.servicehelper.basedata;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.host.meta.EntityMeta;
import kd.host.meta.Metadata;
import kd.host.orm.Orm;

public final class BaseDataServiceHelper {
    private BaseDataServiceHelper() {
    }

    public static DynamicObjectCollection queryBaseData(String entityId, Long orgId, QFilter filter,
            String selectFields) {
        return queryBaseData(entityId, orgId, filter, selectFields, null);
    }

    public static DynamicObjectCollection queryBaseData(String entityId, Long orgId, QFilter filter,
            String selectFields, String orderBy) {
        List<QFilter> filters = new ArrayList<>();
        if (filter != null) {
            filters.add(filter);
        }
        QFilter orgFilter = orgFilter(entityId, orgId);
        if (orgFilter != null) {
            filters.add(orgFilter);
        }
        return Orm.query(entityId, selectFields, filters.toArray(new QFilter[0]), orderBy, -1);
    }

    /** the filter of the rows an organisation may use, or null when the entity is not controlled by org */
    public static QFilter orgFilter(String entityId, Long orgId) {
        if (orgId == null) {
            return null;
        }
        EntityMeta meta = Metadata.get(entityId);
        for (String key : new String[] {"useorg", "createorg", "org"}) {
            if (meta.fields.containsKey(key) && meta.fields.get(key).isReference()) {
                return new QFilter(key, "=", orgId);
            }
        }
        return null;
    }
}
