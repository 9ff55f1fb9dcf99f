/*
 * Keeps one shared Gson and sends every JSON conversion through it, so all callers get the same
 * rules. A field without @SerializedName is skipped in both directions, byte arrays travel as
 * base64 text, and HTML characters are written as they are. The byte-array variants encode and
 * decode with UTF-8 on both sides, so bytes from toJson read back through the byte-array fromJson.
 */
package obverix.serialization;

import android.util.Base64;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.SerializedName;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * JSON for wire and storage objects. Only fields with @SerializedName are written or read, byte
 * arrays are base64 strings, and nulls are left out.
 */
public class SerializationUtils {
    /**
     * Built once in the static initializer; a Gson instance can be shared across threads, so the
     * static field needs no lock.
     */
    private static final Gson sGson = new GsonBuilder()
            .disableHtmlEscaping()
            .setExclusionStrategies(new ExclusionStrategy() {
                @Override
                public boolean shouldSkipField(FieldAttributes f) {
                    // Filters by annotation alone: any field without @SerializedName never reaches
                    // or leaves the JSON, whatever its visibility.
                    return f.getAnnotation(SerializedName.class) == null;
                }

                @Override
                public boolean shouldSkipClass(Class<?> clazz) {
                    // No whole class is skipped; the field rule above does all the filtering.
                    return false;
                }
            })
            .registerTypeAdapter(byte[].class, new TypeAdapter<byte[]>() {
                @Override
                public void write(JsonWriter out, byte[] value) throws IOException {
                    if (value == null) {
                        out.nullValue();
                    } else {
                        // NO_WRAP keeps the string on one line with no trailing newline; for
                        // example, three bytes become exactly four characters.
                        out.value(Base64.encodeToString(value, Base64.NO_WRAP));
                    }
                }

                @Override
                public byte[] read(JsonReader in) throws IOException {
                    // A JSON null gives back a null array instead of failing inside nextString.
                    if (in.peek() == JsonToken.NULL) {
                        in.nextNull();
                        return null;
                    }
                    // DEFAULT skips the line breaks of wrapped base64.
                    return Base64.decode(in.nextString(), Base64.DEFAULT);
                }
            })
            .create();

    public static <T> T fromJson(String json, Class<T> type) {
        return sGson.fromJson(json, type);
    }

    public static <T> T fromJson(byte[] utf8, Class<T> type) {
        return sGson.fromJson(new String(utf8, StandardCharsets.UTF_8), type);
    }

    public static <T> T fromJson(String json, Type type) {
        return sGson.fromJson(json, type);
    }

    public static byte[] toJson(Object obj) {
        return toJsonString(obj).getBytes(StandardCharsets.UTF_8);
    }

    public static String toJsonString(Object obj) {
        return sGson.toJson(obj);
    }
}
