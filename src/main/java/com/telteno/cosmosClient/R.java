package com.telteno.cosmosClient;

public final class R {

    private R() {
        // Do not allow instantiation of the class.
    }
}
