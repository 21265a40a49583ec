// Stand-in for the Play licence library (not served by a public registry): holds nothing, as no
// licence response is ever cached.
package com.google.android.vending.licensing;

public class AESObfuscator implements Obfuscator {
    /**
     * Ignores all three arguments.
     */
    public AESObfuscator(byte[] salt, String applicationId, String deviceId) {
    }
}
