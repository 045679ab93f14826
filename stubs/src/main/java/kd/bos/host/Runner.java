// Part of the platform stand-in: the host's start. It loads a JSON file of records
// ({"entity": [{field: value, ...}]}) into the data store, runs one operation the way a user's
// click would, and prints the result, the messages sent, the requests the EAS stand-in received and
// the stored records as JSON:
//   Runner DATA.json ENTITY OPERATION [ID...] [variable=value...]
// or runs an upgrade service against the database:
//   Runner upgrade CLASS
package kd.bos.host;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;

import kd.bos.dataentity.OperateOption;
import kd.bos.eas.EasService;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.service.upgrade.IUpgradeService;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.workflow.MessageCenterServiceHelper;

public final class Runner {
    private Runner() {
    }

    @SuppressWarnings("unchecked")
    public static void main(String[] args) throws IOException {
        ObjectMapper json = new ObjectMapper().enable(SerializationFeature.INDENT_OUTPUT);
        Map<String, Object> out = new LinkedHashMap<>();
        if (args.length == 2 && "upgrade".equals(args[0])) {
            IUpgradeService service = Metadata.instance(args[1]);
            UpgradeResult result = service.beforeExecuteSqlWithResult(null, null, null, null);
            out.put("success", result.isSuccess());
            out.put("log", result.getLog());
            out.put("errorInfo", result.getErrorInfo());
            System.out.println(json.writeValueAsString(out));
            return;
        }
        if (args.length < 3) {
            System.err.println("usage: Runner DATA.json ENTITY OPERATION [ID...] [variable=value...] | Runner upgrade CLASS");
            System.exit(2);
        }
        Store.loadRecords(json.readValue(new File(args[0]), LinkedHashMap.class));
        List<Object> ids = new ArrayList<>();
        OperateOption option = OperateOption.create();
        for (int i = 3; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            if (eq > 0) {
                option.setVariableValue(args[i].substring(0, eq), args[i].substring(eq + 1));
            } else {
                ids.add(Store.normalizeId(args[i]));
            }
        }
        OperationResult result = OperationServiceHelper.executeOperate(args[2], args[1], ids.toArray(), option);
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("success", result.isSuccess());
        summary.put("successPkIds", result.getSuccessPkIds());
        summary.put("messages", result.getAllErrorOrValidateInfo().stream().map(IOperateInfo::getMessage).toList());
        out.put("result", summary);
        out.put("sent", MessageCenterServiceHelper.getSentMessages().stream().map(Object::toString).toList());
        out.put("eas", EasService.getReceived().stream().map(request -> Map.of("api", request[0], "data", request[1])).toList());
        out.put("records", Store.dump());
        System.out.println(json.writeValueAsString(out));
    }
}
