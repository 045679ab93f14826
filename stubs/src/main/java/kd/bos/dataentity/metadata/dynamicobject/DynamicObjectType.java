// Stand-in for the platform's DynamicObjectType: a named type built from the metadata, with its
// properties in order.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityType;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;

public class DynamicObjectType implements IDataEntityType {
    private final String name;
    private final DataEntityPropertyCollection properties = new DataEntityPropertyCollection();
    private String displayName;

    public DynamicObjectType(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public DataEntityPropertyCollection getProperties() {
        return properties;
    }

    public DynamicProperty getProperty(String name) {
        return (DynamicProperty) properties.get(name);
    }

    public LocaleString getDisplayName() {
        return new LocaleString(displayName == null ? name : displayName);
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public DynamicProperty getPrimaryKey() {
        return getProperty("id");
    }

    /** Adds a property at the next ordinal; a property of that name already there is kept. */
    public DynamicProperty registerProperty(DynamicProperty property) {
        DynamicProperty old = getProperty(property.getName());
        if (old != null) {
            return old;
        }
        property.setOrdinal(properties.size());
        properties.add(property);
        return property;
    }

    @Override
    public String toString() {
        return name;
    }
}
