/*
 * Stand-in for the Splunk MINT crash-reporting SDK, which no registry serves. It is not the real
 * service: it records nothing and sends nothing, and only lets HomeActivity start its session.
 */
package com.splunk.mint;

import android.app.Application;

public class Mint {

    public static void initAndStartSession(Application application, String apiKey) {
    }
}
