// Stand-in for the host platform: loads, saves, deletes and queries entities on the H2 tables built from the
// metadata. Field paths, filters and orders are turned into SQL by QueryBuilder.
package kd.host.orm;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicSimpleProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.orm.query.QFilter;
import kd.host.Host;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;

public final class Orm {
    private static final int CHUNK = 1000;
    private static final Pattern ALIAS = Pattern.compile("(?is)^(.+?)\\s+as\\s+(\\S+)$");
    private static final Pattern ORDER = Pattern.compile("(?is)^(.+?)(?:\\s+(asc|desc))?$");

    private Orm() {
    }

    // ---- new objects

    /** a new, empty object of the entity (defaults set, id 0 until saved) */
    public static DynamicObject newObject(String entityId) {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(entityId));
    }

    // ---- select strings

    /** one selected item: the field path and the name of the result column */
    private static final class Selected {
        public final String path;
        public final String name;

        Selected(String path, String name) {
            this.path = path;
            this.name = name;
        }
    }

    private static List<Selected> parseSelect(String select) {
        List<Selected> items = new ArrayList<>();
        if (select == null) {
            return items;
        }
        for (String part : splitTopLevel(select)) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher alias = ALIAS.matcher(item);
            if (alias.matches()) {
                items.add(new Selected(alias.group(1).trim(), alias.group(2).trim()));
            } else {
                String[] words = item.split("\\s+");
                if (words.length == 2) {
                    items.add(new Selected(words[0], words[1]));
                } else {
                    items.add(new Selected(item, item));
                }
            }
        }
        return items;
    }

    private static List<String> splitTopLevel(String text) {
        List<String> parts = new ArrayList<>();
        int depth = 0;
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
            } else if (c == ',' && depth == 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(text.substring(start));
        return parts;
    }

    // ---- SQL of a query

    /** the SELECT of an entity query: columns named by the selected names or aliases */
    public static SqlQuery selectSql(String entityId, String selectFields, QFilter[] filters, String orderBy) {
        return selectSql(entityId, selectFields, filters, orderBy, -1);
    }

    public static SqlQuery selectSql(String entityId, String selectFields, QFilter[] filters, String orderBy, int top) {
        EntityMeta meta = Metadata.get(entityId);
        List<Selected> items = parseSelect(selectFields);
        if (items.isEmpty()) {
            items.add(new Selected("id", "id"));
        }
        QueryBuilder builder = new QueryBuilder(meta, "t");
        List<String> columns = new ArrayList<>();
        List<String> aliases = new ArrayList<>();
        List<String> types = new ArrayList<>();
        for (Selected item : items) {
            QueryBuilder.Column column = builder.resolve(item.path);
            columns.add(column.sql + " AS \"" + item.name + "\"");
            aliases.add(item.name);
            types.add(column.type());
        }
        String order = orderSql(builder, orderBy, aliases);
        List<Object> params = new ArrayList<>();
        String where;
        QueryBuilder sub = new QueryBuilder(meta, "s");
        String subWhere = sub.where(filters, params);
        if (builder.collectionJoins() == 0 && subWhere != null && sub.collectionJoins() > 0) {
            // the filters reach into entries but the selected columns do not: one row per entity
            where = builder.rootAlias() + ".fid IN (SELECT " + sub.rootAlias() + ".fid FROM " + sub.from()
                    + " WHERE " + subWhere + ")";
        } else {
            params.clear();
            where = builder.where(filters, params);
        }
        StringBuilder sql = new StringBuilder("SELECT ").append(String.join(", ", columns))
                .append(" FROM ").append(builder.from());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        if (top > 0) {
            sql.append(" LIMIT ").append(top);
        }
        return new SqlQuery(sql.toString(), params, aliases, types);
    }

    private static String orderSql(QueryBuilder builder, String orderBy, List<String> aliases) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return null;
        }
        List<String> parts = new ArrayList<>();
        for (String part : splitTopLevel(orderBy)) {
            String item = part.trim();
            if (item.isEmpty()) {
                continue;
            }
            Matcher matcher = ORDER.matcher(item);
            matcher.matches();
            String path = matcher.group(1).trim();
            String direction = matcher.group(2) == null ? "" : " " + matcher.group(2).toUpperCase();
            String sql;
            if (aliases.contains(path) && !isPath(builder, path)) {
                sql = "\"" + path + "\"";
            } else {
                sql = builder.resolve(path).sql;
            }
            parts.add(sql + direction);
        }
        return parts.isEmpty() ? null : String.join(", ", parts);
    }

    private static boolean isPath(QueryBuilder builder, String path) {
        try {
            new QueryBuilder(builder.root, "x").resolve(path);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    // ---- queries

    /** query rows keyed by the selected names / aliases */
    public static DynamicObjectCollection query(String entityId, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        SqlQuery query = selectSql(entityId, selectFields, filters, orderBy, top);
        DynamicObjectType rowType = new DynamicObjectType(entityId);
        for (int i = 0; i < query.aliases.size(); i++) {
            DynamicSimpleProperty property = new DynamicSimpleProperty(query.aliases.get(i),
                    QueryBuilder.javaType(query.types.get(i)), null);
            if ("id".equals(query.aliases.get(i))) {
                property.setPrimaryKey(true);
            }
            rowType.addProperty(property);
        }
        DynamicObjectCollection rows = new DynamicObjectCollection(rowType, null);
        for (Map<String, Object> raw : Jdbc.rows(query.sql, query.params)) {
            DynamicObject row = new DynamicObject(rowType);
            List<Object> values = new ArrayList<>(raw.values());
            for (int i = 0; i < query.aliases.size(); i++) {
                row.set(i, QueryBuilder.readValue(query.types.get(i), values.get(i)));
            }
            rows.add(row);
        }
        return rows;
    }

    public static boolean exists(String entityId, QFilter[] filters) {
        return !queryPrimaryKeys(entityId, filters, null, 1).isEmpty();
    }

    /** the distinct primary keys of the entity's rows that pass the filters, in order, at most top (top <= 0: all) */
    public static List<Object> queryPrimaryKeys(String entityId, QFilter[] filters, String orderBy, int top) {
        EntityMeta meta = Metadata.get(entityId);
        QueryBuilder builder = new QueryBuilder(meta, "t");
        List<Object> params = new ArrayList<>();
        String where = builder.where(filters, params);
        String order = orderSql(builder, orderBy, List.of());
        StringBuilder sql = new StringBuilder("SELECT ").append(builder.rootAlias()).append(".fid FROM ")
                .append(builder.from());
        if (where != null) {
            sql.append(" WHERE ").append(where);
        }
        if (order != null) {
            sql.append(" ORDER BY ").append(order);
        }
        if (top > 0 && builder.collectionJoins() == 0) {
            sql.append(" LIMIT ").append(top);
        }
        Set<Object> pks = new LinkedHashSet<>();
        for (Object pk : Jdbc.column(sql.toString(), params)) {
            pks.add(normalisePk(meta, pk));
            if (top > 0 && pks.size() >= top) {
                break;
            }
        }
        return new ArrayList<>(pks);
    }

    // ---- loading

    public static DynamicObject[] load(String entityId, QFilter[] filters, String orderBy, int top) {
        List<Object> pks = queryPrimaryKeys(entityId, filters, orderBy, top);
        return loadByPks(EntityMetadataCache.getDataEntityType(entityId), pks);
    }

    /** the objects with these primary keys, in the order of the keys; missing ones are left out */
    public static DynamicObject[] loadByPks(DynamicObjectType type, Collection<?> pks) {
        DynamicObjectType mainType = type;
        if (type.getMeta() == null || type.getMeta().isEntry()) {
            mainType = EntityMetadataCache.getDataEntityType(type.getExtendedName());
        }
        EntityMeta meta = mainType.getMeta();
        if (!meta.isStored()) {
            throw new IllegalArgumentException(meta.id + " is not stored in a table");
        }
        Set<Object> keySet = new LinkedHashSet<>();
        for (Object pk : pks) {
            if (pk != null) {
                keySet.add(normalisePk(meta, pk instanceof DynamicObject ? ((DynamicObject) pk).getPkValue() : pk));
            }
        }
        List<Object> keys = new ArrayList<>(keySet);
        Map<Object, DynamicObject> byPk = new LinkedHashMap<>();
        for (List<Object> chunk : chunks(keys)) {
            String sql = "SELECT * FROM " + meta.table + " WHERE fid IN (" + marks(chunk.size()) + ")";
            for (Map<String, Object> row : Jdbc.rows(sql, chunk)) {
                DynamicObject object = new DynamicObject(mainType);
                fill(object, row);
                byPk.put(normalisePk(meta, row.get("fid")), object);
            }
        }
        loadChildren(meta, mainType, byPk);
        List<DynamicObject> result = new ArrayList<>();
        for (Object key : keys) {
            DynamicObject object = byPk.get(key);
            if (object != null) {
                result.add(object);
            }
        }
        return result.toArray(new DynamicObject[0]);
    }

    public static DynamicObject loadSingle(String entityId, Object pk) {
        DynamicObject[] objects = loadByPks(EntityMetadataCache.getDataEntityType(entityId),
                Collections.singletonList(pk));
        return objects.length == 0 ? null : objects[0];
    }

    /** the referenced object of a reference holding only its id (null when the row does not exist) */
    public static DynamicObject loadReference(String entityId, Object id) {
        if (entityId == null) {
            throw new IllegalArgumentException("reference without target entity");
        }
        EntityMeta meta = Metadata.get(entityId);
        if (!meta.isStored()) {
            return null;
        }
        return loadSingle(entityId, id);
    }

    private static void fill(DynamicObject object, Map<String, Object> row) {
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty || property.getAlias() == null) {
                continue;
            }
            String column = property.getAlias().toLowerCase();
            if (!row.containsKey(column)) {
                continue;
            }
            Object raw = row.get(column);
            if (property instanceof BasedataProp) {
                if (raw instanceof String && ((String) raw).isBlank()) {
                    raw = "";
                }
                object.set(property, raw);
            } else {
                object.set(property, QueryBuilder.readValue(typeOf(property), raw));
            }
        }
        object.getDataEntityState().setFromDatabase(true);
    }

    private static String typeOf(IDataEntityProperty property) {
        if (property instanceof FieldProp && ((FieldProp) property).getFieldMeta() != null) {
            return ((FieldProp) property).getFieldMeta().type;
        }
        Class<?> javaType = property.getPropertyType();
        if (javaType == Long.class) {
            return "long";
        }
        if (javaType == Integer.class) {
            return "integer";
        }
        return "text";
    }

    private static void loadChildren(EntityMeta meta, DynamicObjectType type, Map<Object, DynamicObject> owners) {
        if (owners.isEmpty()) {
            return;
        }
        List<Object> ownerKeys = new ArrayList<>(owners.keySet());
        for (FieldMeta field : meta.fields.values()) {
            if (!field.isMulti() || type.getProperty(field.key) == null) {
                continue;
            }
            for (List<Object> chunk : chunks(ownerKeys)) {
                String sql = "SELECT * FROM " + EntityTypes.mulTable(field) + " WHERE fid IN (" + marks(chunk.size())
                        + ") ORDER BY fpkid";
                for (Map<String, Object> row : Jdbc.rows(sql, chunk)) {
                    DynamicObject owner = owners.get(normaliseOwnerKey(meta, row.get("fid")));
                    DynamicObjectCollection items = owner.getDynamicObjectCollection(field.key);
                    DynamicObject item = new DynamicObject(items.getDynamicObjectType());
                    fill(item, row);
                    items.add(item);
                }
            }
        }
        for (Map.Entry<String, EntityMeta> entry : meta.entries.entrySet()) {
            if (type.getProperty(entry.getKey()) == null) {
                continue;
            }
            EntityMeta entryMeta = entry.getValue();
            DynamicObjectType itemType = ((DynamicCollectionProperty) type.getProperty(entry.getKey()))
                    .getDynamicCollectionItemPropertyType();
            Map<Object, DynamicObject> rows = new LinkedHashMap<>();
            for (List<Object> chunk : chunks(ownerKeys)) {
                String sql = "SELECT * FROM " + entryMeta.table + " WHERE fid IN (" + marks(chunk.size())
                        + ") ORDER BY fid, fseq, fentryid";
                for (Map<String, Object> row : Jdbc.rows(sql, chunk)) {
                    DynamicObject owner = owners.get(normaliseOwnerKey(meta, row.get("fid")));
                    DynamicObject item = new DynamicObject(itemType);
                    fill(item, row);
                    owner.getDynamicObjectCollection(entry.getKey()).add(item);
                    rows.put(Values.toLong(row.get("fentryid")), item);
                }
            }
            loadChildren(entryMeta, itemType, rows);
        }
    }

    private static Object normaliseOwnerKey(EntityMeta owner, Object key) {
        return owner.isEntry() ? Values.toLong(key) : normalisePk(owner, key);
    }

    static Object normalisePk(EntityMeta meta, Object pk) {
        if (meta.hasStringPk()) {
            return pk == null ? null : String.valueOf(pk);
        }
        return Values.toLong(pk);
    }

    // ---- saving

    /** inserts new objects (giving them ids) and updates existing ones, with their entries and multi-select values */
    public static DynamicObject[] save(DynamicObject[] objects) {
        return save(objects, false);
    }

    /**
     * As save(objects); with keepZeroIds an id of 0 is kept as the row's id (seed data declaring "id": 0)
     * instead of meaning "new object".
     */
    public static DynamicObject[] save(DynamicObject[] objects, boolean keepZeroIds) {
        for (DynamicObject object : objects) {
            if (object != null) {
                saveOne(object, keepZeroIds);
            }
        }
        return objects;
    }

    private static void saveOne(DynamicObject object, boolean keepZeroIds) {
        DynamicObjectType type = object.getDynamicObjectType();
        EntityMeta meta = type.getMeta();
        if (meta == null || meta.isEntry() || !meta.isStored()) {
            throw new IllegalArgumentException("cannot save " + type.getName() + ": not a stored entity");
        }
        Object pk = object.getPkValue();
        boolean insert;
        if (meta.hasStringPk()) {
            if ((pk == null || String.valueOf(pk).trim().isEmpty()) && !object.getDataEntityState().getFromDatabase()) {
                // a new object of a text-keyed entity gets a generated text id, as the host gives it
                pk = String.valueOf(Host.newId());
                object.set("id", pk);
                insert = true;
            } else if (pk == null || String.valueOf(pk).isEmpty()) {
                throw new IllegalArgumentException("cannot save " + meta.id + " without its text primary key");
            } else {
                insert = !rowExists(meta.table, pk);
            }
        } else if (Values.toLong(pk) == 0L && !keepZeroIds && !object.getDataEntityState().getFromDatabase()) {
            pk = Host.newId();
            object.set("id", pk);
            insert = true;
        } else {
            pk = Values.toLong(pk);
            insert = !rowExists(meta.table, pk);
        }
        writeRow(meta, object, "fid", pk, null, insert);
        saveChildren(meta, object, pk, !insert);
        object.getDataEntityState().setFromDatabase(true);
    }

    private static boolean rowExists(String table, Object pk) {
        return !Jdbc.column("SELECT 1 FROM " + table + " WHERE fid = ?", Collections.singletonList(pk)).isEmpty();
    }

    /** inserts or updates one row of an entity or entry table from the object's stored properties */
    private static void writeRow(EntityMeta meta, DynamicObject object, String pkColumn, Object pk,
            Object ownerPk, boolean insert) {
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        for (IDataEntityProperty property : object.getDynamicObjectType().getProperties()) {
            if (property instanceof DynamicCollectionProperty || property.getAlias() == null
                    || property == object.getDynamicObjectType().getPrimaryKey()) {
                continue;
            }
            String column = property.getAlias().toLowerCase();
            if (columns.contains(column)) {
                continue;
            }
            columns.add(column);
            values.add(dbValue(object, (DynamicProperty) property));
        }
        if (ownerPk != null) {
            columns.add("fid");
            values.add(ownerPk);
        }
        if (insert) {
            columns.add(0, pkColumn);
            values.add(0, pk);
            Jdbc.update("INSERT INTO " + meta.table + " (" + String.join(", ", columns) + ") VALUES ("
                    + marks(columns.size()) + ")", values);
        } else if (!columns.isEmpty()) {
            values.add(pk);
            Jdbc.update("UPDATE " + meta.table + " SET " + String.join(" = ?, ", columns) + " = ? WHERE "
                    + pkColumn + " = ?", values);
        }
    }

    private static Object dbValue(DynamicObject object, DynamicProperty property) {
        if (property instanceof BasedataProp) {
            BasedataProp ref = (BasedataProp) property;
            Object id = object.get(ref.getRefIdPropName());
            if (ref.isStringPk()) {
                return id == null || String.valueOf(id).isEmpty() ? " " : String.valueOf(id);
            }
            return Values.toLong(id);
        }
        Object value = object.get(property);
        String type = typeOf(property);
        switch (type) {
            case "boolean":
                return Values.toBoolean(value) ? "1" : "0";
            case "text":
            case "combo":
            case "largetext": {
                String text = Values.toText(value);
                return text == null || text.isEmpty() ? " " : text;
            }
            case "decimal":
                return Values.toDecimal(value);
            case "date":
            case "datetime":
                return value == null ? null : new java.sql.Timestamp(Values.toDate(value).getTime());
            case "integer":
                return Values.toInteger(value);
            case "long":
                return Values.toLong(value);
            default:
                return Jdbc.jdbcValue(value);
        }
    }

    /**
     * writes the entry rows and multi-select values of an owner (entity or entry row) that its type holds: stored
     * entry rows no longer in the owner are deleted, the others updated (only the columns their type holds) or
     * inserted; entries and multi-select fields that the type does not hold (not loaded) stay as they are
     */
    private static void saveChildren(EntityMeta meta, DynamicObject owner, Object ownerPk, boolean stored) {
        DynamicObjectType type = owner.getDynamicObjectType();
        for (FieldMeta field : meta.fields.values()) {
            if (!field.isMulti() || type.getProperty(field.key) == null) {
                continue;
            }
            if (stored) {
                Jdbc.update("DELETE FROM " + EntityTypes.mulTable(field) + " WHERE fid = ?", List.of(ownerPk));
            }
            for (DynamicObject item : owner.getDynamicObjectCollection(field.key)) {
                long pkid = item.getLong(EntityTypes.MUL_PK);
                if (pkid == 0L) {
                    pkid = Host.newId();
                    item.set(EntityTypes.MUL_PK, pkid);
                }
                Object value = dbValue(item, item.getDynamicObjectType().getProperty(EntityTypes.MUL_ITEM));
                Jdbc.update("INSERT INTO " + EntityTypes.mulTable(field)
                        + " (fpkid, fid, fbasedataid) VALUES (?, ?, ?)", List.of(pkid, ownerPk, value));
                item.getDataEntityState().setFromDatabase(true);
            }
        }
        for (Map.Entry<String, EntityMeta> entry : meta.entries.entrySet()) {
            if (type.getProperty(entry.getKey()) == null) {
                continue;
            }
            EntityMeta entryMeta = entry.getValue();
            DynamicObjectCollection rows = owner.getDynamicObjectCollection(entry.getKey());
            Set<Long> storedIds = new LinkedHashSet<>();
            if (stored) {
                for (Object id : Jdbc.column("SELECT fentryid FROM " + entryMeta.table + " WHERE fid = ?",
                        List.of(ownerPk))) {
                    storedIds.add(Values.toLong(id));
                }
            }
            List<Object> gone = new ArrayList<>(storedIds);
            for (DynamicObject row : rows) {
                gone.remove(Values.toLong(row.get("id")));
            }
            deleteChildren(entryMeta, gone);
            for (List<Object> chunk : chunks(gone)) {
                Jdbc.update("DELETE FROM " + entryMeta.table + " WHERE fentryid IN (" + marks(chunk.size()) + ")",
                        chunk);
            }
            int seq = 0;
            for (DynamicObject row : rows) {
                long rowId = row.getLong("id");
                if (rowId == 0L) {
                    rowId = Host.newId();
                    row.set("id", rowId);
                }
                row.set("seq", ++seq);
                boolean exists = storedIds.contains(rowId);
                writeRow(entryMeta, row, "fentryid", rowId, ownerPk, !exists);
                saveChildren(entryMeta, row, rowId, exists);
                row.getDataEntityState().setFromDatabase(true);
            }
        }
    }

    /** deletes the entry rows and multi-select values of the owners (entity or entry rows) */
    private static void deleteChildren(EntityMeta meta, List<Object> ownerPks) {
        if (ownerPks.isEmpty()) {
            return;
        }
        for (FieldMeta field : meta.fields.values()) {
            if (field.isMulti()) {
                for (List<Object> chunk : chunks(ownerPks)) {
                    Jdbc.update("DELETE FROM " + EntityTypes.mulTable(field) + " WHERE fid IN (" + marks(chunk.size())
                            + ")", chunk);
                }
            }
        }
        for (EntityMeta entry : meta.entries.values()) {
            for (List<Object> chunk : chunks(ownerPks)) {
                List<Object> rowIds = Jdbc.column("SELECT fentryid FROM " + entry.table + " WHERE fid IN ("
                        + marks(chunk.size()) + ")", chunk);
                deleteChildren(entry, rowIds);
                Jdbc.update("DELETE FROM " + entry.table + " WHERE fid IN (" + marks(chunk.size()) + ")", chunk);
            }
        }
    }

    // ---- deleting

    public static int delete(String entityId, QFilter[] filters) {
        return deleteByPks(entityId, queryPrimaryKeys(entityId, filters, null, -1));
    }

    public static int deleteByPks(String entityId, Collection<?> pks) {
        EntityMeta meta = Metadata.get(entityId);
        List<Object> keys = new ArrayList<>();
        for (Object pk : pks) {
            keys.add(normalisePk(meta, pk));
        }
        deleteChildren(meta, keys);
        int count = 0;
        for (List<Object> chunk : chunks(keys)) {
            count += Jdbc.update("DELETE FROM " + meta.table + " WHERE fid IN (" + marks(chunk.size()) + ")", chunk);
        }
        return count;
    }

    // ---- helpers

    private static List<List<Object>> chunks(List<Object> values) {
        List<List<Object>> chunks = new ArrayList<>();
        for (int i = 0; i < values.size(); i += CHUNK) {
            chunks.add(new ArrayList<>(values.subList(i, Math.min(values.size(), i + CHUNK))));
        }
        return chunks;
    }

    private static String marks(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i > 0 ? ", ?" : "?");
        }
        return marks.toString();
    }
}
