/*
 * Small helpers: a length-prefixed binary form of post ids and its Base32 text, reading a link
 * from a JSON reply, network and device checks, a free-space test and clearing a directory.
 */
package obverix.omlet.overlaybar.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.Arrays;

import obverix.longdan.LDProtocols;

import org.emergent.android.weave.client.Base32;
import org.json.JSONException;
import org.json.JSONObject;

public class Misc {
    /**
     * Reads three fields, poster, id and type, each as a big-endian signed short length followed
     * by that many bytes, the layout lDPostIdtoBytes writes. A poster length of zero leaves Poster
     * null; strings decode with the platform default charset.
     */
    public static LDProtocols.LDPostId createLDPostIdFromBytes(ByteBuffer buf) {
        LDProtocols.LDPostId postId = new LDProtocols.LDPostId();
        byte[] poster_raw = null;
        short accountLength = buf.getShort();
        if (accountLength > 0) {
            poster_raw = new byte[accountLength];
            buf.get(poster_raw);
        }

        byte[] id_raw = new byte[buf.getShort()];
        buf.get(id_raw);

        byte[] type_raw = new byte[buf.getShort()];
        buf.get(type_raw);

        if (poster_raw != null) {
            postId.Poster = new String(poster_raw);
        }
        postId.PostId = id_raw;
        postId.PostType = new String(type_raw);
        return postId;
    }

    public static String getBase32EncodedPostId(LDProtocols.LDPostId lDPostId) {
        return Base32.encodeOriginal(lDPostIdtoBytes(lDPostId).array());
    }

    /**
     * Each field length must fit a signed short, hence the 32767 limits. Example: poster "ab", a
     * 3-byte id and type "v" give 2+2+2+3+2+1 = 12 bytes. Rewind puts the position back to zero
     * for readers; array() returns the whole backing array.
     */
    private static ByteBuffer lDPostIdtoBytes(LDProtocols.LDPostId lDPostId) {
        String poster = lDPostId.Poster;
        byte[] postId = lDPostId.PostId;
        String postType = lDPostId.PostType;
        int poster_size = 0;
        if (lDPostId.Poster != null) {
            poster_size = poster.getBytes().length;
            if (poster_size > 32767) {
                throw new RuntimeException("poster size too large");
            }
        }
        if (postId.length > 32767) {
            throw new RuntimeException("id size too large");
        }

        byte[] typeBytes = postType.toString().getBytes();
        if (typeBytes.length > 32767) {
            throw new RuntimeException("type size too large");
        }
        ByteBuffer buf = ByteBuffer.allocate(2 + poster_size + 2 + postId.length + 2 + typeBytes.length);
        buf.putShort((short)(poster_size));
        if (poster_size > 0) {
            buf.put(poster.getBytes());
        }
        buf.putShort((short)postId.length);
        buf.put(postId);
        buf.putShort((short)typeBytes.length);
        buf.put(typeBytes);

        buf.rewind();
        return buf;
    }

    /**
     * Returns data.url from the JSON reply, or null for a null reply, bad JSON or a missing field.
     */
    public static String parse18183Link(String response) {
        if (response == null) {
            return null;
        }
        JSONObject returnedJson;
        String externalShareLinkUrl;
        try {
            returnedJson = new JSONObject(response);
            JSONObject data = returnedJson.getJSONObject("data");
            externalShareLinkUrl = data.getString("url");
        } catch (JSONException e) {
            Log.e("parse18183Link", e.toString());
            return null;
        }
        return externalShareLinkUrl;
    }

    /**
     * network_status is a ConnectivityManager network type; true only when that network exists and
     * is connected or connecting.
     */
    public static boolean getNetworkState(Context pContext, int network_status) {
        ConnectivityManager connect = null;
        connect = (ConnectivityManager) pContext.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo result = null;

        if (connect != null) {

            result = connect.getNetworkInfo(network_status);
            if (result == null || !result.isConnectedOrConnecting()) {

                return false;
            }
            return true;
        }

        return false;
    }

    public static boolean isXiaomi() {
        return Build.MANUFACTURER.equalsIgnoreCase("Xiaomi");
    }

    public static final long MIN_STORAGE_SPACE_TO_LEAVE_BYTES = 60L * 1024L * 1024L;
    private static final long SPACE_TO_LEAVE_BUFFER_BYTES = 2L * 1024L * 1024L;

    /**
     * Requires file length plus 60 MiB headroom to be below usable external storage space; with
     * buffer the headroom drops to 58 MiB. Example: a 100 MiB file needs over 160 MiB free, or
     * over 158 MiB with buffer.
     */
    public static boolean hasEnoughDiskSpace(File videoFile, boolean buffer) {
      if (buffer) {
          return (videoFile.length() + MIN_STORAGE_SPACE_TO_LEAVE_BYTES -SPACE_TO_LEAVE_BUFFER_BYTES) <
                  Environment.getExternalStorageDirectory().getUsableSpace();
      }
      return (videoFile.length() + MIN_STORAGE_SPACE_TO_LEAVE_BYTES) <
              Environment.getExternalStorageDirectory().getUsableSpace();
    }

    /**
     * Deletes only direct children. Exclusions are matched against the child's full path string,
     * dirPath joined with the name, so bare names never match.
     */
    public static void clearDirectory(File dirPath, String[] excludedFiles) {
        if (dirPath.isDirectory()) {
            String[] filePaths = dirPath.list();
            for (int i = 0; i < filePaths.length; i++) {
                File file = new File(dirPath, filePaths[i]);
                if (excludedFiles == null ||
                        !Arrays.asList(excludedFiles).contains(file.toString())) {
                    file.delete();
                }
            }
        }
    }

}
