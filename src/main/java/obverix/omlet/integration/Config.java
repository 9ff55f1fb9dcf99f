package obverix.omlet.integration;

import obverix.omlib.service.util.ConfigHelper;

/**
 * Supplies fixed values to ConfigHelper. Any key not listed yields null.
 */
public class Config implements ConfigHelper.ConfigProvider {

	@Override
	public String getString(String key) {
        if ("omlet.apikey".equals(key)) {
            return "YOUR_OMLET_API_KEY"; // Fill in here
        } else if ("omlet.secret".equals(key)) {
        	return "YOUR_OMLET_SECRET"; // Fill in here
        } else if ("omlet.server".equals(key)) {
        	return "prod";
        }
        return null;
	}

	@Override
	public Boolean getBoolean(String key) {
        // Push is always reported as disabled. Every other boolean key yields null.
        if ("omlet.nopush".equals(key)) {
            return true;
        }
        return null;
	}

}
