// Stand-in for the platform's AttachmentProp: a multi-select reference to attachment records
// (bd_attachment).
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class AttachmentProp extends MulBasedataProp {
    public AttachmentProp(String name, DynamicObjectType itemType) {
        super(name, itemType, "bd_attachment");
    }
}
