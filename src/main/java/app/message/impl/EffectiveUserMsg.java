/*
 * Marks one user as effective; its only key is userId.
 */
package app.message.impl;

import app.message.base.JsonMsg;

public class EffectiveUserMsg extends JsonMsg {
    public int userId;

    public EffectiveUserMsg(int userId) {
        this.userId = userId;
    }
}
