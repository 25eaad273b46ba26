package com.tapsdk.antiaddictionui;

import java.util.Map;

/** Stand-in for the TapTap anti-addiction UI SDK's result callback (not rebuilt). */
public interface AntiAddictionUICallback {
    void onCallback(int code, Map<String, Object> data);
}
