/*
 * Rejects a supplier change bill that carries no change at all. To pass, the bill needs a row in
 * entryentity or picchangedentry, or at least one attachment in a configured attachment field.
 * Attachment fields come in pairs from SupplierChgConfigFieldsUtil: the key names the
 * old-attachment field and the value names the new one. Both sides are read for the bill under
 * srm_supchange.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.AttachmentUtil;
import kd.scm.srm.common.util.SupplierChgConfigFieldsUtil;

public class SrmSupChangeValidator extends AbstractValidator {
    @Override
    public void validate() {
        ExtendedDataEntity[] extendedDataEntities = this.getDataEntities();
        for (ExtendedDataEntity rowDataEntity : extendedDataEntities) {
            // Set once any attachment is found and never reset, so a single hit in any pair, on
            // either the old or the new side, is enough.
            boolean flag = false;
            Map<String, String> chgAttachFieldsMap = SupplierChgConfigFieldsUtil.getChgAttachFieldsMap(true);
            Set<Map.Entry<String, String>> entries = chgAttachFieldsMap.entrySet();
            for (Map.Entry<String, String> entry : entries) {
                String key = entry.getKey();
                String value = entry.getValue();

                // 获取旧附件集合
                DynamicObjectCollection oldAttachCol = AttachmentUtil.getAttachements("srm_supchange", (Long) rowDataEntity.getBillPkId(), key, "id");
                // 获取新附件集合
                DynamicObjectCollection newAttachCol = AttachmentUtil.getAttachements("srm_supchange", (Long) rowDataEntity.getBillPkId(), value, "id");

                // For example, an empty new field with 2 attachments in the old field still sets
                // the flag.
                if (null != oldAttachCol && oldAttachCol.size() > 0 || null != newAttachCol && newAttachCol.size() > 0) {
                    flag = true;
                }
            }
            DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            DynamicObjectCollection picRows = rowDataEntity.getDataEntity().getDynamicObjectCollection("picchangedentry");
            // A null collection counts as empty, and the error is raised only when both entry
            // collections and all attachment fields are empty.
            if ((rows == null || rows.size() == 0) && (picRows == null || picRows.size() == 0) && !flag) {
                addErrorMessage(rowDataEntity, ResManager.loadKDString("变更单的分录不能为空或变更后的附件内容不能为空。", "SrmSupChangeValidator_0", "scm-srm-opplugin", new Object[0]));
            }
        }
    }
}
