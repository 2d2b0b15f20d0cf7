/*
 * Writes debug messages to the Android log only when Log.isLoggable allows DEBUG for the tag, so
 * suppliers and String.format run only in that case. Instances put their name in brackets before
 * each message, while the static overloads log under any tag given, with no prefix.
 */
package utw.android.logging;

import android.util.Log;

public final class Logger implements ILogger {
    private final String mTag;
    private final String mName;

    Logger(String tag, String name) {
        mTag = tag;
        mName = name;
    }

    @Override
    public String getTag() {
        return mTag;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public void d(MessageSupplier msg) {
        if (Log.isLoggable(mTag, Log.DEBUG)) {
            // For name "Player" and supplied text "start", the logged line is "[Player] start".
            String message = "[" + mName + "] " + msg.supply();
            Log.d(mTag, message);
        }
    }

    public static void d(String tag, String msg) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg);
        }
    }

    public static void d(String tag, String msgFormat, Object... args) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, String.format(msgFormat, args));
        }
    }

    public static void d(String tag, MessageSupplier msg) {
        if (Log.isLoggable(tag, Log.DEBUG)) {
            Log.d(tag, msg.supply());
        }
    }
}
