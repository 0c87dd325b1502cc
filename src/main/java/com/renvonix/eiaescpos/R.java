package com.renvonix.eiaescpos;

public final class R {

    private R() {
    }
}
