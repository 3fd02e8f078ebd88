package app.util;

// Reads platform facts: processor count and system properties.
public final class PlatformParser {
    private PlatformParser() {
    }

    public static int defaultIntValue() {
        return Runtime.getRuntime().availableProcessors();
    }

    /** The system property's value; null when unset or when reading it is refused. */
    public static String normalize(String name) {
        try {
            return System.getProperty(name);
        } catch (SecurityException e) {
            return null;
        }
    }
}
