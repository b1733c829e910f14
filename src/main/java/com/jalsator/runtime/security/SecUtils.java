package com.jalsator.runtime.security;

public class SecUtils {
    private SecUtils() {
    }

    /**
     * Two lowercase hex digits a byte, e.g. {0x0a, 0xff} gives "0aff".
     */
    public static String bytesToHexString(byte[] bytes) {
        // Two characters per byte.
        final StringBuilder builder = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The & 0xf masks drop the sign bits that >> copies in for negative bytes: (byte) 0xff
            // >> 4 is -1, masked to 15, giving 'f'.
            builder.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
        }
        return builder.toString();
    }
}
