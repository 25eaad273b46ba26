/*
 * Builder setters chain, and build copies the three settings into final fields without checking
 * any of them.
 */
package com.tapsdk.antiaddiction;

/** Stand-in for the TapTap anti-addiction SDK's configuration (not rebuilt). */
public class Config {
    public final String clientId;
    public final boolean showSwitchAccount;
    public final boolean useAgeRange;

    Config(Builder builder) {
        clientId = builder.clientId;
        showSwitchAccount = builder.showSwitchAccount;
        useAgeRange = builder.useAgeRange;
    }

    public static class Builder {
        private String clientId;
        private boolean showSwitchAccount;
        private boolean useAgeRange;

        public Builder withClientId(String clientId) {
            this.clientId = clientId;
            return this;
        }

        public Builder showSwitchAccount(boolean show) {
            showSwitchAccount = show;
            return this;
        }

        public Builder useAgeRange(boolean use) {
            useAgeRange = use;
            return this;
        }

        public Config build() {
            return new Config(this);
        }
    }
}
