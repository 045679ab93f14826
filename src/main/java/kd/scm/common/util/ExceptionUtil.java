package kd.scm.common.util;

import java.util.List;
import java.util.stream.Collectors;

import kd.bos.entity.operate.result.IOperateInfo;

/**
 * Texts of operation errors.
 */
public class ExceptionUtil {

    /** The messages of the error and validation entries, one per line. */
    public static String getErrorInfoDetails(List<IOperateInfo> infos) {
        if (infos == null) {
            return "";
        }
        return infos.stream().map(IOperateInfo::getMessage).collect(Collectors.joining("\n"));
    }
}
