// Stand-in for the platform's MessageCenterServiceHelper: the message and mail service. No message
// leaves this machine; each one sent is kept in order, for the runner to print and tests to read.
package kd.bos.servicehelper.workflow;

import java.util.ArrayList;
import java.util.List;

import kd.bos.workflow.engine.msg.info.MessageInfo;

public class MessageCenterServiceHelper {
    private static final List<MessageInfo> SENT = new ArrayList<>();

    public static synchronized Long sendMessage(MessageInfo message) {
        SENT.add(message);
        return (long) SENT.size();
    }

    public static synchronized List<MessageInfo> getSentMessages() {
        return new ArrayList<>(SENT);
    }

    public static synchronized void clear() {
        SENT.clear();
    }
}
