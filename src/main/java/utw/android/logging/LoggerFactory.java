/*
 * Creates Logger instances behind the ILogger interface, since Logger's constructor is
 * package-private.
 */
package utw.android.logging;

public final class LoggerFactory {
    private LoggerFactory() {
    }

    public static ILogger getLogger(String tag, String name) {
        return new Logger(tag, name);
    }
}
