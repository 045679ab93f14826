// Stand-in for the platform's MessageInfo: a message or mail to users or addresses about a bill.
package kd.bos.workflow.engine.msg.info;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds one message's fields; type starts as a plain message, receivers as an empty list, and
 * toString shows all but content.
 */
public class MessageInfo {
    public static final String TYPE_MESSAGE = "message";
    public static final String TYPE_EMAIL = "email";

    private String type = TYPE_MESSAGE;
    private String title;
    private String content;
    private String entityNumber;
    private Long bizDataId;
    private List<String> receivers = new ArrayList<>();

    public void setType(String type) {
        this.type = type;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public void setEntityNumber(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    public Long getBizDataId() {
        return bizDataId;
    }

    public void setBizDataId(Long bizDataId) {
        this.bizDataId = bizDataId;
    }

    /** Mail addresses, for a mail. */
    public List<String> getReceivers() {
        return receivers;
    }

    public void setReceivers(List<String> receivers) {
        this.receivers = receivers;
    }

    @Override
    public String toString() {
        return type + " to " + receivers + ": " + title + " (" + entityNumber + " " + bizDataId + ")";
    }
}
