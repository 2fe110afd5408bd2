package com.jalvetro.dexguard.nativeloader;

public final class R {
    private R() {}
}
