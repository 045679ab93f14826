/*
 * Fills the supplier contact fields of each site-inspection bill produced by a conversion into
 * srm_sceneexam from the supplier's default contact. A bill whose supplier has no contact rows, or
 * no row marked default, keeps whatever those fields already hold.
 */
package kd.scm.srm.opplugin.botp;

import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.botp.plugin.AbstractConvertPlugIn;
import kd.bos.entity.botp.plugin.args.AfterConvertEventArgs;
import kd.bos.orm.util.CollectionUtils;

/**
 * @description: 实地考察，需要将供应商联系人默认带出
 **/
public class SrmSceneBotpPlugin extends AbstractConvertPlugIn {
    @Override
    public void afterConvert(AfterConvertEventArgs e) {
        ExtendedDataEntity[] extendedDataEntities = e.getTargetExtDataEntitySet().FindByEntityKey("srm_sceneexam");
        if (Objects.isNull(extendedDataEntities) || extendedDataEntities.length == 0) {
            return;
        }
        for(ExtendedDataEntity extendedDataEntity : extendedDataEntities){
            DynamicObject billDataEntity = extendedDataEntity.getDataEntity();
            DynamicObject supplier = billDataEntity.getDynamicObject("supplier");
            DynamicObjectCollection entry_link = supplier.getDynamicObjectCollection("entry_link");
            // 默认带出默认联系人
            if (CollectionUtils.isEmpty(entry_link)){
                continue ;
            }
            // When several contacts are marked default, the first in row order supplies the
            // values.
            List<DynamicObject> isdefault_link = entry_link.stream().filter(x -> x.getBoolean("isdefault_link")).collect(Collectors.toList());
            if (CollectionUtils.isEmpty(isdefault_link)){
                continue;
            }
            // Name, email and mobile all come from the same contact row, so they always describe
            // one person.
            extendedDataEntity.setValue("supplierlinkman",isdefault_link.get(0).get("name1"));
            extendedDataEntity.setValue("supplierlinkemail",isdefault_link.get(0).get("email1"));
            extendedDataEntity.setValue("supplierlinkmobile",isdefault_link.get(0).get("mobile1"));
        }
    }
}
