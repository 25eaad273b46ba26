package com.weldatra.standin;

/** Test-only: money a player paid in, which the billing stand-in never grants by itself. */
public final class Billing {
    private Billing() {
    }

    public static void fund(String account, double platformCoins) {
        synchronized (PlatformServer.class) {
            for (PlatformServer.Account a : PlatformServer.accounts.values()) {
                if (a.account.equals(account)) a.platformBalance += platformCoins;
            }
        }
    }
}
