// Stand-in for the host platform (kd.bos API): the entity types, built once from the metadata files.
package kd.bos.entity;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.host.meta.Metadata;
import kd.host.orm.EntityTypes;

public final class EntityMetadataCache {
    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    private EntityMetadataCache() {
    }

    public static MainEntityType getDataEntityType(String entityId) {
        MainEntityType type = TYPES.get(entityId);
        if (type == null) {
            synchronized (TYPES) {
                type = TYPES.get(entityId);
                if (type == null) {
                    type = EntityTypes.build(Metadata.get(entityId));
                    TYPES.put(entityId, type);
                }
            }
        }
        return type;
    }

    /** forgets every built type (after the metadata changed) */
    public static void clear() {
        TYPES.clear();
    }
}
