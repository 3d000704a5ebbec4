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
        columns.put(pk, pkSqlType(meta) + " NOT NULL");
        if (meta.isEntry()) {
            columns.put("fid", pkSqlType(meta.parent));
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
        Jdbc.update("CREATE TABLE IF NOT EXISTS " + table + " (fpkid BIGINT NOT NULL, fid " + pkSqlType(owner)
                + ", fbasedataid " + columnType(field) + ", PRIMARY KEY (fpkid))", java.util.List.of());
    }

    /** the SQL type of the primary key of an entity or entry (entry rows have long ids) */
    private static String pkSqlType(EntityMeta meta) {
        return meta.hasStringPk() ? "VARCHAR(255)" : "BIGINT";
    }

    /** the SQL type of a field's column (DESIGN: Tables); of a multi-select field, its item column */
    static String columnType(FieldMeta field) {
        switch (field.type) {
            case "basedata":
            case "assistant":
            case "mulbasedata":
                return Metadata.hasStringPk(field.entity) ? "VARCHAR(255) DEFAULT ' '" : "BIGINT DEFAULT 0";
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
