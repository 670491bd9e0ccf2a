package com.pribebex.contracts;

public final class R {
    private R() {}
}
