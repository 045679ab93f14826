// Stand-in for the platform's ExtendedDataEntitySet: the target bills of a conversion, by entity.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ExtendedDataEntitySet {
    private final Map<String, List<ExtendedDataEntity>> entities = new LinkedHashMap<>();

    public void AddExtendedDataEntities(String entityKey, List<ExtendedDataEntity> list) {
        entities.computeIfAbsent(entityKey, k -> new ArrayList<>()).addAll(list);
    }

    public ExtendedDataEntity[] FindByEntityKey(String entityKey) {
        return entities.getOrDefault(entityKey, List.of()).toArray(new ExtendedDataEntity[0]);
    }
}
