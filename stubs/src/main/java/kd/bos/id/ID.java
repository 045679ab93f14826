// Stand-in for the platform's ID: new long keys from a counter that starts at the current time, so
// keys differ between runs and stay above the keys of hand-made data.
package kd.bos.id;

import java.util.concurrent.atomic.AtomicLong;

public final class ID {
    private static final AtomicLong NEXT = new AtomicLong(System.currentTimeMillis() * 1000);

    private ID() {
    }

    public static long genLongId() {
        return NEXT.incrementAndGet();
    }

    public static long[] genLongIds(int count) {
        long[] ids = new long[count];
        for (int i = 0; i < count; i++) {
            ids[i] = genLongId();
        }
        return ids;
    }
}
