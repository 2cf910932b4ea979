/*
 * Holds the hardware and system fields of a device activation, each sent under its own field name.
 */
package app.message.impl;

import app.message.base.JsonMsg;

public class DeviceActivateMsg extends JsonMsg {
    public String brand;
    public String model;
    public String product;
    public String serial;
    public String imsi;
    public String osSystem;
}
