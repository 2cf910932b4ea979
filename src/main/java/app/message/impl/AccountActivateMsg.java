/*
 * Holds an account registration or a login. The two constructors differ only in their last
 * parameter: regType is set only for registrations, loginType and identity only for logins, and
 * the unset fields stay 0 or false but are still sent.
 */
package app.message.impl;

import app.message.base.JsonMsg;

/**
 * actionType 1 is a registration, 2 a login.
 */
public class AccountActivateMsg extends JsonMsg {
    public int actionType;
    public int userId;
    public String userName;
    public int regType;
    public int loginType;
    public boolean identity;

    public AccountActivateMsg(int actionType, int userId, String userName, int regType) {
        this.actionType = actionType;
        this.userId = userId;
        this.userName = userName;
        this.regType = regType;
    }

    public AccountActivateMsg(int actionType, int userId, String userName, int loginType, boolean isFirst) {
        this.actionType = actionType;
        this.userId = userId;
        this.userName = userName;
        this.loginType = loginType;
        // isFirst is stored under the key identity, since JSON keys come from field names.
        this.identity = isFirst;
    }
}
