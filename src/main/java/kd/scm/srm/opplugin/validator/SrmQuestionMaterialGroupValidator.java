/*
 * Checks the qualification entries of each data entity and adds one error per missing value,
 * naming the row's seq, so several errors can accumulate per row and per entity. Rows of
 * attachentry need a qualification type, and rows of materialclassattentry need both a category
 * and a qualification type. A second pass then requires a material on any category row whose
 * category has a srm_materialgroupqua record with quasettype B. Those categories are found with
 * one query per entity over the collected category ids.
 */
package kd.scm.srm.opplugin.validator;

import java.util.HashSet;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 供应商资质分组校验:
 *  1.资质类型为空时提示：“附件详情分录第{行号}行，资质类型不能为空”；
 *  2.品类为空时提示：“品类资质详情分录第{行号}行，品类不能为空”；
 *  3.品类在品类资质中设置类型为B时，物料为空提示“品类资质详情分录第{行号}行，物料不能为空”；
 *  4.品类资质类型为空时提示：“品类资质详情分录第{行号}行，资质类型不能为空”；
 */
public class SrmQuestionMaterialGroupValidator extends AbstractValidator {
    @Override
    public Set<String> preparePropertys() {
        // Loads the entry fields that validate reads, including each entry's seq, which every
        // message shows.
        Set<String> filds = super.preparePropertys();
        filds.add("attachentry.mustsupply");
        filds.add("attachentry.supqualificationatt");
        filds.add("attachentry.longterm");
        filds.add("attachentry.attdateto");
        filds.add("attachentry.seq");
        filds.add("materialclassattentry.clsmustsupply");
        filds.add("materialclassattentry.clssupqualificationatt");
        filds.add("materialclassattentry.clslongterm");
        filds.add("materialclassattentry.clsattdateto");
        filds.add("materialclassattentry.materialclass");
        filds.add("materialclassattentry.material");
        filds.add("attachentry.qualificationtype");
        filds.add("materialclassattentry.clsqualificationtype");
        filds.add("materialclassattentry.seq");

        return filds;
    }

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        for (ExtendedDataEntity extendedDataEntity : dataEntities) {
            DynamicObject dataEntity = extendedDataEntity.getDataEntity();
            DynamicObjectCollection attachentry = dataEntity.getDynamicObjectCollection("attachentry");
            for (DynamicObject row : attachentry) {
                // seq is the row number placed in the message, so the error points at the row as
                // the user sees it.
                int seq = row.getInt("seq");
                if (null == row.get("qualificationtype")) {
                    String msg = ResManager.loadKDString("附件详情分录第{0}行，资质类型不能为空。", "SrmQuestionMaterialGroupValidator_1", "scm-srm-opplugin", new Object[]{seq});
                    this.addErrorMessage(extendedDataEntity, msg);
                }
            }
            DynamicObjectCollection materialclassattentry = dataEntity.getDynamicObjectCollection("materialclassattentry");
            Set<Long> materialClassIds = new HashSet<>(16);
            for (DynamicObject row : materialclassattentry) {
                int seq = row.getInt("seq");
                if (null == row.get("materialclass")) {
                    String msg = ResManager.loadKDString("品类资质详情分录第{0}行，品类不能为空。", "SrmQuestionMaterialGroupValidator_2", "scm-srm-opplugin", new Object[]{seq});
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                if (null == row.get("clsqualificationtype")) {
                    String msg = ResManager.loadKDString("品类资质详情分录第{0}行，资质类型不能为空。", "SrmQuestionMaterialGroupValidator_3", "scm-srm-opplugin", new Object[]{seq});
                    this.addErrorMessage(extendedDataEntity, msg);
                }
                // Ids are gathered into a set so the lookup below runs once per entity rather than
                // once per row, with duplicate categories queried only once.
                materialClassIds.add(row.getLong("materialclass.id"));
            }

            Set<Long> quasettypeClassIds = new HashSet<>(16);
            // When the entry has no rows the query is skipped and the set stays empty, so no row
            // needs a material.
            if(materialClassIds.size() >0){
                QFilter qFilter = new QFilter("group.id", "in", materialClassIds);
                qFilter.and(new QFilter("quasettype", "=", "B")); //查询资质设置类型为B的品类
                DynamicObjectCollection materialClassQuas = QueryServiceHelper.query("srm_materialgroupqua", "group.id,quasettype", qFilter.toArray());
                for (DynamicObject materialClassQua : materialClassQuas) {
                    quasettypeClassIds.add(materialClassQua.getLong("group.id"));
                }
            }
            // This separate pass is needed because the set of B-type categories is only known
            // after the query. Rows without a category were already reported above and are skipped
            // here.
            for (DynamicObject row : materialclassattentry) {
                int seq = row.getInt("seq");
                if(null != row.get("materialclass")){
                    long materialclassId = row.getLong("materialclass.id");
                    // Example: a row whose category has a srm_materialgroupqua record with
                    // quasettype B and no material gets the material error. The same row passes if
                    // its category has another quasettype or no such record.
                    if (quasettypeClassIds.contains(materialclassId) && null == row.get("material")) {
                        String msg = ResManager.loadKDString("品类资质详情分录第{0}行，物料不能为空。", "SrmQuestionMaterialGroupValidator_0", "scm-srm-opplugin", new Object[]{seq});
                        this.addErrorMessage(extendedDataEntity, msg);
                    }
                }
            }
        }
    }
}
