// Stand-in for the platform's ConvertOperationResult: the target bills of a conversion (saved ones
// by id), or why it failed.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IRefrencedataProvider;

public class ConvertOperationResult {
    private boolean success = true;
    private String message;
    private final List<SourceBillReport> billReports = new ArrayList<>();
    private final List<DynamicObject> targets = new ArrayList<>();
    private final Set<Object> targetBillIds = new LinkedHashSet<>();

    public boolean isSuccess() {
        return success;
    }

    public String getMessage() {
        return message;
    }

    /** Fails the conversion, with a report for the source bill when there is one. */
    public void fail(Object sourceBillId, String text) {
        success = false;
        message = message == null ? text : message + "\n" + text;
        if (sourceBillId != null) {
            billReports.add(new SourceBillReport(text));
        }
    }

    public List<SourceBillReport> getBillReports() {
        return billReports;
    }

    public List<DynamicObject> getTargets() {
        return targets;
    }

    public Set<Object> getTargetBillIds() {
        return targetBillIds;
    }

    public List<DynamicObject> loadTargetDataObjects(IRefrencedataProvider provider, MainEntityType type) {
        provider.fillReferenceData(targets.toArray(), type);
        return new ArrayList<>(targets);
    }

    public void release(IRefrencedataProvider provider, MainEntityType type) {
    }

    @Override
    public String toString() {
        return "ConvertOperationResult{success=" + success + ", targets=" + targetBillIds + ", message=" + message + "}";
    }
}
