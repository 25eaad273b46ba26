package com.dorronex.sdk.cn.taptap.artwork;

public final class R {
    private R() {}
}
