// Stand-in for the host platform (kd.bos API): loads entities as DynamicObjects (with entries and references) by
// primary key or filters; the ...FromCache calls load the same way.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.orm.query.QFilter;
import kd.host.orm.Orm;

/**
 * The selectProperties arguments are ignored in this stub: every property of the entity, with its
 * entries and references, is loaded. In kd.bos, by contrast, only the listed properties are
 * loaded.
 */
public final class BusinessDataServiceHelper {
    private BusinessDataServiceHelper() {
    }

    public static DynamicObject newDynamicObject(String entityName) {
        return Orm.newObject(entityName);
    }

    // ---- load

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return Orm.load(entityName, filters, orderBy, -1);
    }

    public static DynamicObject[] load(Object[] pkArray, DynamicObjectType type) {
        return Orm.loadByPks(type, Arrays.asList(pkArray));
    }

    // ---- load single

    public static DynamicObject loadSingle(Object pk, String entityName) {
        return Orm.loadSingle(entityName, pk);
    }

    public static DynamicObject loadSingle(Object pk, DynamicObjectType type) {
        return first(Orm.loadByPks(type, Collections.singletonList(pk)));
    }

    public static DynamicObject loadSingle(String entityName, QFilter[] filters) {
        return first(Orm.load(entityName, filters, null, 1));
    }

    public static DynamicObject loadSingle(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    // ---- from cache (loaded the same way)

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        return byPk(Orm.load(entityName, filters, orderBy, -1));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pkArray, String entityName) {
        return byPk(load(pkArray, EntityMetadataCache.getDataEntityType(entityName)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(String entityName, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return loadSingle(entityName, filters);
    }

    // ---- helpers

    private static DynamicObject first(DynamicObject[] objects) {
        return objects.length == 0 ? null : objects[0];
    }

    private static Map<Object, DynamicObject> byPk(DynamicObject[] objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }
}
