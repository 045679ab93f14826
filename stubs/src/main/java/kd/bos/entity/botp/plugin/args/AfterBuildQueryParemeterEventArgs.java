// Stand-in for the platform's AfterBuildQueryParemeterEventArgs: lets a conversion plugin add
// source fields to the source query.
package kd.bos.entity.botp.plugin.args;

import java.util.List;

public class AfterBuildQueryParemeterEventArgs {
    private final List<String> srcFields;

    public AfterBuildQueryParemeterEventArgs(List<String> srcFields) {
        this.srcFields = srcFields;
    }

    public void addSrcField(String fieldKey) {
        if (!srcFields.contains(fieldKey)) {
            srcFields.add(fieldKey);
        }
    }
}
