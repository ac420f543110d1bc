package com.telteno.ms.telteno_pc;

public final class BuildConfig {
}
