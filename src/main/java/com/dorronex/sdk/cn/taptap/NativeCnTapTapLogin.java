/*
 * Runs the China-market TapTap sign-in and account binding for one activity. A request becomes a
 * Flow, the official adapter authenticates the player, and its proof is exchanged with the account
 * server on the worker executor; results are then posted back to the main looper. A new login
 * stays pending until a compliance result arrives, and the host gate decides whether it succeeds.
 * Most state changes run as tasks posted to the main looper, and each change is reported to the
 * host listener as a lifecycle JSON event. Payment checks and submissions go ahead only while the
 * verified session and gate binding still match.
 */
package com.dorronex.sdk.cn.taptap;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.dorronex.sdk.bridge.UnifiedSdkBridge;
import com.dorronex.sdk.cn.NativeAccountHttpClient;
import com.dorronex.sdk.cn.NativeAccountLoginUi;
import com.dorronex.sdk.cn.NativeAccountProvider;
import com.dorronex.sdk.cn.NativeAccountResponses;
import com.dorronex.sdk.cn.NativeTapBindingResult;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONObject;

public final class NativeCnTapTapLogin implements NativeAccountLoginUi.SocialLogin, NativeAccountProvider.AccountFactorLifecycle, AutoCloseable {
  /**
   * A worker-thread step that may throw; Flow.execute turns its exceptions into failure codes.
   */
  private interface Work {
    void run() throws Exception;
  }
  /**
   * Gets each lifecycle event that publish builds, as a JSON string.
   */
  public interface HostListener {
    void onEvent(
        String json
    );
  }
  private final Activity owner;
  private final NativeAccountHttpClient.Config config;
  private final String clientId;
  private final Executor worker;
  private final NativeAccountHttpClient client;
  private final OfficialTapTapAdapter official;
  private final TapTapHostGate hostGate = new TapTapHostGate();
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * Verified account JSON with a nested "session" object (id, generation, player_account_id) and
   * an access token; null when signed out. It is volatile because public methods such as
   * locallyPermitted read it without posting to the main thread.
   */
  private volatile JSONObject currentSession;
  /**
   * The open id and adapter generation from the proof that produced currentSession. Compliance and
   * payment calls pass them back to the adapter, and compliance results carrying another
   * generation are ignored.
   */
  private String verifiedOpenId;
  private long verifiedGeneration;
  /**
   * Goes up by one each time publish builds an event.
   */
  private long lifecycleSequence;
  /**
   * Set only by onHostPause while a session exists, so a resume restarts compliance only after a
   * recorded pause.
   */
  private boolean hostPaused;
  private HostListener hostListener;
  /**
   * There is at most one flow in progress: start rejects with account_login_busy while this is
   * set, and Flow.finish clears it.
   */
  private Flow active;
  /**
   * The login flow whose server exchange succeeded and that now waits for a compliance result to
   * finish it.
   */
  private Flow complianceFlow;
  private ComplianceObserver observer;

