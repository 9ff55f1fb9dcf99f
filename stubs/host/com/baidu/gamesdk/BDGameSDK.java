// Stand-in for the Baidu game SDK (a sign-in service: plain stand-in), shipped by a Baidu-flavor game.
// login signs the player in to a Baidu (DuoKu) account and keeps the account's id and access token in
// the app's shared DuoKu preferences, where the SDK's other parts (and BaiduGameBBSUtil) read the id.
package com.baidu.gamesdk;

import android.app.ActivityThread;
import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public final class BDGameSDK {
    private static final String PREFERENCES = "com_dk_shared_preferences";
    private static final SecureRandom RANDOM = new SecureRandom();

    private BDGameSDK() {}

    /** Signs a player in (an account made on first sign-in, then kept) with a fresh access token. */
    public static void login(IResponse<Void> response) {
        SharedPreferences prefs = prefs();
        String uid = prefs.getString("dkuserid", String.valueOf(100000000L + RANDOM.nextInt(900000000)));
        byte[] token = new byte[16];
        RANDOM.nextBytes(token);
        StringBuilder hex = new StringBuilder();
        for (byte b : token) {
            hex.append(String.format("%02x", b));
        }
        prefs.edit().putString("dkuserid", uid).putString("dkaccesstoken", hex.toString()).commit();
        response.onResponse(ResultCode.LOGIN_SUCCESS, "login success", null);
    }

    /** The signed-in account's id, or null before login. */
    public static String getLoginUid() {
        return prefs().getString("dkuserid", null);
    }

    /** The signed-in account's access token, or null before login. */
    public static String getLoginAccessToken() {
        return prefs().getString("dkaccesstoken", null);
    }

    @SuppressWarnings("deprecation")
    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences(PREFERENCES,
                Context.MODE_WORLD_READABLE | Context.MODE_WORLD_WRITEABLE);
    }
}
