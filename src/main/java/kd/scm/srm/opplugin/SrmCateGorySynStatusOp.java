/*
 * Flips the issourcelist flag on every entity of the operation before its transaction begins: true
 * becomes false and false becomes true.
 */
package kd.scm.srm.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;

/**
 * Description		:品类库同步状态操作插件
 */
public class SrmCateGorySynStatusOp extends AbstractOperationServicePlugIn {
	
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);
        // issourcelist is requested so that the flag is loaded on the entities read in
        // beforeExecuteOperationTransaction.
        e.getFieldKeys().add("issourcelist");
    }

    @Override
    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
        super.beforeExecuteOperationTransaction(e);
        DynamicObject[] dataEntities = e.getDataEntities();
        for (DynamicObject info : dataEntities) {
            // The flip is made in memory on the operation's own entities; nothing is saved here.
            boolean issourcelist = info.getBoolean("issourcelist");
            if (issourcelist) {
                info.set("issourcelist",Boolean.FALSE);
            } else {
                info.set("issourcelist",Boolean.TRUE);
            }
        }
    }
}
