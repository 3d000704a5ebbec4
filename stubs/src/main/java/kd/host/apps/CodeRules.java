// Stand-in for the host platform: the numbering sequences of the code rules, one per entity, kept in the
// host entity bos_coderuleseq (metadata/bos_coderuleseq.json: id = entity number, lastno). A sequence
// starts after the highest number the entity's table already holds.
package kd.host.apps;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;
import kd.host.orm.Jdbc;
import kd.host.orm.Values;

public final class CodeRules {
    private static final String SEQ_TABLE = "t_bos_coderuleseq";

    private CodeRules() {
    }

    /** numbers "<PREFIX>-<6 digits>" for the data entities whose billno (or number) is blank */
    public static void injectNumbers(String entity, List<DynamicObject> dataEntities) {
        if (dataEntities == null || dataEntities.isEmpty()) {
            return;
        }
        EntityMeta meta = Metadata.get(entity);
        String field = meta.fields.containsKey("billno") ? "billno" : "number";
        FieldMeta fieldMeta = meta.fields.get(field);
        if (fieldMeta == null) {
            throw new IllegalArgumentException("entity " + entity + " has no billno or number field to number");
        }
        List<DynamicObject> blank = new ArrayList<>();
        for (DynamicObject data : dataEntities) {
            String current = data.getString(field);
            if (current == null || current.trim().isEmpty()) {
                blank.add(data);
            }
        }
        if (blank.isEmpty()) {
            return;
        }
        String prefix = prefix(entity) + "-";
        long last = take(entity, blank.size(), meta, fieldMeta, prefix);
        long next = last - blank.size();
        for (DynamicObject data : blank) {
            next++;
            data.set(field, prefix + String.format("%06d", next));
        }
    }

    private static String prefix(String entity) {
        int underscore = entity.indexOf('_');
        return (underscore < 0 ? entity : entity.substring(underscore + 1)).toUpperCase(Locale.ROOT);
    }

    /** moves the entity's sequence on by count and answers its new last number */
    private static long take(String entity, int count, EntityMeta meta, FieldMeta field, String prefix) {
        for (int attempt = 0; ; attempt++) {
            if (Jdbc.update("UPDATE " + SEQ_TABLE + " SET flastno = flastno + ? WHERE fid = ?",
                    List.of((long) count, entity)) == 1) {
                return Values.toLong(Jdbc.column("SELECT flastno FROM " + SEQ_TABLE + " WHERE fid = ?",
                        List.of(entity)).get(0));
            }
            long last = highestStored(meta, field, prefix) + count;
            try {
                Jdbc.update("INSERT INTO " + SEQ_TABLE + " (fid, flastno) VALUES (?, ?)", List.of(entity, last));
                return last;
            } catch (IllegalStateException duplicate) {
                // another thread started the sequence first: take from it
                if (attempt == 2) {
                    throw duplicate;
                }
            }
        }
    }

    private static long highestStored(EntityMeta meta, FieldMeta field, String prefix) {
        if (meta.table == null) {
            return 0L;
        }
        String sql = "SELECT " + field.column + " FROM " + meta.table + " WHERE " + field.column + " LIKE ?";
        long highest = 0L;
        for (Object number : Jdbc.column(sql, List.of(prefix + "%"))) {
            String tail = String.valueOf(number).substring(prefix.length());
            if (tail.matches("\\d{1,18}")) {
                highest = Math.max(highest, Long.parseLong(tail));
            }
        }
        return highest;
    }
}
