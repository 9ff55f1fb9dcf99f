/*
 * Base class for a bound Android service that implements OmletApi; its binder hands the running
 * service instance back to in-process callers, and the static lookup always answers OmlibService
 * as the concrete class.
 */
package obverix.omlib.service;

import android.app.Service;
import android.content.Context;
import android.os.Binder;
import android.os.IBinder;

import obverix.omlib.api.OmletApi;

public abstract class BaseOmletApiService extends Service implements OmletApi {

    public static Class<? extends BaseOmletApiService> getApiServiceImplementation(Context context) {
        return OmlibService.class;
    }

    protected final IBinder mBinder = new BaseBinder();
    public class BaseBinder extends Binder {
        public BaseOmletApiService getService() {
            return BaseOmletApiService.this;
        }
    }

}
