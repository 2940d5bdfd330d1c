// Stand-in for the ad network's helper: the ad network is not rebuilt, so no ad is ever loaded
// and the ad container stays empty.
package com.dorvavex.bstgwanja;

public final class AdHelper {
    private AdHelper() {
    }

    /** Would request an ad for the screen's ad container. */
    public static void loadAd() {
    }

    /** Would resume the ad views after the screen returns. */
    public static void resume() {
    }
}