  public NativeCnTapTapLogin(
      Activity owner,
      NativeAccountHttpClient.Config config,
      String clientId,
      String clientToken,
      Executor worker
  ) {
    // Construction fails unless the owner, config and worker are present and the config market is
    // exactly "cn".
    if (owner == null
        || config == null
        || !"cn".equals(config.market)
        || worker == null) {
      throw new IllegalArgumentException(
          "taptap_configuration_invalid"
      );
    }
    this.owner = owner;
    this.config = config;
    this.clientId = clientId;
    this.worker = worker;
    client = new NativeAccountHttpClient(config);
    official = new OfficialTapTapAdapter(
        owner,
        clientId,
        clientToken,
        new OfficialTapTapAdapter.Callback() {
      public void failure(
          long generation,
          String code
      ) {
        // Runs on the main looper. Failures from an older adapter generation are dropped. A
        // pending flow fails with the adapter's code. With no flow but a live session, the gate
        // records code 1200 as restricted, the state is published, and the player is signed out.
        main.post(() -> {
          if (!official.isCurrent(generation)) {
            return;
          }
          if (active != null) {
            active.finish(null, code);
          } else if (currentSession != null) {
            hostGate.event(
                hostGate.binding(),
                1200,
                false
            );
            publish();
            signOut();
          }
        });
      }

      public void proof(
          long generation,
          String authenticatedClientId,
          String openId,
          String kid,
          String key,
          String algorithm
      ) {
        Flow flow = active;
        // The exchanging flag is set once per flow, so only the first proof for a flow is
        // exchanged and later ones are dropped.
        if (!official.isCurrent(generation)
            || flow == null
            || !flow.exchanging.compareAndSet(false, true)) {
          return;
        }
        // The adapter authenticated a different client id than this instance was built with, so
        // the proof is refused.
        if (!clientId.equals(authenticatedClientId)) {
          flow.finish(null, "taptap_configuration_changed");
          return;
        }
        // The 120000 ms (two-minute) timeout starts at the proof. Only finish removes it, so a
        // login must also get its compliance result inside this window or the session is torn
        // down.
        main.postDelayed(
            flow.timeout,
            120000L
        );
        flow.execute(() -> {
          // The challenge has to come first, because the exchange body needs the challengeId and
          // bindingToken it stores.
          flow.prepareChallenge();
          JSONObject token = new JSONObject()
              .put("kid", kid)
              .put("mac_key", key)
              .put("mac_algorithm", algorithm);
          JSONObject response;
          try {
            JSONObject body = new JSONObject()
                .put(
                    "challenge_id",
                    flow.challengeId
                )
                .put("token", token);
            if (flow.bindingToken != null) {
              body.put(
                  "binding_token",
                  flow.bindingToken
              );
            }
            // With no access token this is a login exchange; with one, it binds TapTap to that
            // account.
            response = flow.request(
                flow.accessToken == null
                    ? "tap_exchange"
                    : "tap_bind",
                body
            );
          } finally {
            // The token object is the one held by body, so removing the key and kid strips them
            // from the request data even when the request throws.
            token.remove("mac_key");
            token.remove("kid");
          }
          JSONObject verified = flow.accessToken == null
              ? NativeAccountResponses.session(
                  response,
                  config
              )
              : response.getJSONObject("body")
                  .getJSONObject("data");
          if (flow.accessToken == null) {
            JSONObject taptap = response
                .getJSONObject("body")
                .getJSONObject("data")
                .getJSONObject("taptap");
            // If the new server session does not match the TapTap identity and open id, it is
            // logged out on the server before the exception makes execute report
            // taptap_authorization_failed.
            if (!TapTapSessionContract.matches(
                verified,
                taptap,
                openId
            )) {
              revoke(verified);
              throw new Exception();
            }
          } else if (!NativeTapBindingResult.valid(
              verified
          )) {
            throw new Exception();
          }
          // Back on the main looper the flow may have been cancelled or the activity may be
          // finishing, so a new login session is logged out rather than kept.
          main.post(() -> {
            if (!flow.alive()) {
              if (flow.accessToken == null) {
                revoke(verified);
              }
              flow.finish(
                  null,
                  "account_login_cancelled"
              );
              return;
            }
            if (flow.accessToken == null) {
              // The login path stores the session, starts the gate under a fresh random binding,
              // and leaves the flow active, so authorizationPending stays true until compliance
              // finishes it.
              currentSession = verified;
              verifiedOpenId = openId;
              verifiedGeneration = generation;
              Log.i(
                  "UnifiedTapLogin",
                  "server_exchange_verified"
              );
              hostGate.begin(
                  UUID.randomUUID().toString()
              );
              publish();
              complianceFlow = flow;
              official.startCompliance(
                  verifiedGeneration,
                  verifiedOpenId
              );
            } else {
              // A binding changes no local session; the verified binding data is the flow's
              // result.
              Log.i(
                  "UnifiedTapLogin",
                  "server_binding_verified"
              );
              flow.finish(verified, null);
            }
          });
        });
      }

      public void compliance(
          long generation,
          int code,
          int ageRange,
          boolean unrestricted
      ) {
        // Results for another generation, or arriving after sign-out, are ignored.
        if (generation != verifiedGeneration
            || currentSession == null) {
          return;
        }
        Log.i(
            "UnifiedTapCompliance",
            "code=" + code
        );
        // The observer always gets restricted as false; the gate decides whether access is
        // permitted.
        if (observer != null) {
          observer.observation(
              code,
              ageRange,
              false
          );
        }
        hostGate.event(
            hostGate.binding(),
            code,
            unrestricted
        );
        publish();
        // A pending login succeeds only if the gate now permits the binding. Outside a login,
        // every result except code 500 with unrestricted set signs out.
        if (complianceFlow != null) {
          Flow flow = complianceFlow;
          if (hostGate.permits(
              hostGate.binding()
          )) {
            flow.finish(currentSession, null);
          } else {
            flow.finish(
                null,
                "taptap_compliance_restricted"
            );
          }
        } else if (code != 500 || !unrestricted) {
          signOut();
        }
      }
    }
    );
  }

