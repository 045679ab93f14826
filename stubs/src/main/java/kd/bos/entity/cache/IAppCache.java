// Stand-in for the platform's IAppCache: a cache region of the application.
package kd.bos.entity.cache;

public interface IAppCache {
    <T> T get(String key, Class<T> type);

    void put(String key, Object value, int timeoutSeconds);
}
