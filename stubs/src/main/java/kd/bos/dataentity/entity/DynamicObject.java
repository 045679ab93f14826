// Stand-in for the platform's DynamicObject: the values of one data entity (a bill, an entry row,
// a query row), typed by its DynamicObjectType. A base-data property holds the referenced record's
// id and reads the record itself from the data store when asked; "<field>_id" reads and writes the
// id. Dotted names follow base data ("supplier.name"). A property the type lacks throws. The object
// notes which properties were set since it was loaded, so a save writes only those.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.BitSet;
import java.util.Date;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.host.Store;

public class DynamicObject {
    private final DynamicObjectType type;
    private final Object[] values;
    private final DynamicObject[] refs;
    private final BitSet changed = new BitSet();
    private Object parent;
    private boolean fromDatabase;

    public DynamicObject(DynamicObjectType type) {
        this.type = type;
        int size = type.getProperties().size();
        values = new Object[size];
        refs = new DynamicObject[size];
        for (IDataEntityProperty property : type.getProperties()) {
            values[property.getOrdinal()] = ((DynamicProperty) property).createDefault(this);
        }
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObjectType getDataEntityType() {
        return type;
    }

    public Object getParent() {
        return parent;
    }

    public void setParent(Object parent) {
        this.parent = parent;
    }

    public Object getPkValue() {
        DynamicProperty pk = type.getPrimaryKey();
        return pk == null ? null : values[pk.getOrdinal()];
    }

    public Object get(int ordinal) {
        return get(type.getProperties().get(ordinal));
    }

    public Object get(IDataEntityProperty property) {
        int ordinal = property.getOrdinal();
        if (property instanceof BasedataProp && refs[ordinal] == null && values[ordinal] != null) {
            refs[ordinal] = Store.reference(((BasedataProp) property).getBaseEntityId(), values[ordinal]);
        }
        return property instanceof BasedataProp ? refs[ordinal] : values[ordinal];
    }

    public Object get(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property != null) {
            return get(property);
        }
        BasedataProp base = idOf(name);
        if (base != null) {
            Object id = values[base.getOrdinal()];
            return id == null ? 0L : id;
        }
        int dot = name.indexOf('.');
        if (dot > 0) {
            String head = name.substring(0, dot);
            String rest = name.substring(dot + 1);
            DynamicProperty headProperty = property(head);
            if (headProperty instanceof BasedataProp && "id".equals(rest)) {
                Object id = values[headProperty.getOrdinal()];
                return id == null ? 0L : id;
            }
            Object value = get(headProperty);
            if (value instanceof DynamicObject) {
                return ((DynamicObject) value).get(rest);
            }
            if (value == null) {
                return null;
            }
        }
        throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
    }

    public void set(int ordinal, Object value) {
        set(type.getProperties().get(ordinal), value);
    }

    public void set(String name, Object value) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            BasedataProp base = idOf(name);
            if (base == null) {
                throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
            }
            setRefId(base, value);
            return;
        }
        set(property, value);
    }

    public void set(IDataEntityProperty property, Object value) {
        int ordinal = property.getOrdinal();
        if (property instanceof BasedataProp) {
            if (value instanceof DynamicObject) {
                setRefId((BasedataProp) property, ((DynamicObject) value).getPkValue());
                refs[ordinal] = (DynamicObject) value;
            } else {
                setRefId((BasedataProp) property, value);
            }
            return;
        }
        if (property instanceof DynamicCollectionProperty) {
            DynamicObjectCollection rows = (DynamicObjectCollection) ((DynamicProperty) property).createDefault(this);
            if (value != null) {
                rows.addAll((DynamicObjectCollection) value);
            }
            values[ordinal] = rows;
        } else {
            values[ordinal] = ((DynamicProperty) property).convert(value);
        }
        changed.set(ordinal);
    }

    private void setRefId(BasedataProp property, Object id) {
        int ordinal = property.getOrdinal();
        values[ordinal] = Store.normalizeId(id);
        refs[ordinal] = null;
        changed.set(ordinal);
    }

    private BasedataProp idOf(String name) {
        if (name.endsWith("_id")) {
            DynamicProperty base = type.getProperty(name.substring(0, name.length() - 3));
            if (base instanceof BasedataProp) {
                return (BasedataProp) base;
            }
        }
        return null;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("property " + name + " not found in " + type.getName());
        }
        return property;
    }

    public String getString(String name) {
        Object value = get(name);
        if (value == null) {
            return null;
        }
        return value instanceof BigDecimal ? ((BigDecimal) value).toPlainString() : value.toString();
    }

    public long getLong(String name) {
        return toNumber(get(name)).longValue();
    }

    public int getInt(String name) {
        return toNumber(get(name)).intValue();
    }

    public boolean getBoolean(String name) {
        Object value = get(name);
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        return value != null && ("1".equals(value.toString()) || "true".equalsIgnoreCase(value.toString()));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        return value == null ? null : toNumber(value);
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value == null || value instanceof Date) {
            return (Date) value;
        }
        return DynamicProperty.parseDate(value.toString());
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    private static BigDecimal toNumber(Object value) {
        if (value == null || "".equals(value.toString().trim())) {
            return BigDecimal.ZERO;
        }
        if (value instanceof BigDecimal) {
            return (BigDecimal) value;
        }
        if (value instanceof DynamicObject) {
            return toNumber(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Boolean) {
            return (Boolean) value ? BigDecimal.ONE : BigDecimal.ZERO;
        }
        if (value instanceof Date) {
            return BigDecimal.valueOf(((Date) value).getTime());
        }
        return new BigDecimal(value.toString().trim());
    }

    /** The stored value as it is: for base data the id, for collections the rows. */
    public Object getRaw(IDataEntityProperty property) {
        return values[property.getOrdinal()];
    }

    /** Sets the stored value as it is, without noting a change. */
    public void setRaw(IDataEntityProperty property, Object value) {
        values[property.getOrdinal()] = value;
        refs[property.getOrdinal()] = null;
    }

    public boolean isFromDatabase() {
        return fromDatabase;
    }

    /** Whether a property was set since this object was loaded or saved; for rows, also their rows. */
    public boolean isChanged(IDataEntityProperty property) {
        if (changed.get(property.getOrdinal())) {
            return true;
        }
        Object value = values[property.getOrdinal()];
        if (value instanceof DynamicObjectCollection) {
            DynamicObjectCollection rows = (DynamicObjectCollection) value;
            return rows.isModified() || rows.stream().anyMatch(DynamicObject::isChanged);
        }
        return false;
    }

    public boolean isChanged() {
        if (!fromDatabase) {
            return true;
        }
        for (IDataEntityProperty property : type.getProperties()) {
            if (isChanged(property)) {
                return true;
            }
        }
        return false;
    }

    /** Marks this object and its rows as stored, with nothing changed. */
    public void markSaved() {
        fromDatabase = true;
        changed.clear();
        for (Object value : values) {
            if (value instanceof DynamicObjectCollection) {
                ((DynamicObjectCollection) value).setModified(false);
                ((DynamicObjectCollection) value).forEach(DynamicObject::markSaved);
            }
        }
    }

    @Override
    public String toString() {
        return type.getName() + "[" + getPkValue() + "]";
    }
}
