// Stand-in for the platform's DLock: a named lock, here held within this process.
package kd.bos.dlock;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class DLock {
    private static final ConcurrentHashMap<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();
    private final ReentrantLock lock;

    private DLock(String key) {
        lock = LOCKS.computeIfAbsent(key, k -> new ReentrantLock());
    }

    public static DLock create(String key) {
        return new DLock(key);
    }

    public void lock() {
        lock.lock();
    }

    public void unlock() {
        if (lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
