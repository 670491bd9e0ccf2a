package com.pribebex.theme;

public final class R {
    private R() {}
}
