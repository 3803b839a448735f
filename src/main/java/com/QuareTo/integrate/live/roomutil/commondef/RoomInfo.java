/*
 * getRoomList fills one per element of the answer's data, by field name.
 */
package com.QuareTo.integrate.live.roomutil.commondef;

/**
 * A live room as the room service lists it.
 */
public class RoomInfo {
    public String roomID;
    public String roomInfo;
    public String roomCreator;
    public String status;
}
