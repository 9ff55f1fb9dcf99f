/*
 * Creates the configuration class by name through reflection on the first call, keeps that
 * instance in a static field and returns it to every later caller.
 */
package obverix.omlib.service.util;

import android.content.Context;

/**
 * Gives access to the integrator's configuration, obverix.omlet.integration.Config.
 */
public class ConfigHelper {
    private static final String PROVIDER_CLASS = "obverix.omlet.integration.Config";
    /**
     * Set once, under the class lock in getProvider, and never reset afterwards.
     */
    private static ConfigProvider sProvider;

    public interface ConfigProvider {
        String getString(String key);
        Boolean getBoolean(String key);
    }

    /**
     * Returns the shared provider, created on first use.
     */
    public static synchronized ConfigProvider getProvider(Context context) {
        if (sProvider == null) {
            try {
                sProvider = (ConfigProvider) Class.forName(PROVIDER_CLASS).newInstance();
            } catch (ReflectiveOperationException e) {
                // A missing class or a failed construction becomes an unchecked exception. The
                // field stays null, so the next call tries again.
                throw new IllegalStateException("No configuration class " + PROVIDER_CLASS, e);
            }
        }
        return sProvider;
    }
}
