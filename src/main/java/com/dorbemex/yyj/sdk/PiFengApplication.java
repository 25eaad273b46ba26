/*
 * Initializes the DomesticSdk singleton with this Application when the app process starts, before
 * any activity is created.
 */
package com.dorbemex.yyj.sdk;

import android.app.Application;

import com.weldatra.platform.DomesticSdk;

/**
 * Unity 端 Application：启动时初始化 SDK。
 */
public class PiFengApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        DomesticSdk.get().initApp(this);
    }
}
