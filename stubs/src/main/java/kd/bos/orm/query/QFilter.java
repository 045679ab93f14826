// Stand-in for the platform's QFilter: a condition on a field path ("supplier.id",
// "entryentity.category"), joined with others by and/or from left to right. The data store
// evaluates it against each record, or each entry row when the path names an entry.
package kd.bos.orm.query;

import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class QFilter {
    private final String property;
    private final String cp;
    private final Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp.trim().toLowerCase();
        this.value = value;
    }

    /** A null filter adds no condition. */
    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[] {"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[] {this};
    }

    /** Adds every field path this filter and its nested filters read. */
    public void collectProperties(Set<String> into) {
        into.add(property);
        for (Object[] nest : nests) {
            ((QFilter) nest[1]).collectProperties(into);
        }
    }

    /** Evaluates the filter, reading each field path through the given function. */
    public boolean test(Function<String, Object> valueOf) {
        boolean result = compare(valueOf.apply(property));
        for (Object[] nest : nests) {
            boolean next = ((QFilter) nest[1]).test(valueOf);
            result = "and".equals(nest[0]) ? result && next : result || next;
        }
        return result;
    }

    private boolean compare(Object actual) {
        switch (cp) {
            case "=":
                return same(actual, value);
            case "!=":
            case "<>":
                return !same(actual, value);
            case "in":
                return values(value).stream().anyMatch(v -> same(actual, v));
            case "not in":
                return values(value).stream().noneMatch(v -> same(actual, v));
            case "is null":
                return actual == null || "".equals(actual) || isZeroId(actual);
            case "is not null":
                return !(actual == null || "".equals(actual) || isZeroId(actual));
            case "like":
                // The pattern becomes a whole-string regex, so characters such as '.' or '(' act
                // as regex syntax here, unlike SQL LIKE, where only % and _ are wildcards.
                return actual != null && actual.toString().matches(value.toString().replace("%", ".*").replace("_", "."));
            default:
                if (actual == null || value == null) {
                    return false;
                }
                int order = order(actual, value);
                switch (cp) {
                    case ">":
                        return order > 0;
                    case ">=":
                        return order >= 0;
                    case "<":
                        return order < 0;
                    case "<=":
                        return order <= 0;
                    default:
                        throw new IllegalArgumentException("unknown compare operator " + cp);
                }
        }
    }

    private static boolean isZeroId(Object actual) {
        return actual instanceof Long && (Long) actual == 0L;
    }

    private static List<Object> values(Object value) {
        List<Object> list = new ArrayList<>();
        if (value instanceof Collection) {
            list.addAll((Collection<?>) value);
        } else if (value != null && value.getClass().isArray()) {
            for (int i = 0; i < Array.getLength(value); i++) {
                list.add(Array.get(value, i));
            }
        } else {
            list.add(value);
        }
        return list;
    }

    /** Equality across the types a field and a filter value may have (1L, "1", 1, true). */
    public static boolean same(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a == null || b == null) {
            return (a == null || "".equals(a)) && (b == null || "".equals(b));
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return truth(a) == truth(b);
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y) == 0;
        }
        return a.toString().equals(b.toString());
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Enum<?>) {
            return value.toString();
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        return value;
    }

    private static boolean truth(Object value) {
        String text = value.toString();
        return "true".equalsIgnoreCase(text) || "1".equals(text);
    }

    private static BigDecimal number(Object value) {
        if (value instanceof Number) {
            return new BigDecimal(value.toString());
        }
        String text = value.toString().trim();
        return text.matches("-?\\d+(\\.\\d+)?") ? new BigDecimal(text) : null;
    }

    /** Order of two values: numbers by value, dates by time, else by text. */
    public static int order(Object a, Object b) {
        a = plain(a);
        b = plain(b);
        if (a instanceof String && b instanceof Long && !((String) a).matches("-?\\d+")) {
            a = DynamicProperty.parseDate((String) a).getTime();
        }
        if (b instanceof String && a instanceof Long && !((String) b).matches("-?\\d+")) {
            b = DynamicProperty.parseDate((String) b).getTime();
        }
        BigDecimal x = number(a);
        BigDecimal y = number(b);
        if (x != null && y != null) {
            return x.compareTo(y);
        }
        return a.toString().compareTo(b.toString());
    }

    @Override
    public String toString() {
        return property + " " + cp + " " + value + (nests.isEmpty() ? "" : " " + nests.size() + " more");
    }
}
