/*
 * Holds a named custom event for one user, sent under the keys userId and customName.
 */
package app.message.impl;

import app.message.base.JsonMsg;

public class CustomEventMsg extends JsonMsg {
    public int userId;
    public String customName;

    public CustomEventMsg(int userId, String customName) {
        this.userId = userId;
        this.customName = customName;
    }
}
