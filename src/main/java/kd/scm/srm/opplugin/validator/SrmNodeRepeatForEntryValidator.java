/*
 * Passes each data entity's entryentity rows, with the category and material field names, to
 * SrmCommonUtil.isRepeatForEntry, and adds the returned message as that entity's error when the
 * result is not successful.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.common.util.SrmCommonUtil;

public class SrmNodeRepeatForEntryValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        Set<String> fields = super.preparePropertys();
        fields.add("entryentity.category");
        fields.add("entryentity.material");
        fields.add("aptitudeno");
        return fields;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] infos = getDataEntities();
        for (ExtendedDataEntity info : infos) {
            DynamicObjectCollection rows = info.getDataEntity().getDynamicObjectCollection("entryentity");
            // The result map is read by key: "succed" is cast to Boolean and unboxed, and
            // "message" is converted with toString only when the check fails.
            Map<String, Object> resultMap = SrmCommonUtil.isRepeatForEntry(rows, "category", "material", null);
            if (!(Boolean) resultMap.get("succed")) {
                //若校验不通过，则附加提示信息。
                addErrorMessage(info, resultMap.get("message").toString());
            }
        }
    }
}
