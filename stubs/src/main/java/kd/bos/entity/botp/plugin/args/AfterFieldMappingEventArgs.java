// Stand-in for the platform's AfterFieldMappingEventArgs.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterFieldMappingEventArgs extends ConvertPluginEventArgs {
    public AfterFieldMappingEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        super(targetExtDataEntitySet, fldProperties);
    }
}
