package com.telteno.pushsdk;

public final class R
{
    private R()
    {
    }
}