  @Override
  public String[] providers() {
    return new String[] { "taptap" };
  }

  public void setHostListener(
      HostListener listener
  ) {
    // Publishing right after the swap gives a new listener the current state at once.
    main.post(() -> {
      hostListener = listener;
      publish();
    });
  }

  public void onHostPause() {
    // A pause is recorded only with a session and no compliance in progress, and it marks the gate
    // as not in the foreground.
    main.post(() -> {
      if (currentSession != null
          && complianceFlow == null) {
        hostPaused = true;
        hostGate.foreground(false);
        publish();
      }
    });
  }

  public void onHostResume() {
    // A resume after a recorded pause brings the gate back to the foreground and runs a new
    // compliance check for the verified player.
    main.post(() -> {
      if (hostPaused
          && currentSession != null
          && complianceFlow == null) {
        hostPaused = false;
        hostGate.foreground(true);
        publish();
        official.startCompliance(
            verifiedGeneration,
            verifiedOpenId
        );
      }
    });
  }

  public String currentBinding() {
    return hostGate.binding();
  }

  public boolean locallyPermitted(
      String binding
  ) {
    // Permission needs both a live session and the gate's approval of that binding.
    return currentSession != null
        && hostGate.permits(binding);
  }

  /**
   * A null incoming session is declined. A non-TapTap session is accepted and drops the TapTap
   * state on the UI thread; unlike signOut, this sends no server logout. A TapTap session is
   * accepted only if its id and player_account_id equal the current ones, and it then replaces the
   * stored JSON and touches the gate.
   */
  @Override
  public boolean acceptsAccountSession(
      JSONObject account
  ) {
    JSONObject current = currentSession == null
        ? null
        : currentSession.optJSONObject("session");
    JSONObject incoming = account.optJSONObject(
        "session"
    );
    if (incoming == null) {
      return false;
    }
    if (!"taptap".equals(incoming.optString(
        "authentication_provider"
    ))) {
      owner.runOnUiThread(() -> {
        if (currentSession != null) {
          hostGate.clear();
          publish();
        }
        official.logout();
        currentSession = null;
        verifiedOpenId = null;
        hostPaused = false;
      });
      return true;
    }
    if (current == null
        || !current.optString("id").equals(
            incoming.optString("id")
        )
        || !current.optString(
            "player_account_id"
        ).equals(incoming.optString(
            "player_account_id"
        ))) {
      return false;
    }
    owner.runOnUiThread(() -> {
      currentSession = account;
      hostGate.touch();
      publish();
    });
    return true;
  }

  @Override
  public void onAccountLogout() {
    signOut();
  }

