/*
 * Holds the permission state for one bound session. begin sets a new binding and resets the
 * result, and event records a compliance code only for that same binding. foreground records
 * visibility and resets the result. permits is true only while the host is visible, a binding is
 * set, the last event for that binding had code 500 and was unrestricted, and no visibility change
 * or clear has happened since. Each change increments sequence, so a value read before the change
 * no longer matches.
 */
package com.dorronex.sdk.cn.taptap;

/** Tracks the bound session, its last compliance code and whether the host is in the foreground. */
public final class TapTapHostGate {
    private String binding = "";
    private long sequence;
    private int code;
    private boolean allowed;
    private boolean foreground = true;

    public synchronized void begin(String sessionBinding) {
        // Accepts exactly 36 characters of lowercase hex digits and hyphens; where the hyphens
        // fall is not checked. Anything else throws and leaves the previous binding in place.
        if (sessionBinding == null || !sessionBinding.matches("[a-f0-9-]{36}")) {
            throw new IllegalArgumentException("taptap_binding_invalid");
        }
        binding = sessionBinding;
        code = 0;
        allowed = false;
        sequence += 1;
    }

    public synchronized boolean event(
            String sessionBinding,
            int callbackCode,
            boolean unrestricted
    ) {
        // Events are ignored until begin has set a binding, and events for any other binding are
        // ignored too.
        if (binding.isEmpty() || !binding.equals(sessionBinding)) return false;
        code = callbackCode;
        allowed = unrestricted && callbackCode == 500;
        sequence += 1;
        return true;
    }

    /**
     * Any visibility change, including a return to the foreground, clears allowed, so a new event
     * is needed before permits returns true again.
     */
    public synchronized void foreground(boolean visible) {
        foreground = visible;
        allowed = false;
        code = 0;
        sequence += 1;
    }

    public synchronized boolean permits(String sessionBinding) {
        return foreground && allowed && !binding.isEmpty() && binding.equals(sessionBinding);
    }

    public synchronized String binding() { return binding; }
    public synchronized long sequence() { return sequence; }

    public synchronized void touch() {
        sequence += 1;
    }

    public synchronized int code() { return code; }

    /**
     * Keeps the binding but sets the code to 1000 and withdraws permission.
     */
    public synchronized void clear() {
        allowed = false;
        code = 1000;
        sequence += 1;
    }
}
