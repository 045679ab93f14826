// Stand-in for the platform's RequestContext: who runs the request, in which tenant and language.
// The host sets it; the values below are the runner's defaults.
package kd.bos.context;

import java.util.UUID;

import kd.bos.lang.Lang;

public class RequestContext {
    private static final RequestContext CURRENT = new RequestContext();
    private long currUserId = 1L;
    private String tenantId = "tenant";
    private Lang lang = Lang.zh_CN;
    private final String traceId = UUID.randomUUID().toString();

    public static RequestContext get() {
        return CURRENT;
    }

    public long getCurrUserId() {
        return currUserId;
    }

    public String getUserId() {
        return String.valueOf(currUserId);
    }

    public String getTenantId() {
        return tenantId;
    }

    public Lang getLang() {
        return lang;
    }

    public String getTraceId() {
        return traceId;
    }
}
