/*
 * Holds one recharge. The constructor sets the first eight fields; productId, productName,
 * currencyType and count stay null or 0 unless set later, and the null ones are left out of the
 * JSON.
 */
package app.message.impl;

import app.message.base.JsonMsg;

public class AccountInfullMsg extends JsonMsg {
    public int userId;
    public int infullType;
    public String appOrderNo;
    public String remark;
    public String tel;
    public int payType;
    public int amount;
    public int payEntry;
    public String productId;
    public String productName;
    public String currencyType;
    public int count;

    public AccountInfullMsg(int userId, int infullType, String appOrderNo, String remark, String tel,
                            int payType, int amount, int payEntry) {
        this.userId = userId;
        this.infullType = infullType;
        this.appOrderNo = appOrderNo;
        this.remark = remark;
        this.tel = tel;
        this.payType = payType;
        this.amount = amount;
        this.payEntry = payEntry;
    }
}
