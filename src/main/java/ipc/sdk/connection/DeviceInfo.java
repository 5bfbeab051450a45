/*
 * Carries device strings such as server, transport, login, file name, model and two version
 * strings as public fields, with no logic; every field starts null.
 */
package ipc.sdk.connection;

public class DeviceInfo {
    public String OEMID;
    public String server;
    public String transport;
    public String user;
    public String password;
    public String filename;
    public String currentVersion;
    public String latestVersion;
    public String model;
    public String manufacturer;
}
