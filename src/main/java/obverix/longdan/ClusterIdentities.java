/*
 * Loads the server endpoint and key configuration once per process and caches it. The
 * "omlet.server" config value picks a raw JSON resource, whose lines are concatenated and
 * deserialized into this class by SerializationUtils. The public fields take their values from the
 * JSON keys named in their annotations.
 */
package obverix.longdan;

import android.content.Context;

import com.google.gson.annotations.SerializedName;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.List;
import java.util.Map;

import obverix.omlib.service.util.ConfigHelper;
import obverix.serialization.SerializationUtils;
import obverix.util.OMLog;
import obverix.util.ResUtil;

/**
 * Configurations are read from /res/raw/oml_pk for prod, /res/raw/oml_devpk for dev
 * and /res/raw/oml_testpk for test.
 *
 */
public class ClusterIdentities {
    /**
     * Set only after a successful load and never cleared, so a later change to "omlet.server" has
     * no effect within the same process.
     */
    private static ClusterIdentities sConfiguration;
    private static final String TAG = "ClusterIdentities";

    public enum KeyType {
        Test,
        Dev,
        Prod
    }

    /**
     * Synchronized so that concurrent first calls read and parse the resource only once.
     */
    public static synchronized ClusterIdentities getConfiguration(final Context context) {
        if (sConfiguration != null) {
            return sConfiguration;
        }
        StringBuilder text = new StringBuilder();
        InputStream is = null;
        try {
            ConfigHelper.ConfigProvider config = ConfigHelper.getProvider(context);
            String server = config.getString("omlet.server");
            // The match ignores case. A null value or "prod" selects oml_pk, "dev" selects
            // oml_devpk and "test" selects oml_testpk, so "DEV" picks the dev file. Any other
            // value logs a warning and falls back to oml_pk.
            if (server == null || server.equalsIgnoreCase(KeyType.Prod.toString())) {
                is = context.getResources().openRawResource(ResUtil.getRaw(context, "oml_pk"));
            }
            else if (server.equalsIgnoreCase(KeyType.Dev.toString())) {
                is = context.getResources().openRawResource(ResUtil.getRaw(context, "oml_devpk"));

            }
            else if (server.equalsIgnoreCase(KeyType.Test.toString())) {
                is = context.getResources().openRawResource(ResUtil.getRaw(context, "oml_testpk"));
            }
            else {
                OMLog.w(TAG, "Unknown server config flag - defaulting to prod");
                is = context.getResources().openRawResource(ResUtil.getRaw(context, "oml_pk"));
            }

            BufferedReader br = new BufferedReader(new InputStreamReader(is, "UTF-8"));
            String line;
            // Lines are joined without newline characters. This is harmless for JSON whose line
            // breaks are only whitespace between tokens.
            while ((line = br.readLine()) != null) {
                text.append(line);
            }
        } catch (IOException e){
            // A read failure becomes an unchecked exception before sConfiguration is assigned, so
            // the cache stays null and the next call tries again. The finally block still closes
            // the stream.
            throw new IllegalArgumentException("Project can not run without valid server keys file");
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException ignored) {
                }
            }
        }
        sConfiguration = SerializationUtils.fromJson(text.toString(), ClusterIdentities.class);
        return sConfiguration;
    }

    public static final String CLUSTER_CHINA = "THREE";

    @SerializedName("IdpEndpoints")
    public List<String> idpEndpoints;

    @SerializedName("ClusterEndpoints")
    public Map<String, List<String>> clusterEndpoints;

    @SerializedName("ReadOnlyEndpoints")
    public List<String> readOnlyEndpoints;

    @SerializedName("DefaultCluster")
    public String defaultCluster;

    @SerializedName("ClusterKeys")
    public Map<String, byte[]> clusterKeys;

    @SerializedName("IdpKey")
    public byte[] idpKey;

    @SerializedName("ReadOnlyKey")
    public byte[] readOnlyKey;
}
