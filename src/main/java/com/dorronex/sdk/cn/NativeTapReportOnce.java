/*
 * Tracks a durable per-key report state through a Store: ABSENT, then PENDING, then SENDING, then
 * REPORTED or UNKNOWN. Each read-then-write runs under one lock shared by all instances. remember
 * creates PENDING, begin and complete advance only from the expected state, and unresolved flags
 * SENDING or UNKNOWN.
 */
package com.dorronex.sdk.cn;

public final class NativeTapReportOnce {
    public static final int ABSENT = 0;
    public static final int PENDING = 1;
    public static final int SENDING = 2;
    public static final int REPORTED = 3;
    public static final int UNKNOWN = 4;

    /**
     * read must return ABSENT for missing keys, and write returns whether the state was persisted.
     */
    public interface Store {
        int read(String key);

        boolean write(String key, int state);
    }

    /** Serializes every caller that can mutate the same native TapTap paid marker. */
    private static final Object LOCK = new Object();

    private final Store store;

    public NativeTapReportOnce(Store store) {
        if (store == null) throw new IllegalArgumentException();
        this.store = store;
    }

    public int state(String key) {
        synchronized (LOCK) { return store.read(key); }
    }

    public boolean remember(String key) {
        synchronized (LOCK) {
            int state = store.read(key);
            // A key in any existing state counts as remembered and is not overwritten.
            return state != ABSENT || store.write(key, PENDING);
        }
    }

    /** True only for the one caller that moved the durable marker from pending to sending. */
    public boolean begin(String key) {
        synchronized (LOCK) {
            return store.read(key) == PENDING && store.write(key, SENDING);
        }
    }

    public boolean complete(String key, boolean accepted) {
        synchronized (LOCK) {
            // Returns false without writing unless the marker is SENDING.
            return store.read(key) == SENDING && store.write(key, accepted ? REPORTED : UNKNOWN);
        }
    }

    public boolean unresolved(String key) {
        synchronized (LOCK) {
            int state = store.read(key);
            return state == SENDING || state == UNKNOWN;
        }
    }
}
