/*
 * Completion callbacks: Callback carries no payload, while DataCallback carries a result of type
 * T.
 */
package com.weldatra.sdk.cp;

public interface Callback {
    void onSuccess();

    void onFailure(String message);

    interface DataCallback<T> {
        void onSuccess(T data);

        void onFailure(String message);
    }
}
