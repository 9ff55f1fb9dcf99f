/*
 * Supplies fixed Omlet configuration values through ConfigHelper's provider interface, answering a
 * small set of keys and returning null for any other key.
 */
package obverix.omlet.integration;

import obverix.omlib.service.util.ConfigHelper;

public class Config implements ConfigHelper.ConfigProvider {

	@Override
	public String getString(String key) {
        if ("omlet.apikey".equals(key)) {
            return "29e703c88b4ed273"; // Fill in here
        } else if ("omlet.secret".equals(key)) {
        	return "5f49595f545d624b08a3a838580dcdef8e357e11bb0fed32453270b8ae84898f"; // Fill in here
        } else if ("omlet.server".equals(key)) {
        	return "prod";
        }
        return null;
	}

	@Override
	public Boolean getBoolean(String key) {
        if ("omlet.nopush".equals(key)) {
            return true;
        }
        // The boxed Boolean return lets null mean the key is unknown.
        return null;
	}

}
