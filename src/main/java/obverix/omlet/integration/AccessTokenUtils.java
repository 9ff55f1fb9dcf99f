/*
 * Gets single sign-on details from the Baidu game SDK, which is reached only through reflection,
 * so this code loads and runs whether or not that SDK is on the classpath. getSsoType reports a
 * fixed type string, getSsoToken reads the current login token, and renewToken starts a Baidu
 * login and runs a callback once it succeeds. Every caught reflective failure is logged under TAG
 * and then dropped, so callers get a null token or no callback rather than an exception.
 */
package obverix.omlet.integration;

import android.content.Context;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import obverix.util.OMLog;

public class AccessTokenUtils {
    static final String TAG = "AccessTokenUtils";
    public static final String SSO_BDGAME_TYPE = "bdgamesdk";

    /**
     * Ignores the context; every call returns the same constant.
     */
    public static String getSsoType(Context c){
        return SSO_BDGAME_TYPE;
    }

    /**
     * Returns null when the Baidu SDK is missing or the lookup fails, so callers must handle a
     * missing token.
     */
    public static String getSsoToken(Context c){
        return fetchBaiduToken();
    }

    public static void removeToken(Context c){
    }
    /**
     * successCallback runs only on a LOGIN_SUCCESS response; on cancel, failure, an unknown code
     * or a setup error it is never run, and a null callback is allowed.
     */
    public static void renewToken(final Runnable successCallback){
        try {
            // The Baidu SDK is resolved at runtime, so its IResponse callback is implemented via a proxy
            Class<?> iResponse = Class.forName("com.baidu.gamesdk.IResponse");
            Object instance = Proxy.newProxyInstance(iResponse.getClassLoader(),
                    new Class[] { iResponse }, new InvocationHandler() {
                        @Override
                        public Object invoke(Object proxy, Method method, Object[] args)
                                throws Throwable {
                            // Only onResponse is handled; any other interface method called on the
                            // proxy gets -1.
                            if (method.getName().equals("onResponse")) {
                                int resultCode = (Integer) args[0];
                                String hint = "";
                                // The result constants are looked up again on every response;
                                // Field.get ignores its argument for static fields, so passing the
                                // class is enough.
                                Class<?> ResultCode = Class.forName("com.baidu.gamesdk.ResultCode");
                                /** * 登录成功 */
                                int LOGIN_SUCCESS = (Integer) ResultCode.getField("LOGIN_SUCCESS").
                                        get(ResultCode);
                                /** * 登录取消,用户放弃登录 */
                                int LOGIN_CANCEL = (Integer) ResultCode.getField("LOGIN_CANCEL").
                                        get(ResultCode);
                                /** * 登录失败 */
                                int LOGIN_FAIL = (Integer) ResultCode.getField("LOGIN_FAIL").
                                        get(ResultCode);
                                if (resultCode == LOGIN_SUCCESS) {
                                    hint = "Login succeeded";
                                    if (successCallback != null) {
                                        successCallback.run();
                                    }
                                } else if (resultCode == LOGIN_CANCEL) {
                                    hint = "Login canceled";
                                } else if (resultCode == LOGIN_FAIL) {
                                    hint = "Login failed";
                                } else {
                                    hint = "something wrong";
                                }
                                return 1;
                            }
                            return -1;
                        }
                    });
            Class<?> bdGameSdkClass = Class.forName("com.baidu.gamesdk.BDGameSDK");
            Method login = bdGameSdkClass.getMethod("login", Class.forName("com.baidu.gamesdk.IResponse"));
            // login is static, so it is invoked with a null target, and the outcome comes back
            // later through the proxy's onResponse.
            login.invoke(null, instance);


        } catch (ClassNotFoundException e) {
            OMLog.e(TAG, "Baidu SDK not available", e);
        } catch (NoSuchMethodException e) {
            OMLog.e(TAG, "Baidu SDK not compatible", e);
        } catch (IllegalAccessException e) {
            OMLog.e(TAG, "Baidu SDK not valid", e);
        } catch (InvocationTargetException e) {
            OMLog.e(TAG, "Baidu SDK fail", e);
        } catch (ClassCastException e) {
            OMLog.e(TAG, "Baidu SDK invalid result", e);
        }
    }

    private static String fetchBaiduToken(){
        try {
            Class<?> bdGameSdkClass = Class.forName("com.baidu.gamesdk.BDGameSDK");
            Method getLoginAccessToken = bdGameSdkClass.getMethod("getLoginAccessToken");
            // Static method, so it is invoked with a null target; a null result passes through the
            // cast as null, and a non-String result ends in the ClassCastException handler.
            Object tokenRes = getLoginAccessToken.invoke(null);
            return (String) tokenRes;
        } catch (ClassNotFoundException e) {
            OMLog.e(TAG, "Baidu SDK not available", e);
        } catch (NoSuchMethodException e) {
            OMLog.e(TAG, "Baidu SDK not compatible", e);
        } catch (IllegalAccessException e) {
            OMLog.e(TAG, "Baidu SDK not valid", e);
        } catch (InvocationTargetException e) {
            OMLog.e(TAG, "Baidu SDK fail", e);
        } catch (ClassCastException e) {
            OMLog.e(TAG, "Baidu SDK invalid result", e);
        }
        return null;
    }
}
