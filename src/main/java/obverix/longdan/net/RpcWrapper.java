/*
 * Generic envelope that pairs a request container with its response container; Gson writes them
 * under the keys q and r.
 */
package obverix.longdan.net;

import com.google.gson.annotations.SerializedName;

import obverix.longdan.LDProtocols;

public class RpcWrapper<TRequest extends LDProtocols.LDRequestContainerBase, TResponse extends LDProtocols.LDResponseContainerBase> extends LDProtocols.LDJSONLoggable {
  /**
   * Short serialized names to reduce payload size
   */
  @SerializedName("q")
  public TRequest request;
  @SerializedName("r")
  public TResponse response;
}
