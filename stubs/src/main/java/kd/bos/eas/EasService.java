// Stand-in for the EAS system that the application sends supplier data to when an EAS integration is
// configured. That system is not on this machine: each request is kept in order and acknowledged,
// for the runner to print and tests to read.
package kd.bos.eas;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasService {
    private static final List<Object[]> RECEIVED = new ArrayList<>();

    /** Takes one request for an EAS interface and acknowledges it. */
    public static synchronized Map<String, Object> send(String api, Object data) {
        RECEIVED.add(new Object[] {api, data});
        return Map.of("succed", "true", "message", "");
    }

    /** The requests received so far, each {interface, data}. */
    public static synchronized List<Object[]> getReceived() {
        return new ArrayList<>(RECEIVED);
    }
}
