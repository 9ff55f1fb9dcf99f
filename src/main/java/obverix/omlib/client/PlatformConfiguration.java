package obverix.omlib.client;

/**
 * Holds configuration options that are
 * system-specific and should be configured
 * by the invoking application.
 */
public class PlatformConfiguration {
    /**
     * The path to store longdan client data.
     */
    public String dataPath;
}
