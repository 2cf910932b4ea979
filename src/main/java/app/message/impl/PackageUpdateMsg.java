/*
 * Has no fields, so this part of a report is sent as an empty JSON object.
 */
package app.message.impl;

import app.message.base.JsonMsg;

public class PackageUpdateMsg extends JsonMsg {
}
