// Stand-in for the platform's AssignQueryResponse: the organisations each base-data record is
// assigned to.
package kd.bos.entity.basedata;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AssignQueryResponse {
    private final Map<Long, List<Long>> data = new HashMap<>();

    public Map<Long, List<Long>> getData() {
        return data;
    }
}
