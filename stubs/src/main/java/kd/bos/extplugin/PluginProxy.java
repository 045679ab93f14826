// Stand-in for the platform's PluginProxy: the extension plugins that the metadata registers for an
// extension point, and the default service where none is registered.
package kd.bos.extplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import kd.bos.host.Metadata;

public class PluginProxy<T> {
    private final T defaultService;
    private final List<T> plugins = new ArrayList<>();

    private PluginProxy(T defaultService, String extPointName) {
        this.defaultService = defaultService;
        for (String name : Metadata.extensions(extPointName)) {
            plugins.add(Metadata.instance(name));
        }
    }

    public static <T> PluginProxy<T> create(T defaultService, Class<T> type, String extPointName, Object filter) {
        return new PluginProxy<>(defaultService, extPointName);
    }

    public List<T> getPlugins() {
        return plugins;
    }

    /** Calls each registered plugin, or the default service when none is registered. */
    public <R> List<R> callReplaceIfPresent(Function<T, R> call) {
        List<R> results = new ArrayList<>();
        if (plugins.isEmpty()) {
            results.add(call.apply(defaultService));
        } else {
            plugins.forEach(p -> results.add(call.apply(p)));
        }
        return results;
    }
}
