// Stand-in for the platform's EntityMetadataCache: the entity types that the metadata declares.
package kd.bos.entity;

import kd.bos.host.Metadata;

public class EntityMetadataCache {
    public static MainEntityType getDataEntityType(String entityName) {
        return Metadata.type(entityName);
    }
}
