package com.dorbefen.tslocationmanager;

/**
 * The library's string-hiding calls. The hidden strings are not part of this project:
 * both calls hand their argument back as it is, decoding nothing.
 */
public final class Application {
    private Application() {
    }

    /**
     * Both return the argument unchanged. The string given is the string used.
     */
    public static String b(String value) {
        return value;
    }

    public static String decode(String value) {
        return value;
    }
}
