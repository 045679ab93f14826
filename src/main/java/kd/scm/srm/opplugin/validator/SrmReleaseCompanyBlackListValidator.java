/*
 * Rejects blacklist entries that may not be released, reporting at most one error per selected
 * entity. validate first collects the ids of all selected entities. It then runs a single query
 * against the same entity for records whose sourceblackbillid is among those ids. Finally it
 * checks every entity against the resulting set, using its blacktype and audit status.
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

public class SrmReleaseCompanyBlackListValidator extends AbstractValidator {

    @Override
    public void validate() {
        ExtendedDataEntity[] dataEntities = this.getDataEntities();
        Set<String> idSet = new HashSet<>(16);
        Set<String> existsSet = new HashSet<>(16);
        String billEntityName = getEntityKey();
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            idSet.add(data.getString("id"));
        }
        // This queries the validator's own entity key. A record that names one of the selected ids
        // in sourceblackbillid counts as a release already generated from that entry.
        DynamicObjectCollection  srm_blackenterprises = QueryServiceHelper.query(billEntityName, "id,sourceblackbillid",
                new QFilter[]{new QFilter("sourceblackbillid", "in", idSet)});
        for(DynamicObject releaseBill : srm_blackenterprises){
            String sourceblackbillid = releaseBill.getString("sourceblackbillid");
            existsSet.add(sourceblackbillid);
        }
        for(ExtendedDataEntity dataEntity : dataEntities){
            DynamicObject data = dataEntity.getDataEntity();
            String blacktype = data.getString("blacktype");
            String curauditstatus = data.getString("auditstatus");
            // A blacktype of "2" ends the checks for that row, so the row gets only this error.
            if("2".equals(blacktype)){
                addErrorMessage(dataEntity,
                        ResManager.loadKDString("请选择类型为“加入黑名单”的数据进行解除。",
                                "SrmReleaseCompanyBlackListValidator_0", "scm-srm-opplugin"
                                ));
            }else{
                String id = data.getString("id");
                boolean exists = existsSet.contains(id);
                // The branches are ordered: status "E" wins over an existing release record, which
                // wins over the not-"C" check. For example, a row with status "C" and no release
                // record passes with no error.
                if("E".equals(curauditstatus)){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("当前黑名单状态已被解除。",
                                    "SrmReleaseCompanyBlackListValidator_1", "scm-srm-opplugin"
                                    ));
                }else if(exists){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("当前黑名单已生成对应的解除单，无法再次生成。",
                                    "SrmReleaseCompanyBlackListValidator_3", "scm-srm-opplugin"
                            ));
                }else if(!"C".equals(curauditstatus)){
                    addErrorMessage(dataEntity,
                            ResManager.loadKDString("操作类型为“加入黑名单”且黑名单状态为“已生效”的黑名单数据，才能进行解除操作。",
                                    "SrmReleaseCompanyBlackListValidator_2", "scm-srm-opplugin"));
                }
            }
        }
    }
}
