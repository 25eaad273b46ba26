package com.taptap.sdk;

/** Stand-in for the TapTap login SDK's login error (not rebuilt). */
public class AccountGlobalError extends Exception {
    AccountGlobalError(String message) {
        super(message);
    }
}
