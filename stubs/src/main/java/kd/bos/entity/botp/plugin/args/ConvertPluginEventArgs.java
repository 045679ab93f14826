// Part of the platform stand-in: what the mapping and convert events hand a conversion plugin, the
// target bills and the properties of the source query rows, by source field.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class ConvertPluginEventArgs {
    private final ExtendedDataEntitySet targetExtDataEntitySet;
    private final Map<String, DynamicProperty> fldProperties;

    public ConvertPluginEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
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
