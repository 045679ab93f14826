// Stand-in for the platform's AbstractOperationServicePlugIn: the events of an operation that a
// plugin registered in the metadata receives, in the order OperationServiceHelper calls them.
package kd.bos.entity.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;

public abstract class AbstractOperationServicePlugIn {
    protected MainEntityType billEntityType;
    protected OperateOption operateOption;

    /** Called by the operation before any event. */
    public void initialize(MainEntityType billEntityType, OperateOption operateOption) {
        this.billEntityType = billEntityType;
        this.operateOption = operateOption;
    }

    public OperateOption getOption() {
        return operateOption;
    }

    public void onPreparePropertys(PreparePropertysEventArgs e) {
    }

    public void onAddValidators(AddValidatorsEventArgs e) {
    }

    public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
    }

    public void endOperationTransaction(EndOperationTransactionArgs e) {
    }

    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
