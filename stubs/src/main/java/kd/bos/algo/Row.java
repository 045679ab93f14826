// Stand-in for the platform's Row: one row of a DataSet, columns by name in any case.
package kd.bos.algo;

import java.util.Map;

public class Row {
    private final Map<String, Object> values;

    public Row(Map<String, Object> values) {
        this.values = values;
    }

    public Object get(String name) {
        return values.get(name.toLowerCase());
    }

    public String getString(String name) {
        Object value = get(name);
        return value == null ? null : value.toString();
    }

    public Long getLong(String name) {
        Object value = get(name);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }
}
