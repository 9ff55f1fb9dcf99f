/*
 * Describes the client's locale, OS version, package, library version and device model; Gson
 * writes each field under the one-letter key in its SerializedName.
 */
package obverix.longdan.net;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDProtocols;

public class ClientVersionInfo extends LDProtocols.LDJSONLoggable {
    /**
     * Short serialized names to reduce payload size
     */
    @SerializedName("l")
    public String Locale;
    @SerializedName("o")
    public String OsVersion;
    @SerializedName("p")
    public String PackageId;
    @SerializedName("y")
    public Integer OmlibVersion;
    @SerializedName("m")
    public String Manufacturer;
    @SerializedName("d")
    public String Model;
    @SerializedName("z")
    public String PackageVersion;
}
