// Stand-in for the Play licence library (not served by a public registry).
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {
    /**
     * Ignores both arguments.
     */
    public ServerManagedPolicy(Context context, Obfuscator obfuscator) {
    }
}
