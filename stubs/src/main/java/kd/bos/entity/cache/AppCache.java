// Stand-in for the platform's AppCache: cache regions in memory, each entry with its expiry.
package kd.bos.entity.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AppCache {
    private static final Map<String, IAppCache> REGIONS = new ConcurrentHashMap<>();

    public static IAppCache get(String region) {
        return REGIONS.computeIfAbsent(region, r -> new IAppCache() {
            private final Map<String, Object[]> entries = new ConcurrentHashMap<>();

            @Override
            public <T> T get(String key, Class<T> type) {
                Object[] entry = entries.get(key);
                if (entry == null || (long) entry[1] < System.currentTimeMillis()) {
                    entries.remove(key);
                    return null;
                }
                return type.cast(entry[0]);
            }

            @Override
            public void put(String key, Object value, int timeoutSeconds) {
                entries.put(key, new Object[] {value, System.currentTimeMillis() + timeoutSeconds * 1000L});
            }
        });
    }
}
