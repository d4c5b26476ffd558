// Stand-in for the hosting platform's database id generators; ids start from the current time so
// that they don't repeat those of an earlier run.
package kd.bos.db;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public class DB {
    private static final AtomicLong GLOBAL_ID = new AtomicLong(System.currentTimeMillis() * 1000);

    private static final Map<String, AtomicLong> SEQUENCES = new ConcurrentHashMap<>();

    public static long genGlobalLongId() {
        return GLOBAL_ID.incrementAndGet();
    }

    public static long genLongId(String tableName) {
        return SEQUENCES.computeIfAbsent(tableName, t -> new AtomicLong(System.currentTimeMillis())).incrementAndGet();
    }
}
