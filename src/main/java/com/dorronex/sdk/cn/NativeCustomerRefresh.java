/*
 * Keeps the customer-service contact for the current session current through a screen's resume,
 * pause and destroy. refresh() runs at most one load at a time on the background dispatcher,
 * parses the response with NativeCustomerContact.from, and applies the result on the UI dispatcher
 * only if nothing changed in between. Changing the session, pausing or destroying raises a
 * generation counter, so in-flight results are discarded. The observer hears pending=true when a
 * load starts, then the raw status and the contact (both null on failure), and gets a cleared
 * notification when the session changes.
 */
package com.dorronex.sdk.cn;

import org.json.JSONObject;

final class NativeCustomerRefresh {
    interface Loader { JSONObject load(Object session) throws Exception; }
    interface Result { void accept(NativeCustomerContact contact); }
    interface Observer {
        void changed(JSONObject status, NativeCustomerContact contact,
                boolean pending);
    }
    interface Dispatch {
        void background(Runnable task);
        void ui(Runnable task);
    }

    private final NativeAccountHttpClient.Config config;
    private final Loader loader;
    private final Dispatch dispatch;
    private final Observer observer;
    private Object session;
    /**
     * Token of the load in flight, or null when idle; a result is applied only if this still holds
     * its own token.
     */
    private Object request;
    /**
     * First completion waiting for the load in flight. Completions passed while one is already
     * waiting are ignored.
     */
    private Result after;
    private NativeCustomerContact contact;
    private boolean resumed;
    private boolean destroyed;
    /**
     * Raised by invalidate() so results started before it are recognized as stale.
     */
    private long generation;

    NativeCustomerRefresh(NativeAccountHttpClient.Config config, Loader loader,
            Dispatch dispatch, Observer observer) {
        this.config = config;
        this.loader = loader;
        this.dispatch = dispatch;
        this.observer = observer;
    }

    NativeCustomerContact contact() {
        return contact;
    }

    boolean visible() {
        return contact != null && contact.visible();
    }

    /**
     * Discards any pending load and contact, then tells the observer the display is cleared.
     */
    void session(Object value) {
        if (destroyed) return;
        invalidate();
        session = value;
        observer.changed(null, null, false);
    }

    void resume() {
        if (destroyed) return;
        resumed = true;
        // Loads immediately on resume, since pause threw away the previous contact.
        refresh(null);
    }

    void pause() {
        resumed = false;
        invalidate();
    }

    void destroy() {
        destroyed = true;
        resumed = false;
        session = null;
        invalidate();
    }

    /**
     * Stale in-flight loads are ignored afterwards, the next refresh may start a new load, and a
     * waiting completion is dropped without being called.
     */
    private void invalidate() {
        generation++;
        request = null;
        after = null;
        contact = null;
    }

    void refresh(Result completion) {
        // Nothing happens while paused, destroyed or without a session, and the completion is
        // never called.
        if (destroyed || !resumed || session == null) return;
        if (completion != null && after == null) after = completion;
        // A load is already running. The completion kept above fires when that load lands.
        if (request != null) return;
        Object owner = new Object();
        Object active = session;
        long owned = generation;
        request = owner;
        // The contact is cleared while loading, so visible() returns false until the result
        // arrives.
        contact = null;
        observer.changed(null, null, true);
        dispatch.background(() -> {
            JSONObject value = null;
            NativeCustomerContact loaded = null;
            try {
                value = loader.load(active);
                loaded = NativeCustomerContact.from(value, config);
            } catch (Exception ignored) {
                value = null;
            }
            JSONObject status = value;
            NativeCustomerContact result = loaded;
            // Apply only if no newer session, generation or request replaced this one
            dispatch.ui(() -> {
                if (destroyed || !resumed || session != active
                        || generation != owned || request != owner) return;
                request = null;
                contact = result;
                // The completion is taken and cleared before any callback runs, so a refresh
                // started from the observer or the completion registers a fresh one.
                Result callback = after;
                after = null;
                observer.changed(status, result, false);
                if (callback != null) callback.accept(result);
            });
        });
    }
}
