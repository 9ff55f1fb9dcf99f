// Stand-in for Google Play services' InstanceID (push token service, not available here): there is no push service, so getToken always fails with an IOException.
package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;

public class InstanceID {
    private static InstanceID sInstance;

    private InstanceID() {
    }

    public static synchronized InstanceID getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new InstanceID();
        }
        return sInstance;
    }

    public String getToken(String authorizedEntity, String scope, Bundle options) throws IOException {
        throw new IOException("push token service not available");
    }
}
