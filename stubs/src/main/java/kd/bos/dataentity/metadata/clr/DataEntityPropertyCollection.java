// Stand-in for the platform's DataEntityPropertyCollection: the properties of a type, by order and name.
package kd.bos.dataentity.metadata.clr;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityPropertyCollection implements Iterable<IDataEntityProperty> {
    private final List<IDataEntityProperty> list = new ArrayList<>();
    private final Map<String, IDataEntityProperty> byName = new HashMap<>();

    public void add(IDataEntityProperty property) {
        list.add(property);
        byName.put(property.getName(), property);
    }

    public IDataEntityProperty get(String name) {
        return byName.get(name);
    }

    public IDataEntityProperty get(int index) {
        return list.get(index);
    }

    public int size() {
        return list.size();
    }

    @Override
    public Iterator<IDataEntityProperty> iterator() {
        return list.iterator();
    }
}
