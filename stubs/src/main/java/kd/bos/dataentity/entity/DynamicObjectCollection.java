// Stand-in for the platform's DynamicObjectCollection: the rows of an entry, a multi-select
// base-data field or a query. It notes when rows are added or removed, so a save writes the
// new row set.
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.Iterator;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class DynamicObjectCollection extends ArrayList<DynamicObject> {
    private static final long serialVersionUID = 1L;
    private final DynamicObjectType type;
    private final transient Object parent;
    private boolean modified;

    public DynamicObjectCollection() {
        this(null, null);
    }

    public DynamicObjectCollection(DynamicObjectType type, Object parent) {
        this.type = type;
        this.parent = parent;
    }

    public DynamicObjectType getDynamicObjectType() {
        return type;
    }

    public DynamicObject addNew() {
        DynamicObject row = new DynamicObject(type);
        add(row);
        return row;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    private DynamicObject adopt(DynamicObject row) {
        modified = true;
        if (row != null && parent instanceof DynamicObject) {
            row.setParent(parent);
        }
        return row;
    }

    @Override
    public boolean add(DynamicObject row) {
        return super.add(adopt(row));
    }

    @Override
    public boolean addAll(Collection<? extends DynamicObject> rows) {
        rows.forEach(this::adopt);
        return super.addAll(rows);
    }

    @Override
    public boolean remove(Object row) {
        modified = true;
        return super.remove(row);
    }

    @Override
    public Iterator<DynamicObject> iterator() {
        Iterator<DynamicObject> rows = super.iterator();
        return new Iterator<DynamicObject>() {
            @Override
            public boolean hasNext() {
                return rows.hasNext();
            }

            @Override
            public DynamicObject next() {
                return rows.next();
            }

            @Override
            public void remove() {
                modified = true;
                rows.remove();
            }
        };
    }

    @Override
    public void clear() {
        modified = true;
        super.clear();
    }

    @Override
    public void sort(Comparator<? super DynamicObject> comparator) {
        modified = true;
        super.sort(comparator);
    }
}
