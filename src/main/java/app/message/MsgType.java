package app.message;

public enum MsgType {
    AccountInfullMsgType,
    CustomEventMsgType,
    EffectiveUserMsgType,
    PackageUpdateMsgType
}
