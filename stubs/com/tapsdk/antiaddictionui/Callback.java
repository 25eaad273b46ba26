package com.tapsdk.antiaddictionui;

/** Stand-in for the TapTap anti-addiction UI SDK's callback (not rebuilt). */
public interface Callback<T> {
    void onSuccess(T value);

    void onError(Throwable error);
}
