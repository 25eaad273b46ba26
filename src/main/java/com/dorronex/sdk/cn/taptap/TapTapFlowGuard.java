/*
 * Gates one login flow at a time with a counter and three steps that must run in order. proof
 * stores the openId once, verifiedSubject confirms the same openId, and only then do
 * acceptsCompliance and locallyUnrestricted return true for that subject. begin and cancel both
 * advance the counter and reset the steps, so every generation handed out earlier stops matching.
 * All methods hold the instance lock.
 */
package com.dorronex.sdk.cn.taptap;

/** Tracks the current login flow generation and the subject it verified. */
public final class TapTapFlowGuard {
    private long generation;
    private String subject;
    private boolean proofDelivered;
    private boolean verified;

    public synchronized long begin() {
        generation += 1;
        subject = null;
        proofDelivered = false;
        verified = false;
        return generation;
    }

    public synchronized void cancel() {
        generation += 1;
        subject = null;
        proofDelivered = false;
        verified = false;
    }

    public synchronized boolean current(long value) {
        return generation == value;
    }

    public synchronized boolean proof(long value, String openId) {
        if (!current(value)
                || proofDelivered
                || openId == null
                || !openId.matches("[A-Za-z0-9+/]{1,48}={0,2}")) {
            return false;
        }
        subject = openId;
        proofDelivered = true;
        return true;
    }

    public synchronized boolean verifiedSubject(long value, String openId) {
        if (!current(value)
                || !proofDelivered
                || subject == null
                || !subject.equals(openId)) {
            return false;
        }
        verified = true;
        return true;
    }

    public synchronized boolean acceptsCompliance(long value, String openId) {
        // subject cannot be null here when verified is true, because verified is set only after
        // subject matched a non-null openId, and begin and cancel reset both.
        return current(value) && verified && subject.equals(openId);
    }

    public synchronized boolean locallyUnrestricted(
            long value,
            String openId,
            int callbackCode,
            int ageRange
    ) {
        // Code 500 with age range 0, 8, 16 or 18 counts as unrestricted. For example, code 500
        // with age range 12 returns false.
        return acceptsCompliance(value, openId)
                && callbackCode == 500
                && (ageRange == 0 || ageRange == 8
                || ageRange == 16 || ageRange == 18);
    }
}
