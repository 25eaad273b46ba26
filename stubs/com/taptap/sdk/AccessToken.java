package com.taptap.sdk;

/** Stand-in for the TapTap login SDK's access token (not rebuilt): the MAC token fields read. */
public class AccessToken {
    public String kid;
    public String mac_key;
    public String mac_algorithm;
}
