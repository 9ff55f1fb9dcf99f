/*
 * Looks up and checks a forum user name for the user id stored by another component in its own
 * preferences, caching the result in a private preferences file. getName compares that global id
 * with the cached one and clears the cached name, pending name and uploaded flag when they differ.
 * It then returns the cached name or asks the server. isValidName asks the server whether a chosen
 * name is acceptable. Both build GET requests through callApi on one lazily created HTTP client,
 * and the cached values feed getReportMetaMap and canUpdateUserName.
 */
package obverix.omlet.overlaybar.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;

import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import obverix.util.ResUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class BaiduGameBBSUtil {
	
	/**
	 * Name of the private preferences file that holds the keys below.
	 */
	private static final String PREF_BBS_UTIL = "BBS_UTIL";
	private static final String PREF_BBS_UTIL_NAME = "BBS_UTIL_NAME";
	private static final String PREF_BBS_UTIL_DUOKU_ID = "BBS_UTIL_DUOKU_ID";
	private static final String PREF_BBS_UTIL_PENDING_NAME = "BBS_UTIL_PENDING_NAME";
	private static final String PREF_BBS_UTIL_HAS_UPLOADED_VIDEO = "BBS_UTIL_HAS_UPLOADED_VIDEO";
	
	private static final Uri BBS_QUERY_API_URI = Uri.parse("http://bbs.g.baidu.com/api/video/index.php");
	
	/**
	 * Sent as the "type" query parameter to pick the server operation.
	 */
	private static final String TYPE_GET_NAME = "1";
	private static final String TYPE_IS_VALID_NAME = "2";
	
	private static final int CONNECTION_TIMEOUT_MS = 30 * 1000;
	
	/**
	 * Volatile so the double-checked creation in getOkHttpClient publishes a fully configured
	 * client to other threads.
	 */
	private static volatile OkHttpClient sOkHttpClient;
	
	/**
	 * Reads "status" and "message" from the server JSON. A null object or a missing key throws
	 * JSONException.
	 */
	public static class BaseBBSResponse {
		public int status;
		public String message;
		
		BaseBBSResponse() {}
		
		BaseBBSResponse(JSONObject json) throws JSONException {
			if (json == null) throw new JSONException("Failed to get response");
			status = json.getInt("status");
			message = json.getString("message");
		}
	}
	
	/**
	 * Server status codes are compared to Status ordinals: ACCESS_ERROR 0, NAME_EXISTED 1, OK 2,
	 * NAME_INVALID 3.
	 */
	public static class IsValidNameResponse extends BaseBBSResponse {
		public enum Status {
			ACCESS_ERROR,
			NAME_EXISTED,
			OK,
			NAME_INVALID;
		}
		
		IsValidNameResponse() {
			super();
		}
		
		IsValidNameResponse(JSONObject json) throws JSONException {
			super(json);
		}
	}
	
	public static class GetNameResponse extends BaseBBSResponse {
		/**
		 * Ordinals are ACCESS_ERROR 0, ID_REGISTERED 1 and ID_UNREGISTERED 2, so a server status
		 * of 1 means a name is registered.
		 */
		public enum Status {
			ACCESS_ERROR,
			ID_REGISTERED,
			ID_UNREGISTERED;
		}
		
		public String name;
		
		GetNameResponse() {
			super();
		}
		
		GetNameResponse(JSONObject json) throws JSONException {
			super(json);
			// "username" is read only for status 1; for any other status name stays null.
			if (status == Status.ID_REGISTERED.ordinal()) {
				name = json.getString("username");
			}
		}
		
		public boolean hasRegisteredName() {
			// Both conditions are needed: a status of 1 with an empty username still counts as
			// unregistered.
			return status == Status.ID_REGISTERED.ordinal() && !TextUtils.isEmpty(name);
		}
	}
	
	public static GetNameResponse getName(Context context) throws IOException, JSONException {
		final String globalSharedDuokuUid = getGlobalSharedDuokuUid(context);
		// When the global id has changed, every cached value belongs to the previous id. Clearing
		// them here ensures the cached name check below cannot return the old user's name. Two
		// null ids count as equal.
		if (!TextUtils.equals(globalSharedDuokuUid, getSharedDuokuUid(context))) {
			// Set DuoKu ID and reset name
			setSharedBBSName(context, "");
			setSharedDuokuUid(context, globalSharedDuokuUid);
			setSharedPendingBBSName(context, "");
			setSharedHasUploadedVideo(context, false);
		}
		
		final String sharedName = getSharedBBSName(context);
		// A cached name short-circuits the request, returning a synthetic status 1 response with
		// no message.
		if (!TextUtils.isEmpty(sharedName)) {
			GetNameResponse response = new GetNameResponse();
			response.status = GetNameResponse.Status.ID_REGISTERED.ordinal();
			response.name = sharedName;
			return response;
		}
		
		Map<String, String> queryParameter = new HashMap<String, String>();
		queryParameter.put("duokuid", globalSharedDuokuUid);
		
		// This is a blocking network call, so getName must not run on the UI thread. Network
		// errors surface as IOException and bad JSON as JSONException.
		final JSONObject json = callApi(TYPE_GET_NAME, queryParameter);
		final GetNameResponse response = new GetNameResponse(json);
		if (response.hasRegisteredName()) {
			// Once a name is registered the pending name is cleared, so getReportMetaMap reports
			// the registered one.
			setSharedBBSName(context, response.name);
			setSharedPendingBBSName(context, "");
		}
		
		return response;
	}
	
	public static IsValidNameResponse isValidName(Context context, String name) throws IOException, JSONException {
		// Empty or null names are rejected locally with NAME_INVALID (3) and a localized message,
		// without a request.
		if(TextUtils.isEmpty(name)) {
			IsValidNameResponse response = new IsValidNameResponse();
			response.status = IsValidNameResponse.Status.NAME_INVALID.ordinal();
			response.message = context.getString(ResUtil.getString(context, "omp_upload_video_name_error_empty"));
            return response;
		}
		
		Map<String, String> queryParameter = new HashMap<String, String>();
		queryParameter.put("username", name);
		
		final JSONObject json = callApi(TYPE_IS_VALID_NAME, queryParameter);
		final IsValidNameResponse response = new IsValidNameResponse(json);
		
		return response;
	}
	
	public static HashMap<String, String> getReportMetaMap(Context context) {
		final HashMap<String, String> metaDataMap = new HashMap<String, String>();
		// The cached id, not the global one, is reported, so it reflects the last getName call and
		// may be null.
		metaDataMap.put("duokuid", getSharedDuokuUid(context));
		// The registered name takes priority; otherwise the pending name is used, which defaults
		// to "" when unset.
		if(!TextUtils.isEmpty(getSharedBBSName(context))) {
			metaDataMap.put("username", getSharedBBSName(context));
		} else {
			metaDataMap.put("username", getSharedPendingBBSName(context));
		}
		return metaDataMap;
	}
	
	public static boolean canUpdateUserName(Context context) {
		// True only when no name is registered and no video has been uploaded for the current id.
		return TextUtils.isEmpty(getSharedBBSName(context)) && !getSharedHasUploadedVideo(context); 
	}
	
	// Shared preference related functions
	public static String getGlobalSharedDuokuUid(Context context) {
		// Reads from a preferences file shared under a fixed name and key; returns null when no id
		// has been stored.
		SharedPreferences share = context.getSharedPreferences("com_dk_shared_preferences", Context.MODE_PRIVATE);
        return share.getString("dkuserid", null);
    }
	
	public static String getSharedBBSName(Context context) {
		SharedPreferences share = context.getSharedPreferences(PREF_BBS_UTIL, Context.MODE_PRIVATE);
        return share.getString(PREF_BBS_UTIL_NAME, null);
	}
	
	public static String getSharedPendingBBSName(Context context) {
		SharedPreferences share = context.getSharedPreferences(PREF_BBS_UTIL, Context.MODE_PRIVATE);
        return share.getString(PREF_BBS_UTIL_PENDING_NAME, "");
	}
	public static void setSharedPendingBBSName(Context context, String pendingName) {
			SharedPreferences share = context.getSharedPreferences(PREF_BBS_UTIL, Context.MODE_PRIVATE);
	        share.edit().putString(PREF_BBS_UTIL_PENDING_NAME, pendingName).apply();
	}
	public static void setSharedHasUploadedVideo(Context context,boolean uploadVideo) {
		SharedPreferences share = context.getSharedPreferences(PREF_BBS_UTIL, Context.MODE_PRIVATE);
        share.edit().putBoolean(PREF_BBS_UTIL_HAS_UPLOADED_VIDEO, uploadVideo).apply();
	}
	public static boolean getSharedHasUploadedVideo(Context context) {
		SharedPreferences share = context.getSharedPreferences(PREF_BBS_UTIL, Context.MODE_PRIVATE);
        return share.getBoolean(PREF_BBS_UTIL_HAS_UPLOADED_VIDEO, false);
	}
	/**
	 * Cached copy of the global id that the stored name belongs to; getName compares the two.
	 */
	private static String getSharedDuokuUid(Context context) {
		SharedPreferences share = context.getSharedPreferences(PREF_BBS_UTIL, Context.MODE_PRIVATE);
        return share.getString(PREF_BBS_UTIL_DUOKU_ID, null);
	}
	
	private static void setSharedDuokuUid(Context context, String duokuId) {
		SharedPreferences share = context.getSharedPreferences(PREF_BBS_UTIL, Context.MODE_PRIVATE);
        share.edit().putString(PREF_BBS_UTIL_DUOKU_ID, duokuId).apply();
	}
	
	private static void setSharedBBSName(Context context, String bbsName) {
		SharedPreferences share = context.getSharedPreferences(PREF_BBS_UTIL, Context.MODE_PRIVATE);
        share.edit().putString(PREF_BBS_UTIL_NAME, bbsName).apply();
	}
	
	// API
	private static JSONObject callApi(String type, Map<String, String> queryParameters) throws IOException, JSONException {
		// Every request carries mod=User and the operation type, followed by the caller's
		// parameters in the map's iteration order.
		final Uri.Builder uriBuilder = BBS_QUERY_API_URI.buildUpon();
		uriBuilder.appendQueryParameter("mod", "User").appendQueryParameter("type", type);
		if(null != queryParameters) {
			final Iterator<Map.Entry<String, String>> iterator = queryParameters.entrySet().iterator();
			while (iterator.hasNext()) {
			    final Map.Entry<String, String> entry = iterator.next();
			    uriBuilder.appendQueryParameter(entry.getKey(), entry.getValue());
			}
		}
		
		final Uri uri = uriBuilder.build();
		URL url;
		try {
			url = new URL(uri.toString());
		} catch (MalformedURLException e) {
			// A malformed URL is rethrown unchecked rather than as IOException, so callers'
			// IOException handlers do not see it.
			throw new RuntimeException(e);
		}
		final Request request = new Request.Builder().url(url).build();
		final Response response = getOkHttpClient().newCall(request).execute();
		
		// The whole body is parsed as one JSON object regardless of the HTTP status code.
		final JSONObject json = new JSONObject(response.body().string());
		return json;
	}
	
	// Http client helper functions
	private static OkHttpClient getOkHttpClient() {
		if (null == sOkHttpClient) {
			// The second null check inside the lock stops two threads that both saw null from each
			// creating a client. Both connect and read timeouts are 30 000 ms.
			synchronized (OkHttpClient.class) {
				if (null == sOkHttpClient) {
					final OkHttpClient client = new OkHttpClient();
					client.setConnectTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
					client.setReadTimeout(CONNECTION_TIMEOUT_MS, TimeUnit.MILLISECONDS);
					sOkHttpClient = client;
				}
			}
		}
		return sOkHttpClient;
	}
	
	private static String readAsString(InputStream response) throws IOException {
        byte[] buf = new byte[4096];
        ByteArrayOutputStream resultBytes = new ByteArrayOutputStream();
        int r;
        // Copies the stream in 4096-byte chunks until read returns -1, then decodes the bytes with
        // the platform default charset.
        while ((r = response.read(buf, 0, buf.length)) != -1) {
            resultBytes.write(buf, 0, r);
        }
        return new String(resultBytes.toByteArray());
    }
	
	private static JSONObject readAsJSON(InputStream in) throws IOException {
	    try {
	        // Parse errors are wrapped as IOException so callers handle a single exception type.
	        return new JSONObject(readAsString(in));
	    } catch (JSONException e) {
	        throw new IOException(e);
	    }
	}
}
