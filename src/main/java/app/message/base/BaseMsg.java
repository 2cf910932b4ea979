/*
 * Carries a report's device and app identity; JsonMsg sends every public field, so each field here
 * becomes a key of baseMsg.
 */
package app.message.base;

/**
 * The device part of a report, filled by AdServingSdk.getDeviceInfo.
 */
public class BaseMsg extends JsonMsg {
    public String muid;
    public String mac;
    public String mac1;
    public String oaid;
    public String androidId;
    public String clientIp;
    public String version;
    public String appVersion;
    public String appId;
    public int network;
    public int platform;
}
