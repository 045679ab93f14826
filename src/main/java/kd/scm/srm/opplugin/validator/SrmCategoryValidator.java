/*
 * Checks each bill's category entry rows with the shared verification helper under the
 * srm_aptitudeexam rules, adding one error to each bill that fails.
 */
package kd.scm.srm.opplugin.validator;

import java.util.Set;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.scm.srm.common.SrmBillVerifyUtil;

public class SrmCategoryValidator extends AbstractValidator {

    /**
     * Adds org.id and entryentity.category to the fields loaded before validate runs, so the
     * helper can read them from the data entities.
     */
    @Override
    public Set<String> preparePropertys() {
        final Set<String> fields = super.preparePropertys();
        fields.add("org.id");
        fields.add("entryentity.category");
        return fields;
    }

    @Override
    public void validate() {
        final ExtendedDataEntity[] dataEntities = this.getDataEntities();

        for (final ExtendedDataEntity rowDataEntity : dataEntities) {
            // 品类明细行校验
            final DynamicObjectCollection rows = rowDataEntity.getDataEntity().getDynamicObjectCollection("entryentity");
            if (!SrmBillVerifyUtil.verifyCategoryEntry("srm_aptitudeexam", rows, rowDataEntity)) {
                this.addErrorMessage(rowDataEntity, ResManager.loadKDString("按品类引入时，请录入采购品类 。", "SrmSceneExamValidator_2", "scm-srm-opplugin", new Object[0]));
            }
        }
    }
}
