// Stand-in for the host platform: creates the tables of every stored entity in the metadata (see DESIGN: entity
// table with fid, entry tables with fentryid/fid/fseq, multi-select basedata tables with fpkid/fid/fbasedataid).
package kd.host.orm;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;

public final class Schema {
    private Schema() {
    }

    public static void createAll() {
        Set<String> created = new LinkedHashSet<>();
        for (EntityMeta meta : Metadata.all()) {
            if (meta.isStored()) {
                create(meta, created);
            }
        }
    }

    private static void create(EntityMeta meta, Set<String> created) {
        Map<String, String> columns = new LinkedHashMap<>();
        String pk = meta.pkColumn();
        columns.put(pk, meta.isEntry() ? "BIGINT NOT NULL" : pkSqlType(meta) + " NOT NULL");
        if (meta.isEntry()) {
            EntityMeta parent = meta.parent;
            columns.put("fid", parent.isEntry() ? "BIGINT" : pkSqlType(parent));
            columns.put("fseq", "INT DEFAULT 0");
        }
        for (FieldMeta field : meta.fields.values()) {
            if (field.isMulti()) {
                createMulTable(meta, field, created);
            } else if (!columns.containsKey(field.column.toLowerCase()) && !"id".equals(field.key)) {
                columns.put(field.column.toLowerCase(), columnType(field));
            }
        }
        String table = meta.table.toLowerCase();
        if (created.add(table)) {
            StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(table).append(" (");
            for (Map.Entry<String, String> column : columns.entrySet()) {
                sql.append(column.getKey()).append(' ').append(column.getValue()).append(", ");
            }
            sql.append("PRIMARY KEY (").append(pk).append("))");
            Jdbc.update(sql.toString(), java.util.List.of());
        } else {
            for (Map.Entry<String, String> column : columns.entrySet()) {
                Jdbc.update("ALTER TABLE " + table + " ADD COLUMN IF NOT EXISTS " + column.getKey() + " "
                        + column.getValue().replace(" NOT NULL", ""), java.util.List.of());
            }
        }
        for (EntityMeta entry : meta.entries.values()) {
            create(entry, created);
        }
    }

    private static void createMulTable(EntityMeta owner, FieldMeta field, Set<String> created) {
        String table = EntityTypes.mulTable(field).toLowerCase();
        if (!created.add(table)) {
            return;
        }
        String ownerPk = owner.isEntry() ? "BIGINT" : pkSqlType(owner);
        String itemType = targetIsStringPk(field) ? "VARCHAR(255) DEFAULT ' '" : "BIGINT DEFAULT 0";
        Jdbc.update("CREATE TABLE IF NOT EXISTS " + table + " (fpkid BIGINT NOT NULL, fid " + ownerPk
                + ", fbasedataid " + itemType + ", PRIMARY KEY (fpkid))", java.util.List.of());
    }

    static String pkSqlType(EntityMeta meta) {
        return "string".equals(meta.root().pkType) ? "VARCHAR(255)" : "BIGINT";
    }

    static boolean targetIsStringPk(FieldMeta field) {
        return field.entity != null && Metadata.exists(field.entity)
                && "string".equals(Metadata.get(field.entity).pkType);
    }

    /** the SQL type of a field's column (DESIGN: Tables) */
    static String columnType(FieldMeta field) {
        switch (field.type == null ? "text" : field.type) {
            case "basedata":
            case "assistant":
                return targetIsStringPk(field) ? "VARCHAR(255) DEFAULT ' '" : "BIGINT DEFAULT 0";
            case "boolean":
                return "CHAR(1) DEFAULT '0'";
            case "decimal":
                return "DECIMAL(38,10) DEFAULT 0";
            case "date":
            case "datetime":
                return "TIMESTAMP";
            case "largetext":
                return "VARCHAR(1000000) DEFAULT ' '";
            case "integer":
                return "INT DEFAULT 0";
            case "long":
                return "BIGINT DEFAULT 0";
            case "text":
            case "combo":
                return "VARCHAR(4000) DEFAULT ' '";
            default:
                throw new IllegalArgumentException("unknown field type " + field.type + " of " + field.key);
        }
    }
}
