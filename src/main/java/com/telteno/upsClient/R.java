package com.telteno.upsClient;

public final class R {
    private R() {}
}
