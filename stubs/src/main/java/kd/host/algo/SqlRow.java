// Stand-in for the host platform: a row read from a DataSet's query; getters convert the stored value to the
// type they name (ids read as strings, decimals as longs, '0'/'1' as booleans, ...).
package kd.host.algo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import kd.bos.algo.Row;

final class SqlRow implements Row {
    private final Index index;
    private final Object[] values;

    SqlRow(Index index, Object[] values) {
        this.index = index;
        this.values = values;
    }

    @Override
    public Object get(String field) {
        return values[index.of(field)];
    }

    @Override
    public Object get(int i) {
        if (i < 0 || i >= values.length) {
            throw new IndexOutOfBoundsException("Field index " + i + " out of " + values.length + " fields");
        }
        return values[i];
    }

    @Override
    public String getString(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return ((BigDecimal) v).toPlainString();
        }
        return v.toString();
    }

    @Override
    public Long getLong(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof Number) {
            return ((Number) v).longValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? 1L : 0L;
        }
        if (v instanceof Date) {
            return ((Date) v).getTime();
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        try {
            return Long.valueOf(s);
        } catch (NumberFormatException e) {
            return new BigDecimal(s).longValue();
        }
    }

    @Override
    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        if (v == null) {
            return null;
        }
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Long || v instanceof Integer || v instanceof Short || v instanceof Byte) {
            return BigDecimal.valueOf(((Number) v).longValue());
        }
        if (v instanceof BigInteger) {
            return new BigDecimal((BigInteger) v);
        }
        if (v instanceof Number) {
            return BigDecimal.valueOf(((Number) v).doubleValue());
        }
        if (v instanceof Boolean) {
            return ((Boolean) v) ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        String s = v.toString().trim();
        return s.isEmpty() ? null : new BigDecimal(s);
    }

    @Override
    public Date getDate(String field) {
        Object v = get(field);
        if (v == null || v instanceof Date) {
            return (Date) v;
        }
        throw new ClassCastException("Field " + field + " holds " + v.getClass().getName() + ", not a date: " + v);
    }

    @Override
    public Boolean getBoolean(String field) {
        Object v = get(field);
        if (v == null || v instanceof Boolean) {
            return (Boolean) v;
        }
        if (v instanceof Number) {
            return ((Number) v).intValue() != 0;
        }
        String s = v.toString().trim();
        if (s.isEmpty()) {
            return null;
        }
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }

    /** Field name to position, exact spelling first, then ignoring case. */
    static final class Index {
        private final List<String> names;
        private final Map<String, Integer> exact = new HashMap<>();
        private final Map<String, Integer> lower = new HashMap<>();

        Index(List<String> names) {
            this.names = names;
            for (int i = 0; i < names.size(); i++) {
                exact.putIfAbsent(names.get(i), i);
                lower.putIfAbsent(names.get(i).toLowerCase(Locale.ROOT), i);
            }
        }

        int of(String field) {
            Integer i = exact.get(field);
            if (i == null && field != null) {
                i = lower.get(field.toLowerCase(Locale.ROOT));
            }
            if (i == null) {
                throw new IllegalArgumentException("Field '" + field + "' not found in " + names);
            }
            return i;
        }
    }
}
