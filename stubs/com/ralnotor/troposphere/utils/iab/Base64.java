// Plain stand-in for the in-app billing sample helper that GooglePlayStore is written against (the
// billing service is not rebuilt): Base64 text of bytes, by java.util.Base64.
package com.ralnotor.troposphere.utils.iab;

public class Base64 {
    public static String encode(byte[] data) {
        return java.util.Base64.getEncoder().encodeToString(data);
    }
}
