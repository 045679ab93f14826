// Stand-in for the platform's AfterFieldMappingEventArgs: the target bills of a conversion and the properties of the
// source query rows, by source field.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        this.targetExtDataEntitySet = targetExtDataEntitySet;
        this.fldProperties = fldProperties;
    }

    public ExtendedDataEntitySet getTargetExtDataEntitySet() {
        return targetExtDataEntitySet;
    }

    public Map<String, DynamicProperty> getFldProperties() {
        return fldProperties;
    }
}
