/*
 * Gives static, stateless access to the stored player type, falling back to streaming whenever
 * nothing usable is stored.
 */
package com.selberia.radioBanten;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Reads the player settings kept in the private "com.selberia.radioBanten.PodcastPreferences"
 * preferences. The player type is stored by PlayerType name under "PLAYER_TYPE".
 */
public final class PodcastPreferences {

    /**
     * Package-visible; changing either name makes values saved under the old one unreadable here.
     */
    static final String PREFERENCES_NAME = "com.selberia.radioBanten.PodcastPreferences";
    static final String KEY_PLAYER_TYPE = "PLAYER_TYPE";

    private PodcastPreferences() {
    }

    /**
     * STREAM when nothing is stored or the stored name is not a PlayerType.
     */
    public static PlayerType getPlayerType(Context context) {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
        // A missing preferences object leads to the STREAM default rather than a crash.
        String name = preferences != null ? preferences.getString(KEY_PLAYER_TYPE, null) : null;
        if (name != null) {
            try {
                return PlayerType.valueOf(name);
            } catch (IllegalArgumentException ex) {
                // An unknown name falls back to the default below.
            }
        }
        return PlayerType.STREAM;
    }
}
