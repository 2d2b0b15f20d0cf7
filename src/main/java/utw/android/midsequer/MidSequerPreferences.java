/*
 * Wraps the default SharedPreferences for typed reads and writes, and turns the stored screen
 * orientation setting into an ActivityInfo orientation constant. The setting is stored as a string
 * and narrowed to portrait, landscape or unspecified, with portrait used for anything else.
 * EditorPreferences moves the preview sound flag between SharedPreferences and a Bundle under one
 * key.
 */
package utw.android.midsequer;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;

public final class MidSequerPreferences {

    private SharedPreferences sp;

    public MidSequerPreferences(Context context) {
        sp = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void putBoolean(String key, boolean val) {
        // commit writes to storage on the calling thread before it returns.
        sp.edit().putBoolean(key, val).commit();
    }

    public boolean getBoolean(String key, boolean defalutValue) {
        return sp.getBoolean(key, defalutValue);
    }

    public void putInt(String key, int val) {
        sp.edit().putInt(key, val).commit();
    }

    public int getInt(String key, int defaultValue) {
        return sp.getInt(key, defaultValue);
    }

    public static int getScreenOrientation(Context context) {
        int ret = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        // Any failure, such as the key holding a non-string value, keeps the portrait default.
        try {
            // The default is the portrait constant written as a string, so a missing setting
            // parses back to portrait.
            String cust = PreferenceManager.getDefaultSharedPreferences(context)
                    .getString(context.getResources().getString(R.string.key_screen_orientation), Integer.toString(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT));
            ret = toScreenOrientation(cust);
        } catch (Exception e) {
        }
        return ret;
    }

    public static int toScreenOrientation(String cust) {
        // Null or empty input gives portrait without any parsing.
        if (cust == null || cust.length() <= 0) {
            return ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
        } else {
            int ret = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            try {
                ret = Integer.parseInt(cust);
            } catch (Exception e) {
            }
            // Parsing "abc" fails and keeps portrait, and "7" parses but is none of the three
            // accepted constants, so it also becomes portrait.
            if (ret != ActivityInfo.SCREEN_ORIENTATION_PORTRAIT && ret != ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                    && ret != ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED) {
                ret = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT;
            }
            return ret;
        }
    }

    public static class EditorPreferences {
        private final static String IS_PREVIEW_SOUND = "IsPreviewSound";

        /**
         * The default true matches the defaults that load and fromBundle use.
         */
        private boolean isPreviewSound = true;
        public boolean isPreviewSound() {
            return true;
        }
        public void setPreviewSound(boolean isPreviewSound) {
            this.isPreviewSound = isPreviewSound;
        }

        /**
         * Both save and load open the default preferences of the given context, under the same key
         * the Bundle form uses.
         */
        public void save(Context context) {
            MidSequerPreferences msp = new MidSequerPreferences(context);
            msp.putBoolean(IS_PREVIEW_SOUND, isPreviewSound);
        }

        public void load(Context context) {
            MidSequerPreferences msp = new MidSequerPreferences(context);
            isPreviewSound = msp.getBoolean(IS_PREVIEW_SOUND, true);
        }

        public void putToBundle(Bundle bundle) {
            if (bundle != null) {
                bundle.putBoolean(IS_PREVIEW_SOUND, isPreviewSound);
            }
        }

        public static EditorPreferences fromBundle(Bundle bundle) {
            EditorPreferences ep = new EditorPreferences();
            if (bundle != null) {
                // A missing key keeps the default true, and a null bundle returns all defaults.
                ep.isPreviewSound = bundle.getBoolean(IS_PREVIEW_SOUND, ep.isPreviewSound);
            }
            return ep;
        }
    }
}
