/*
 * A static switch that is shared by the whole process; the tests reset it after use.
 */
package unnamed;

public final class LogConfig {
    // When set, SpeechKitLog leaves the caller's class name out of messages.
    public static boolean omitClassName;
}
