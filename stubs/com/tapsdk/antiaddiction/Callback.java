package com.tapsdk.antiaddiction;

/** Stand-in for the TapTap anti-addiction SDK's callback (not rebuilt). */
public interface Callback<T> {
    void onSuccess(T value);

    void onError(Throwable error);
}
