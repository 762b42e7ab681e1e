package com.brinorio;

import java.util.Base64;

public class Encoding {
    /**
     * Standard padded base64 on one line, as an HTTP Basic Authorization header needs.
     */
    public static String base64Encode(byte[] data) {
        // The basic encoder adds no line breaks, unlike the MIME one.
        return Base64.getEncoder().encodeToString(data);
    }
}