  /**
   * This runs only if the caller's session id and generation still match, then checks against
   * whatever binding is current.
   */
  public void checkPaymentForSession(
      String expectedId,
      long expectedGeneration,
      int rmb,
      UnifiedSdkBridge.Callback callback
  ) {
    main.post(() -> {
      if (!matchesSession(
          expectedId,
          expectedGeneration
      )) {
        callback.failure(
            "taptap_payment_session_changed"
        );
        return;
      }
      checkPayment(
          hostGate.binding(),
          rmb,
          callback
      );
    });
  }

  public void submitPaidForSession(
      String expectedId,
      long expectedGeneration,
      int rmb,
      UnifiedSdkBridge.Callback callback
  ) {
    main.post(() -> {
      if (!matchesSession(
          expectedId,
          expectedGeneration
      )) {
        callback.failure(
            "taptap_payment_session_changed"
        );
        return;
      }
      // The adapter gets the verified open id and generation, not values from the caller.
      official.submitVerifiedPayment(
          verifiedGeneration,
          verifiedOpenId,
          rmb,
          callback
      );
    });
  }

  /**
   * For example, id "a" with generation 3 matches only a stored session whose id is "a" and whose
   * generation is 3; a missing generation reads as 0.
   */
  private boolean matchesSession(
      String expectedId,
      long expectedGeneration
  ) {
    JSONObject session = currentSession == null
        ? null
        : currentSession.optJSONObject("session");
    return session != null
        && expectedId != null
        && expectedId.equals(
            session.optString("id")
        )
        && expectedGeneration == session.optLong(
            "generation"
        );
  }

  public void checkPayment(
      String expectedBinding,
      int rmb,
      UnifiedSdkBridge.Callback callback
  ) {
    main.post(() -> {
      // Zero or negative amounts are refused before the adapter is asked.
      if (rmb <= 0
          || !locallyPermitted(
              expectedBinding
          )) {
        callback.failure(
            "taptap_payment_restricted"
        );
        return;
      }
      official.checkPayment(
          verifiedGeneration,
          verifiedOpenId,
          rmb,
          new UnifiedSdkBridge.Callback() {
            public void success(
                JSONObject data
            ) {
              // Permission is checked again when the adapter answers, because the session or gate
              // may have changed while it worked.
              if (locallyPermitted(
                  expectedBinding
              )) {
                callback.success(data);
              } else {
                callback.failure(
                    "taptap_payment_restricted"
                );
              }
            }

            public void failure(
                String code
            ) {
              callback.failure(code);
            }
          }
      );
    });
  }

  /**
   * Nothing is sent without a listener. Any exception while building the event drops it silently.
   */
  private void publish() {
    HostListener listener = hostListener;
    if (listener == null) {
      return;
    }
    try {
      // The sequence is taken before sessionHash runs, so an event that fails later still uses up
      // a number. serverVerified is always false here.
      listener.onEvent(
          new JSONObject()
              .put(
                  "schema",
                  "cn-taptap-lifecycle-v1"
              )
              .put("provider", "taptap")
              .put(
                  "binding",
                  hostGate.binding()
              )
              .put(
                  "sequence",
                  lifecycleSequence++
              )
              .put(
                  "code",
                  hostGate.code()
              )
              .put(
                  "authorizationPending",
                  active != null
              )
              .put(
                  "sessionHash",
                  sessionHash()
              )
              .put(
                  "sessionGeneration",
                  currentSession == null
                      ? 0L
                      : currentSession
                          .getJSONObject(
                              "session"
                          )
                          .getLong("generation")
              )
              .put(
                  "localAllowed",
                  hostGate.permits(
                      hostGate.binding()
                  )
              )
              .put("serverVerified", false)
              .toString()
      );
    } catch (Exception ignored) {
    }
  }

