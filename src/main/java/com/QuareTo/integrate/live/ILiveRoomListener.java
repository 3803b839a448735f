/*
 * Receives room events on the main thread. LiveRoom's event loop turns text, join_request,
 * pusher_join, pusher_quit and kickout events into the matching calls. The listener is set with
 * setLiveRoomListener and must be in place before login starts that loop.
 */
package com.QuareTo.integrate.live;

import com.QuareTo.integrate.live.roomutil.commondef.PusherInfo;

import java.util.List;

/**
 * What LiveRoom tells its screen about the room, always on the main thread.
 */
public interface ILiveRoomListener {
    void onGetPusherList(List<PusherInfo> pusherList);

    void onPusherJoin(PusherInfo pusherInfo);

    void onPusherQuit(PusherInfo pusherInfo);

    void onRecvJoinPusherRequest(String userID, String userName, String userAvatar);

    void onKickOut();

    void onRecvRoomTextMsg(String roomID, String userID, String userName, String userAvatar, String message);

    void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar, String cmd, String message);

    void onRoomClosed(String roomID);

    void onDebugLog(String log);

    void onError(int errorCode, String errorMessage);
}
