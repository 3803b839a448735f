/*
 * Filled by the caller before login; LiveRoom keeps it and adds userID, userName and userAvatar to
 * every later call.
 */
package com.QuareTo.integrate.live.roomutil.commondef;

/**
 * Who logs in to the room service, with the sig the service issued for userID.
 */
public class LoginInfo {
    public long sdkAppID;
    public String userID;
    public String userSig;
    public String accType;
    public String userName;
    public String userAvatar;
}