  /**
   * Returns the lowercase hex SHA-256 of the session id: 32 bytes become 64 characters, and a byte
   * of -1 becomes "ff" through the 0xff mask. It returns "" when no session exists.
   */
  private String sessionHash() throws Exception {
    if (currentSession == null) {
      return "";
    }
    String id = currentSession
        .getJSONObject("session")
        .getString("id");
    byte[] digest = MessageDigest
        .getInstance("SHA-256")
        .digest(
            id.getBytes(
                StandardCharsets.UTF_8
            )
        );
    StringBuilder value = new StringBuilder();
    for (byte item : digest) {
      value.append(String.format(
          Locale.ROOT,
          "%02x",
          item & 0xff
      ));
    }
    return value.toString();
  }

  /**
   * Login is a flow with no access token, which gives intent "login" and the tap_exchange
   * operation.
   */
  @Override
  public void login(
      Activity caller,
      String provider,
      UnifiedSdkBridge.Callback callback
  ) {
    start(
        caller,
        provider,
        null,
        false,
        callback
    );
  }

  public void bind(
      Activity caller,
      String accessToken,
      UnifiedSdkBridge.Callback callback
  ) {
    start(
        caller,
        "taptap",
        accessToken,
        false,
        callback
    );
  }

  /**
   * With unusedAccount set, the challenge intent becomes "bind_unused" instead of "bind".
   */
  public void bind(
      Activity caller,
      String accessToken,
      boolean unusedAccount,
      UnifiedSdkBridge.Callback callback
  ) {
    start(
        caller,
        "taptap",
        accessToken,
        unusedAccount,
        callback
    );
  }

  /**
   * A refresh token is sent in the challenge body instead of the access token.
   */
  public void bind(
      Activity caller,
      String accessToken,
      String refreshToken,
      boolean unusedAccount,
      UnifiedSdkBridge.Callback callback
  ) {
    start(
        caller,
        "taptap",
        accessToken,
        refreshToken,
        unusedAccount,
        callback
    );
  }

  /**
   * Posts the six-argument start with no refresh token, which posts once more before doing the
   * work.
   */
  private void start(
      Activity caller,
      String provider,
      String accessToken,
      boolean unusedAccount,
      UnifiedSdkBridge.Callback callback
  ) {
    main.post(() ->
        start(
            caller,
            provider,
            accessToken,
            null,
            unusedAccount,
            callback
        ));
  }

  private void start(
      Activity caller,
      String provider,
      String accessToken,
      String refreshToken,
      boolean unusedAccount,
      UnifiedSdkBridge.Callback callback
  ) {
    main.post(() -> {
      if (active != null) {
        callback.failure("account_login_busy");
        return;
      }
      // The tokens must be "us1_a_" or "us1_r_" plus 43 URL-safe characters, 49 characters in all.
      // A refresh token without an access token is refused.
      if (caller != owner
          || !"taptap".equals(provider)
          || (accessToken != null
              && !accessToken.matches(
                  "us1_a_[A-Za-z0-9_-]{43}"
              ))
          || (refreshToken != null
              && !refreshToken.matches(
                  "us1_r_[A-Za-z0-9_-]{43}"
              ))
          || (refreshToken != null
              && accessToken == null)) {
        callback.failure(
            "taptap_configuration_invalid"
        );
        return;
      }
      // A new flow replaces any existing session: the gate is cleared, the session is logged out
      // on the server, and the adapter logs out.
      if (currentSession != null) {
        hostGate.clear();
        revoke(currentSession);
        currentSession = null;
        verifiedOpenId = null;
        official.logout();
      }
      active = new Flow(
          accessToken,
          refreshToken,
          unusedAccount,
          callback
      );
      publish();
      official.login(true);
    });
  }

  public void presentCompliance(
      ComplianceObserver value
  ) {
    main.post(() -> {
      observer = value;
      // With no verified session, the observer gets code 1200 and age range -1 right away, and the
      // adapter is not called.
      if (currentSession == null
          || verifiedOpenId == null) {
        if (value != null) {
          value.observation(
              1200,
              -1,
              false
          );
        }
        return;
      }
      official.startCompliance(
          verifiedGeneration,
          verifiedOpenId
      );
    });
  }

