/*
 * Plain holder for a device's account, private key, cluster names, app id, install time and
 * scopes.
 */
package obverix.longdan.net;

public class ClientDeviceInfo {
    public String account;
    public byte[] devicePrivateKey;
    public String cluster;
    public String closestCluster;
    public byte[] appId;
    public Long initialInstallTime;
    public String[] scopes;
}
