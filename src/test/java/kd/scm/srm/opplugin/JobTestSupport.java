package kd.scm.srm.opplugin;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;

import com.fasterxml.jackson.databind.ObjectMapper;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.host.Store;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

/** Runs jobs as the runner does: records from a JSON fixture, then an operation on them. */
public abstract class JobTestSupport {
    @BeforeEach
    void emptyStore() {
        Store.reset();
        MessageCenterServiceHelper.clear();
    }

    /** Loads a fixture from src/test/resources/data, as the runner loads its data file. */
    @SuppressWarnings("unchecked")
    protected static void load(String fixture) {
        try (InputStream in = JobTestSupport.class.getResourceAsStream("/data/" + fixture)) {
            Store.loadRecords(new ObjectMapper().readValue(in, Map.class));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Runs an operation on stored records; "name=value" arguments become option variables. */
    protected static OperationResult run(String entity, String operation, Object... idsAndVariables) {
        OperateOption option = OperateOption.create();
        List<Object> ids = new java.util.ArrayList<>();
        for (Object item : idsAndVariables) {
            String text = String.valueOf(item);
            if (item instanceof String && text.contains("=")) {
                option.setVariableValue(text.substring(0, text.indexOf('=')), text.substring(text.indexOf('=') + 1));
            } else {
                ids.add(item);
            }
        }
        return OperationServiceHelper.executeOperate(operation, entity, ids.toArray(), option);
    }

    protected static DynamicObject get(String entity, Object id) {
        return BusinessDataServiceHelper.loadSingle(id, entity);
    }

    /** The texts of an operation's errors and validation messages, in order. */
    protected static List<String> messages(OperationResult result) {
        return result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList();
    }
}
