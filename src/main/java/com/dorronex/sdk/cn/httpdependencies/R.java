package com.dorronex.sdk.cn.httpdependencies;

public final class R {

    private R() {

    }
}
