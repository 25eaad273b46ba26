/*
 * Lets bridge code treat any UnifiedSdkBridge.Callback the same way, whether or not it is a
 * NativePresentationScope. A plain callback counts as always active, always wins the completion
 * claim and ignores cancellation hooks, while a scope answers for itself. forward keeps a scope's
 * state while sending results to another callback.
 */
package com.dorronex.sdk.bridge;

import org.json.JSONObject;

/**
 * Callback that carries an activity state, a one-time completion claim and
 * cancellation hooks.
 */
public interface NativePresentationScope extends UnifiedSdkBridge.Callback {
    boolean isActive();
    boolean claimCompletion();
    void onCancel(Runnable cancellation);

    /**
     * True for any callback that is not a scope.
     */
    static boolean active(UnifiedSdkBridge.Callback callback) {
        return !(callback instanceof NativePresentationScope) || ((NativePresentationScope) callback).isActive();
    }

    /**
     * Non-scope callbacks always grant the claim; a scope decides through its own claimCompletion.
     */
    static boolean claim(UnifiedSdkBridge.Callback callback) {
        return !(callback instanceof NativePresentationScope) || ((NativePresentationScope) callback).claimCompletion();
    }

    static void cancellation(
        UnifiedSdkBridge.Callback callback,
        Runnable cancellation
    ) {
        // Hooks given to plain callbacks are dropped without running.
        if (callback instanceof NativePresentationScope) ((NativePresentationScope) callback).onCancel(cancellation);
    }

    static UnifiedSdkBridge.Callback forward(
        UnifiedSdkBridge.Callback callback,
        UnifiedSdkBridge.Callback delegate
    ) {
        // With no scope to carry over, the delegate itself is returned.
        if (!(callback instanceof NativePresentationScope)) return delegate;
        NativePresentationScope scope = (NativePresentationScope) callback;
        // State calls go to the original scope and results go to the delegate, so a claim made
        // through either object uses the same scope.
        return new NativePresentationScope() {
            @Override
            public boolean isActive() {
                return scope.isActive();
            }

            @Override
            public boolean claimCompletion() {
                return scope.claimCompletion();
            }

            @Override
            public void onCancel(Runnable item) {
                scope.onCancel(item);
            }

            @Override
            public void success(JSONObject result) {
                delegate.success(result);
            }

            @Override
            public void failure(String message) {
                delegate.failure(message);
            }
        };
    }
}
