/*
 * Keeps one gift attempt per recipient, so repeated sends reuse the same key and the same body
 * until the attempt is resolved. begin creates an attempt on first use, unknown marks it, and
 * resolved removes it. session clears everything when the binding session changes.
 */
package com.dorronex.sdk.cn;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import org.json.JSONObject;

final class NativeCnGiftCommand {
  interface Keys { String next(); }

  /**
   * The body is frozen as a JSON copy at creation. body() returns a fresh copy on each call, so
   * callers cannot change the stored one.
   */
  static final class Attempt {
    private final JSONObject frozen;
    final String key;
    private boolean unknown;
    Attempt(JSONObject body, String key) throws Exception {
      frozen = new JSONObject(body.toString());
      this.key = key;
    }
    JSONObject body() {
      try { return new JSONObject(frozen.toString()); } catch (Exception ignored) { return new JSONObject(); }
    }
    boolean unknown() { return unknown; }
  }

  private final Map<String, Attempt> values = new HashMap<>();
  private final Keys keys;
  NativeCnGiftCommand(Keys keys) { this.keys = keys; }
  NativeCnGiftCommand() { this(() -> "native-gift:" + UUID.randomUUID()); }

  /**
   * A later call for the same recipient ignores the new body and returns the first attempt with
   * its original key. keys.next() is called only when an attempt is created.
   */
  Attempt begin(String recipient, JSONObject body) throws Exception {
    Attempt existing = values.get(recipient);
    if (existing != null) return existing;
    Attempt created = new Attempt(body, keys.next());
    values.put(recipient, created);
    return created;
  }

  Attempt get(String recipient) { return values.get(recipient); }
  boolean pending(String recipient) { return values.containsKey(recipient); }
  /**
   * The identity checks keep an Attempt from before a reset or resolution from marking or removing
   * a newer attempt for the same recipient.
   */
  void unknown(String recipient, Attempt attempt) { if (values.get(recipient) == attempt) attempt.unknown = true; }
  void resolved(String recipient, Attempt attempt) { if (values.get(recipient) == attempt) values.remove(recipient); }
  void resolved(String recipient) { values.remove(recipient); }
  /**
   * Everything is cleared only when NativeTapBindingSession.same says the two sessions differ.
   */
  void session(JSONObject previous, JSONObject current) { if (!NativeTapBindingSession.same(previous, current)) reset(); }
  void reset() { values.clear(); }
  int size() { return values.size(); }
}
