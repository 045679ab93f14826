// Stand-in for the platform's LocaleString: a text per language; it reads as the current language's
// text.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> {
    private static final long serialVersionUID = 1L;

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public void setItem(String locale, String value) {
        put(locale, value);
    }

    public void setLocaleValue(String value) {
        put(RequestContext.get().getLang().name(), value);
    }

    public String getLocaleValue() {
        String value = get(RequestContext.get().getLang().name());
        return value != null ? value : values().stream().filter(v -> v != null).findFirst().orElse(null);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
