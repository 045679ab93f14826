// Stand-in for the platform's SaveServiceHelper: stores data entities (a new bill without a number
// gets one from its coding rule), or runs the save operation on them.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.servicehelper.CodeRuleServiceHelper;

public class SaveServiceHelper {
    public static Object[] save(DynamicObject[] dataEntities) {
        for (DynamicObject obj : dataEntities) {
            String entity = obj.getDataEntityType().getName();
            String no = Metadata.billNoField(entity);
            if (!obj.isFromDatabase() && obj.getDynamicObjectType().getProperty(no) != null
                    && (obj.getString(no) == null || obj.getString(no).isBlank())) {
                obj.set(no, CodeRuleServiceHelper.getNumber(entity, obj, null));
            }
            Store.save(obj);
        }
        return dataEntities;
    }

    public static OperationResult saveOperate(String entityNumber, DynamicObject[] dataEntities, OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityNumber, dataEntities, option);
    }
}
