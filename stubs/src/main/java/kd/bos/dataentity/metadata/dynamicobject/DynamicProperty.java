// Stand-in for the platform's DynamicProperty: a simple property that holds a value of one Java
// type; values set on it are turned into that type.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {
    private final String name;
    private final Class<?> propertyType;
    private final Object defaultValue;
    private int ordinal;

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    @Override
    public int getOrdinal() {
        return ordinal;
    }

    void setOrdinal(int ordinal) {
        this.ordinal = ordinal;
    }

    @Override
    public Object getValue(Object dataEntity) {
        return ((DynamicObject) dataEntity).get(this);
    }

    /** The value a new data entity starts with. */
    public Object createDefault(DynamicObject owner) {
        return defaultValue;
    }

    /** Turns a value into the type this property holds. */
    public Object convert(Object value) {
        if (value == null || propertyType == Object.class || propertyType.isInstance(value)) {
            return value;
        }
        if (value instanceof Enum<?>) {
            value = value.toString();
        }
        String text = String.valueOf(value).trim();
        if (propertyType == String.class) {
            return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : String.valueOf(value);
        }
        if (propertyType == Boolean.class) {
            return "1".equals(text) || "true".equalsIgnoreCase(text);
        }
        if (value instanceof Date) {
            if (propertyType == Long.class) {
                return ((Date) value).getTime();
            }
        }
        if (propertyType == Date.class) {
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            return text.isEmpty() ? null : parseDate(text);
        }
        if (text.isEmpty()) {
            return defaultValue;
        }
        if (value instanceof Boolean) {
            text = (Boolean) value ? "1" : "0";
        }
        BigDecimal number = new BigDecimal(text);
        if (propertyType == BigDecimal.class) {
            return number;
        }
        if (propertyType == Long.class) {
            return number.longValue();
        }
        if (propertyType == Integer.class) {
            return number.intValue();
        }
        throw new IllegalArgumentException("cannot set " + value + " into " + name);
    }

    public static Date parseDate(String text) {
        String[] patterns = {"yyyy-MM-dd HH:mm:ss", "yyyy-MM-dd'T'HH:mm:ss", "yyyy-MM-dd"};
        for (String pattern : patterns) {
            try {
                return new SimpleDateFormat(pattern).parse(text);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw new IllegalArgumentException("not a date: " + text);
    }

    @Override
    public String toString() {
        return name;
    }
}
