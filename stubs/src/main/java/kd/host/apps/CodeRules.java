// Stand-in for the host platform: the numbering sequences of the code rules, one per entity, kept in the
// host entity bos_coderuleseq (metadata/bos_coderuleseq.json: id = entity number, lastno). A sequence
// starts after the highest number the entity's table already holds.
package kd.host.apps;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.dataentity.entity.DynamicObject;
import kd.host.Host;
import kd.host.meta.EntityMeta;
import kd.host.meta.FieldMeta;
import kd.host.meta.Metadata;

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
        Connection connection = Host.connection();
        try {
            for (int attempt = 0; attempt < 3; attempt++) {
                try (PreparedStatement update = connection.prepareStatement(
                        "UPDATE " + SEQ_TABLE + " SET flastno = flastno + ? WHERE fid = ?")) {
                    update.setLong(1, count);
                    update.setString(2, entity);
                    if (update.executeUpdate() == 1) {
                        try (PreparedStatement select = connection.prepareStatement(
                                "SELECT flastno FROM " + SEQ_TABLE + " WHERE fid = ?")) {
                            select.setString(1, entity);
                            try (ResultSet rows = select.executeQuery()) {
                                rows.next();
                                return rows.getLong(1);
                            }
                        }
                    }
                }
                long start = highestStored(connection, meta, field, prefix);
                try (PreparedStatement insert = connection.prepareStatement(
                        "INSERT INTO " + SEQ_TABLE + " (fid, flastno) VALUES (?, ?)")) {
                    insert.setString(1, entity);
                    insert.setLong(2, start + count);
                    insert.executeUpdate();
                    return start + count;
                } catch (SQLException duplicate) {
                    // another thread started the sequence first: take from it
                    if (attempt == 2) {
                        throw duplicate;
                    }
                }
            }
            throw new IllegalStateException("cannot take numbers for " + entity);
        } catch (SQLException e) {
            throw new IllegalStateException("cannot take numbers for " + entity, e);
        }
    }

    private static long highestStored(Connection connection, EntityMeta meta, FieldMeta field, String prefix)
            throws SQLException {
        if (meta.table == null) {
            return 0L;
        }
        String sql = "SELECT " + field.column + " FROM " + meta.table + " WHERE " + field.column + " LIKE ?";
        long highest = 0L;
        try (PreparedStatement statement = connection.prepareStatement(sql)) {
            statement.setString(1, prefix + "%");
            try (ResultSet rows = statement.executeQuery()) {
                while (rows.next()) {
                    String tail = rows.getString(1).substring(prefix.length());
                    if (tail.matches("\\d{1,18}")) {
                        highest = Math.max(highest, Long.parseLong(tail));
                    }
                }
            }
        }
        return highest;
    }
}
