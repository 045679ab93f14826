// Stand-in for the platform's OperationServiceHelper: runs an operation that the metadata registers
// for an entity and key. The life cycle: create the plugins, onPreparePropertys, onAddValidators,
// the validators (metadata ones, then added ones; a bill with an error drops out; the option
// variable "ignoreValidation" skips them), beforeExecuteOperationTransaction (a cancel stops the
// operation), then in one transaction beginOperationTransaction, the operation's own effect and
// endOperationTransaction (an exception rolls the store back), then afterExecuteOperationTransaction.
package kd.bos.servicehelper.operation;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.botp.runtime.ConvertOperationResult;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.host.Metadata;
import kd.bos.host.Store;
import kd.bos.logging.LogFactory;
import kd.bos.servicehelper.botp.ConvertServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;
import kd.bos.workflow.engine.msg.info.MessageInfo;

@SuppressWarnings("unchecked")
public class OperationServiceHelper {
    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pksOrDataEntities) {
        return executeOperate(operationKey, entityNumber, pksOrDataEntities, null);
    }

    public static OperationResult executeOperate(String operationKey, String entityNumber, Object[] pksOrDataEntities, OperateOption option) {
        OperateOption opOption = option == null ? OperateOption.create() : option;
        OperationResult result = new OperationResult();
        Map<String, Object> operation = Metadata.operation(entityNumber, operationKey);
        if (operation == null) {
            result.addError("operation " + operationKey + " of " + entityNumber + " is not in the metadata");
            return result;
        }
        MainEntityType type = Metadata.type(entityNumber);
        List<ExtendedDataEntity> entities = new ArrayList<>();
        for (Object item : pksOrDataEntities) {
            DynamicObject obj = item instanceof DynamicObject ? (DynamicObject) item : Store.get(entityNumber, item);
            if (obj == null) {
                result.addError(entityNumber + " " + item + " does not exist");
            } else {
                entities.add(new ExtendedDataEntity(obj, entities.size(), 0));
            }
        }
        List<AbstractOperationServicePlugIn> plugins = new ArrayList<>();
        List<AbstractValidator> validators = new ArrayList<>();
        try {
            for (String name : (List<String>) operation.get("plugins")) {
                AbstractOperationServicePlugIn plugin = Metadata.instance(name);
                plugin.initialize(type, opOption);
                plugins.add(plugin);
            }
            PreparePropertysEventArgs prepare = new PreparePropertysEventArgs();
            plugins.forEach(p -> p.onPreparePropertys(prepare));
            for (String name : (List<String>) operation.get("validators")) {
                validators.add(Metadata.instance(name));
            }
            AddValidatorsEventArgs add = new AddValidatorsEventArgs();
            plugins.forEach(p -> p.onAddValidators(add));
            validators.addAll(add.getValidators());
            if (!Boolean.parseBoolean(opOption.getVariableValue("ignoreValidation", "false"))) {
                List<ExtendedDataEntity> rejected = new ArrayList<>();
                for (AbstractValidator validator : validators) {
                    validator.initialize(entityNumber, operationKey, opOption, entities.toArray(new ExtendedDataEntity[0]));
                    validator.preparePropertys();
                    validator.validate();
                    for (Object[] error : validator.getErrors()) {
                        ExtendedDataEntity entity = (ExtendedDataEntity) error[0];
                        result.addError((String) error[1]);
                        rejected.add(entity);
                    }
                }
                entities.removeAll(rejected);
            }
        } catch (RuntimeException e) {
            return fail(result, e);
        }
        if (entities.isEmpty()) {
            return result;
        }
        BeforeOperationArgs before = new BeforeOperationArgs(operationKey, entities);
        try {
            plugins.forEach(p -> p.beforeExecuteOperationTransaction(before));
        } catch (RuntimeException e) {
            return fail(result, e);
        }
        if (before.isCancel()) {
            result.addError(before.getCancelMessage() == null ? "operation " + operationKey + " cancelled" : before.getCancelMessage());
            return result;
        }
        Object snapshot = Store.snapshot();
        try {
            BeginOperationTransactionArgs begin = new BeginOperationTransactionArgs(operationKey, entities);
            plugins.forEach(p -> p.beginOperationTransaction(begin));
            applyEffect(operationKey, entityNumber, operation, begin.getDataEntities(), opOption);
            EndOperationTransactionArgs end = new EndOperationTransactionArgs(operationKey, entities);
            plugins.forEach(p -> p.endOperationTransaction(end));
        } catch (RuntimeException e) {
            Store.restore(snapshot);
            return fail(result, e);
        }
        entities.forEach(e -> result.getSuccessPkIds().add(e.getBillPkId()));
        try {
            AfterOperationArgs after = new AfterOperationArgs(operationKey, entities);
            plugins.forEach(p -> p.afterExecuteOperationTransaction(after));
        } catch (RuntimeException e) {
            return fail(result, e);
        }
        return result;
    }

    private static OperationResult fail(OperationResult result, RuntimeException e) {
        if (!(e instanceof KDBizException)) {
            LogFactory.getLog(OperationServiceHelper.class).error("operation failed", e);
        }
        result.addError(e.getMessage() == null ? e.toString() : e.getMessage());
        return result;
    }

    /** The operation's own work, as the metadata gives it: default "save" stores and "delete" removes. */
    private static void applyEffect(String key, String entityNumber, Map<String, Object> operation, DynamicObject[] objs, OperateOption option) {
        Map<String, Object> effect = (Map<String, Object>) operation.get("effect");
        if (effect == null) {
            effect = "save".equals(key) ? Map.of("save", true) : "delete".equals(key) ? Map.of("delete", true) : Map.of();
        }
        Map<String, Object> values = (Map<String, Object>) effect.getOrDefault("set", Map.of());
        for (DynamicObject obj : objs) {
            values.forEach(obj::set);
        }
        if (Boolean.TRUE.equals(effect.get("save")) || !values.isEmpty()) {
            SaveServiceHelper.save(objs);
        }
        if (Boolean.TRUE.equals(effect.get("delete"))) {
            for (DynamicObject obj : objs) {
                Store.delete(entityNumber, obj.getPkValue());
            }
        }
        if (effect.containsKey("push")) {
            PushArgs args = new PushArgs();
            args.setSourceEntityNumber(entityNumber);
            args.setTargetEntityNumber((String) effect.get("push"));
            List<ListSelectedRow> rows = new ArrayList<>();
            for (DynamicObject obj : objs) {
                ListSelectedRow row = new ListSelectedRow();
                row.setPrimaryKeyValue(obj.getPkValue());
                rows.add(row);
            }
            args.setSelectedRows(rows);
            ConvertOperationResult pushed = ConvertServiceHelper.pushAndSave(args, option);
            if (!pushed.isSuccess()) {
                throw new KDBizException(pushed.getMessage());
            }
        }
        if (effect.containsKey("message")) {
            for (DynamicObject obj : objs) {
                MessageInfo message = new MessageInfo();
                message.setTitle(String.valueOf(effect.get("message")));
                message.setEntityNumber(entityNumber);
                message.setBizDataId(((Number) obj.getPkValue()).longValue());
                MessageCenterServiceHelper.sendMessage(message);
            }
        }
    }
}
