// Stand-in for the platform's IDataEntityProperty: one property of a data entity type.
package kd.bos.dataentity.metadata;

public interface IDataEntityProperty {
    String getName();

    Class<?> getPropertyType();

    Object getValue(Object dataEntity);

    int getOrdinal();
}
