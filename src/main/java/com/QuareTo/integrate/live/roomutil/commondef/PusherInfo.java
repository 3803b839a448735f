/*
 * Filled from pusher events by field name; addRemoteView plays playURL and keys its player by
 * userID.
 */
package com.QuareTo.integrate.live.roomutil.commondef;

/**
 * A user who pushes a stream in a room, and the URL that stream is played from.
 */
public class PusherInfo {
    public String userID;
    public String userName;
    public String userAvatar;
    public String playURL;
}
