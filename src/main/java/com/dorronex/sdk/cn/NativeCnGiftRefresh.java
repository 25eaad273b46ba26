/*
 * Loads gift data for a session in background work and applies it through UI dispatch, dropping
 * any result that has gone stale. session, pause and destroy invalidate the current state, and
 * resume starts a load. refresh shares a single in-flight load and holds at most one waiting
 * callback. Each value handed out is a separate copy.
 */
package com.dorronex.sdk.cn;

import org.json.JSONObject;

final class NativeCnGiftRefresh {
  interface Loader { JSONObject load(JSONObject session) throws Exception; }
  interface Dispatch {
    void background(Runnable work);
    void ui(Runnable work);
  }
  interface Observer { void changed(JSONObject data, boolean loading); }
  interface Result { void accept(JSONObject data); }

  private final Loader loader;
  private final Dispatch dispatch;
  private final Observer observer;
  private JSONObject session;
  private JSONObject data;
  private Result after;
  /**
   * An identity token for the in-flight load, or null when idle.
   */
  private Object request;
  /**
   * Each invalidate increments it, so a result from an earlier generation is discarded.
   */
  private long generation;
  private boolean destroyed;
  private boolean resumed;

  NativeCnGiftRefresh(Loader loader, Dispatch dispatch, Observer observer) {
    this.loader = loader;
    this.dispatch = dispatch;
    this.observer = observer;
  }

  boolean available() { return data != null; }
  JSONObject data() { return copy(data); }

  /**
   * Drops the current data and any in-flight result, and tells the observer the data is cleared.
   * It does not start a new load.
   */
  void session(JSONObject value) {
    if (destroyed) return;
    invalidate();
    session = value;
    observer.changed(null, false);
  }

  void resume() {
    if (destroyed) return;
    resumed = true;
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

  private void invalidate() {
    // A new generation and a cleared request make any in-flight result be dropped when it lands;
    // a waiting callback gets null instead.
    Result pending = after;
    generation += 1;
    request = null;
    after = null;
    data = null;
    if (pending != null) pending.accept(null);
  }

  void refresh(Result callback) {
    // When paused, destroyed or without a session, the callback gets null immediately.
    if (destroyed || !resumed || session == null) {
      if (callback != null) callback.accept(null);
      return;
    }
    // Only the first waiting callback is kept. After refresh(a) and then refresh(b) during one
    // load, a gets the data and b is never called.
    if (callback != null && after == null) after = callback;
    // A load already in flight is shared instead of starting another.
    if (request != null) return;
    Object active = new Object();
    JSONObject scoped = session;
    long currentGeneration = generation;
    request = active;
    data = null;
    observer.changed(null, true);
    dispatch.background(() -> {
      JSONObject loaded = null;
      try {
        // If the loader throws, the result is null and is delivered like any other result.
        loaded = copy(loader.load(scoped));
      } catch (Exception ignored) {}
      final JSONObject value = loaded;
      dispatch.ui(() -> {
        // Example: a refresh runs in generation 3, then pause moves it to 4, so the landing result
        // is discarded. A session replaced by one that same() accepts still counts as current.
        if (destroyed || !resumed || (scoped != session && !NativeTapBindingSession.same(scoped, session))
            || generation != currentGeneration || request != active) return;
        request = null;
        data = value;
        Result pending = after;
        after = null;
        observer.changed(data(), false);
        // The observer and the callback each get their own copy.
        if (pending != null) pending.accept(data());
      });
    });
  }

  private static JSONObject copy(JSONObject value) {
    // Copies by serializing to a string and parsing it again. A parse failure gives null.
    try { return value == null ? null : new JSONObject(value.toString()); } catch (Exception ignored) { return null; }
  }
}
