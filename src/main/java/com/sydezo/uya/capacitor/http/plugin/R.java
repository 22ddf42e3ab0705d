package com.sydezo.uya.capacitor.http.plugin;

public final class R {
    private R() { }
}
