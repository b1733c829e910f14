package com.jalsator.runtime.security;

/**
 * Outcome of a keychain call, with the status code that Keychain Services gives for it (errSec...).
 */
public enum SecurityResult {
    SUCCESS(0),
    PARAM(-50),
    IO(-36),
    DUPLICATE_ITEM(-25299),
    ITEM_NOT_FOUND(-25300),
    INTERNAL_COMPONENT(-2070),
    MISSING_ENTITLEMENT(-34018);

    /**
     * The Keychain Services status value, which callers can compare with their errSec codes.
     */
    public final int code;

    SecurityResult(int code) {
        this.code = code;
    }

    /**
     * A code that no constant has is an internal component error.
     */
    public static SecurityResult fromCode(int code) {
        for (SecurityResult result : values()) {
            if (result.code == code) {
                return result;
            }
        }
        // An unknown code never gives null.
        return INTERNAL_COMPONENT;
    }
}
