// Stand-in for the platform's PushArgs: a conversion of selected source bills into target bills.
package kd.bos.entity.botp.runtime;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.entity.datamodel.ListSelectedRow;

public class PushArgs {
    private String sourceEntityNumber;
    private String targetEntityNumber;
    private List<ListSelectedRow> selectedRows = new ArrayList<>();

    public String getSourceEntityNumber() {
        return sourceEntityNumber;
    }

    public void setSourceEntityNumber(String sourceEntityNumber) {
        this.sourceEntityNumber = sourceEntityNumber;
    }

    public String getTargetEntityNumber() {
        return targetEntityNumber;
    }

    public void setTargetEntityNumber(String targetEntityNumber) {
        this.targetEntityNumber = targetEntityNumber;
    }

    /** The stand-in always reports per source bill. */
    public void setBuildConvReport(boolean buildConvReport) {
    }

    public List<ListSelectedRow> getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(List<ListSelectedRow> selectedRows) {
        this.selectedRows = selectedRows;
    }

    /** No conversion plugin of the project reads custom parameters. */
    public void setCustomParams(Map<String, String> customParams) {
    }
}
