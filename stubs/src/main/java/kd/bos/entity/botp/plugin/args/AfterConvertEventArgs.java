// Stand-in for the platform's AfterConvertEventArgs.
package kd.bos.entity.botp.plugin.args;

import java.util.Map;

import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.ExtendedDataEntitySet;

public class AfterConvertEventArgs extends ConvertPluginEventArgs {
    public AfterConvertEventArgs(ExtendedDataEntitySet targetExtDataEntitySet, Map<String, DynamicProperty> fldProperties) {
        super(targetExtDataEntitySet, fldProperties);
    }
}