  @Override
  public void cancel() {
    main.post(() -> {
      Flow flow = active;
      if (flow != null) {
        flow.finish(null, "account_login_cancelled");
      }
    });
  }

  /**
   * The gate is cleared and published before the flow fails, so the host sees the lost binding
   * first. The server session is then logged out and the observer dropped.
   */
  public void signOut() {
    main.post(() -> {
      hostGate.clear();
      publish();
      Flow flow = active;
      if (flow != null) {
        flow.finish(null, "account_login_cancelled");
      }
      official.logout();
      if (currentSession != null) {
        revoke(currentSession);
      }
      currentSession = null;
      verifiedOpenId = null;
      observer = null;
    });
  }

  @Override
  public void close() {
    // Close detaches the adapter and drops the listener. The server session is not logged out.
    main.post(() -> {
      hostGate.clear();
      publish();
      Flow flow = active;
      if (flow != null) {
        flow.finish(null, "account_login_cancelled");
      }
      official.detach();
      currentSession = null;
      verifiedOpenId = null;
      observer = null;
      hostListener = null;
    });
  }

  /**
   * Best effort: the server logout runs on the worker, and both request failures and a rejected
   * task are ignored.
   */
  private void revoke(JSONObject session) {
    try {
      worker.execute(() -> {
        try {
          client.request(
              new JSONObject()
                  .put("operation", "logout")
                  .put(
                      "body",
                      new JSONObject()
                  )
                  .put(
                      "accessToken",
                      session.getString(
                          "access_token"
                      )
                  )
          );
        } catch (Exception ignored) {
        }
      });
    } catch (RuntimeException ignored) {
    }
  }

  /**
   * One login or bind attempt. It owns the challenge state and its callback, and it ends exactly
   * once through finish.
   */
  private final class Flow {
    final String accessToken;
    final String refreshToken;
    final boolean unusedAccount;
    final UnifiedSdkBridge.Callback callback;
    /**
     * done guards finish; exchanging guards the proof exchange.
     */
    final AtomicBoolean done = new AtomicBoolean();
    final AtomicBoolean exchanging =
        new AtomicBoolean();
    final Runnable timeout = () ->
        finish(
            null,
            "account_exchange_timed_out"
        );
    /**
     * Set by prepareChallenge on the worker; cancelChallenge reads them to cancel a challenge the
     * server issued.
     */
    String challengeId;
    String bindingToken;

    Flow(
        String accessToken,
        String refreshToken,
        boolean unusedAccount,
        UnifiedSdkBridge.Callback callback
    ) {
      this.accessToken = accessToken;
      this.refreshToken = refreshToken;
      this.unusedAccount = unusedAccount;
      this.callback = callback;
    }

    /**
     * A flow is dead once finished, or when the owner activity is finishing or destroyed.
     */
    boolean alive() {
      return !done.get()
          && !owner.isFinishing()
          && !owner.isDestroyed();
    }

    JSONObject request(
        String operation,
        JSONObject body
    ) throws Exception {
      JSONObject packet = new JSONObject()
          .put("operation", operation)
          .put("body", body);
      // The access token is left out when a refresh token or binding token authorizes the call instead.
      if (accessToken != null
          && (!"tap_challenge".equals(
                  operation
              )
              || refreshToken == null)
          && (!("tap_bind".equals(
                  operation
              )
              || "tap_cancel".equals(
                  operation
              ))
              || bindingToken == null)) {
        // Login flows never send the access token. A bind with a refresh token leaves it out of
        // tap_challenge, and a bind holding a binding token leaves it out of tap_bind and
        // tap_cancel.
        packet.put(
            "accessToken",
            accessToken
        );
      }
      return client.request(packet);
    }

