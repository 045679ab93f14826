// Stand-in for the platform's DataSet: rows read once, in order, from a query or from SQL.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataSet implements Iterable<Row>, Iterator<Row>, AutoCloseable {
    private final List<Row> rows;
    private int next;

    public DataSet(List<Row> rows) {
        this.rows = rows;
    }

    /** The rows of a query, columns named as selected. */
    public DataSet(Iterable<DynamicObject> queryRows) {
        this.rows = new ArrayList<>();
        for (DynamicObject obj : queryRows) {
            Map<String, Object> values = new HashMap<>();
            for (IDataEntityProperty property : obj.getDynamicObjectType().getProperties()) {
                values.put(property.getName().toLowerCase(), obj.get(property));
            }
            rows.add(new Row(values));
        }
    }

    @Override
    public boolean hasNext() {
        return next < rows.size();
    }

    @Override
    public Row next() {
        return rows.get(next++);
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A data set of the rows not yet read; reading it leaves this one where it is. */
    public DataSet copy() {
        return new DataSet(new ArrayList<>(rows.subList(next, rows.size())));
    }

    /** The number of rows not yet read, or of their distinct values of a column. */
    public int count(String column, boolean distinct) {
        if (!distinct) {
            return rows.size() - next;
        }
        HashSet<Object> values = new HashSet<>();
        rows.subList(next, rows.size()).forEach(r -> values.add(r.get(column)));
        return values.size();
    }

    @Override
    public void close() {
        next = rows.size();
    }
}
