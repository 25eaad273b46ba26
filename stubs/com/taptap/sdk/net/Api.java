package com.taptap.sdk.net;

/** Stand-in for the TapTap login SDK's API callback type (not rebuilt). */
public final class Api {
    private Api() {
    }

    public interface ApiCallback<T> {
        void onSuccess(T value);

        void onError(Throwable error);
    }
}