    /**
     * Asks for a challenge and checks it before keeping it. The id must be 36 hex or hyphen
     * characters, the client id and scope must match, and gameplay_authorized must be exactly
     * false. For login no binding token may come back; for binding one must match "tb1_", one to
     * ten digits without a leading zero, "_" and 43 URL-safe characters.
     */
    void prepareChallenge() throws Exception {
      JSONObject body = new JSONObject()
          .put(
              "intent",
              accessToken == null
                  ? "login"
                  : unusedAccount
                      ? "bind_unused"
                      : "bind"
          )
          .put(
              "distribution_id",
              config.distributionId
          )
          .put(
              "client_version",
              config.clientVersion
          );
      if (refreshToken != null) {
        body.put(
            "refresh_token",
            refreshToken
        );
      }
      JSONObject value = request(
          "tap_challenge",
          body
      )
          .getJSONObject("body")
          .getJSONObject("data");
      String id = value.getString(
          "challenge_id"
      );
      String token = value.optString(
          "binding_token",
          null
      );
      if (!id.matches(
              "[a-f0-9-]{36}"
          )
          || !clientId.equals(
              value.optString("client_id")
          )
          || !"account:taptap-challenge"
              .equals(
                  value.optString("scope")
              )
          || !Boolean.FALSE.equals(
              value.opt(
                  "gameplay_authorized"
              )
          )
          || (accessToken == null
              ? token != null
              : token == null
                  || !token.matches(
                      "tb1_[1-9][0-9]{0,9}_"
                          + "[A-Za-z0-9_-]{43}"
                  ))) {
        throw new Exception();
      }
      challengeId = id;
      bindingToken = token;
    }

    /**
     * The work is skipped if the flow is dead by the time the worker starts it. An HTTP client
     * failure keeps its own code, any other exception becomes taptap_authorization_failed, and a
     * rejected task becomes account_request_busy, each finished on the main looper.
     */
    void execute(Work work) {
      try {
        worker.execute(() -> {
          try {
            if (alive()) {
              work.run();
            }
          } catch (
              NativeAccountHttpClient.Failure e
          ) {
            main.post(() ->
                finish(null, e.code));
          } catch (Exception e) {
            main.post(() ->
                finish(
                    null,
                    "taptap_authorization_failed"
                ));
          }
        });
      } catch (RejectedExecutionException e) {
        main.post(() ->
            finish(
                null,
                "account_request_busy"
            ));
      }
    }

    void finish(
        JSONObject result,
        String code
    ) {
      // Only the first finish has any effect; later calls, such as a timeout after success, return
      // here.
      if (!done.compareAndSet(false, true)) {
        return;
      }
      main.removeCallbacks(timeout);
      if (active == this) {
        active = null;
      }
      publish();
      // A login that fails while waiting for compliance loses its freshly verified session, which
      // is also logged out on the server.
      if (complianceFlow == this) {
        complianceFlow = null;
        if (result == null
            && currentSession != null) {
          hostGate.clear();
          publish();
          revoke(currentSession);
          currentSession = null;
          verifiedOpenId = null;
        }
      }
      // On failure the adapter is cancelled, any server challenge is cancelled, and a null code is
      // reported as account_login_cancelled.
      if (result == null) {
        official.cancel();
        cancelChallenge();
        callback.failure(code == null
            ? "account_login_cancelled"
            : code);
      } else {
        callback.success(result);
      }
    }

    /**
     * Does nothing if no challenge was issued. Otherwise it sends tap_cancel on the worker and
     * ignores any failure.
     */
    void cancelChallenge() {
      if (challengeId == null) {
        return;
      }
      try {
        worker.execute(() -> {
          try {
            JSONObject body = new JSONObject()
                .put(
                    "challenge_id",
                    challengeId
                );
            if (bindingToken != null) {
              body.put(
                  "binding_token",
                  bindingToken
              );
            }
            request("tap_cancel", body);
          } catch (Exception ignored) {
          }
        });
      } catch (RuntimeException ignored) {
      }
    }
  }

  /**
   * Every call from this class passes restricted as false; code 1200 with age range -1 means there
   * is no verified session.
   */
  public interface ComplianceObserver {
    void observation(
        int code,
        int ageRange,
        boolean restricted
    );
  }
}
