/*
 * Drives one user's session against the room service, and getUserSign or login must come first,
 * since only they set the server address; login also stores the user and starts the event loop.
 * createRoom or enterRoom then sets roomID, and every later call carries roomID and the logged-in
 * user's ID, name and avatar in its body. Calls run one at a time on a single background thread,
 * while the event loop runs on its own thread; both hand their results to the main-thread handler,
 * so answers, events and the join timeout all touch the shared fields from one thread. exitRoom
 * ends the loop and stops every stream.
 */
package com.QuareTo.integrate.live;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.QuareTo.integrate.live.roomutil.commondef.LoginInfo;
import com.QuareTo.integrate.live.roomutil.commondef.PusherInfo;
import com.QuareTo.integrate.live.roomutil.commondef.RoomInfo;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.tencent.rtmp.TXLivePlayer;
import com.tencent.rtmp.TXLivePusher;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * A live room on the room service: login, creating or entering a room, the room's text messages,
 * link-mic between the host and a viewer, and the app server's live info, sign-in and like. The
 * camera and the streams go through the video SDK's pusher and players.
 * <p>
 * Every call to the service is JSON over HTTP, made in order off the main thread. The answer is
 * {"code", "message", "data"}: code 0 reaches the callback's onSuccess, any other code its
 * onError, and a failed connection onError with -1. After login, the user's room events are
 * fetched in a loop until exitRoom. Every callback and listener call is made on the main thread.
 */
public class LiveRoom {
    /** The system property that points the room service at another address. */
    private static final String SERVER_PROPERTY = "liveroom.server";
    /**
     * The event loop sleeps this long before each get_events request, so a quiet room sees at most
     * about ten requests a second per user.
     */
    private static final int POLL_INTERVAL_MS = 100;
    private static final String TAG = LiveRoom.class.getSimpleName();

    private final Context context;
    /**
     * Main-looper handler that runs every answer, error, event and the join timeout.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * One worker thread keeps service calls in the order they were sent; it is a daemon, so it
     * never keeps the process alive on its own.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread thread = new Thread(runnable, TAG);
            thread.setDaemon(true);
            return thread;
        }
    });
    /**
     * The one pusher, created with the LiveRoom, serves both the creator's stream and a viewer's
     * link-mic stream.
     */
    private final TXLivePusher pusher;
    /** Plays the room creator's stream after enterRoom. */
    private TXLivePlayer player;
    /** Plays the other pushers' streams, by userID. */
    private final Map<String, TXLivePlayer> players = new HashMap<>();
    /**
     * onEvent calls it without a null check, so it must be set before login starts the event loop.
     */
    private ILiveRoomListener listener;
    /**
     * Base URL for every request, taken from the system property when set and otherwise from the
     * url argument.
     */
    private String server;
    /**
     * Null until login succeeds; until then a call's body carries only roomID besides its own
     * fields.
     */
    private LoginInfo loginInfo;
    /**
     * Set by a successful createRoom or enterRoom and cleared by a successful exitRoom.
     */
    private String roomID;
    /**
     * Volatile because exitRoom's answer clears it on the main thread while the event thread reads
     * it.
     */
    private volatile boolean polling;
    /**
     * Non-null only while a join request waits for its answer, error or timeout.
     */
    private RequestJoinPusherCallback joinPusherCallback;
    /**
     * Posted by requestJoinPusher; when it runs, takeJoinPusherCallback hands it the pending
     * callback and clears the field.
     */
    private final Runnable joinPusherTimeout = new Runnable() {
        @Override
        public void run() {
            takeJoinPusherCallback().onTimeOut();
        }
    };

    /**
     * errCode is the service's non-zero code, or -1 when connecting or reading failed; errInfo is
     * the answer's message or the exception text.
     */
    public interface ErrorCallback {
        void onError(int errCode, String errInfo);
    }

    /**
     * msg is the answer's "message" and data its "data" as text.
     */
    public interface CommonCallback extends ErrorCallback {
        void onSuccess(String msg, String data);
    }

    public interface LoginCallback extends ErrorCallback {
        void onSuccess(String userId);
    }

    public interface CreateRoomCallback extends ErrorCallback {
        void onSuccess(String roomId);
    }

    public interface GetRoomListCallback extends ErrorCallback {
        void onSuccess(ArrayList<RoomInfo> roomList);
    }

    public interface EnterRoomCallback extends ErrorCallback {
        void onSuccess();
    }

    public interface ExitRoomCallback extends ErrorCallback {
        void onSuccess();
    }

    public interface SendTextMessageCallback extends ErrorCallback {
        void onSuccess();
    }

    public interface JoinPusherCallback extends ErrorCallback {
        void onSuccess();
    }

    public interface QuitPusherCallback extends ErrorCallback {
        void onSuccess();
    }

    /**
     * Whichever of the join_answer event, the request error and the timeout comes first clears the
     * pending callback and cancels the timeout.
     */
    public interface RequestJoinPusherCallback extends ErrorCallback {
        void onAccept();

        void onReject(String reason);

        void onTimeOut();
    }

    /**
     * Called before addRemoteView returns, from the result of starting playback.
     */
    public interface RemoteViewPlayCallback {
        void onPlayBegin();

        void onPlayError();
    }

    /** Handles a successful answer on the main thread. */
    private interface Answer {
        /**
         * Receives only answers whose code is 0.
         */
        void onAnswer(JSONObject answer);
    }

    public LiveRoom(Context context) {
        this.context = context;
        pusher = new TXLivePusher(context);
    }

    public void setLiveRoomListener(ILiveRoomListener listener) {
        this.listener = listener;
    }

    public void getUserSign(String url, String userID, final CommonCallback callback) {
        // The system property wins over url, which lets a test point the app at a local service.
        server = System.getProperty(SERVER_PROPERTY, url);
        send("get_user_sig", body("userID", userID), callback, common(callback));
    }

    public void login(String url, final LoginInfo info, final LoginCallback callback) {
        server = System.getProperty(SERVER_PROPERTY, url);
        // Runs before loginInfo is set, so the body holds roomID, userID and userSig only.
        send("login", body("userID", info.userID, "userSig", info.userSig), callback, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                loginInfo = info;
                // The user is stored first because the loop's body reads loginInfo; the loop
                // starts only after a successful login.
                startPolling();
                callback.onSuccess(answer.getString("data"));
            }
        });
    }

    public void startLocalPreview(TXCloudVideoView view) {
        pusher.startCameraPreview(view);
    }

    public void stopLocalPreview() {
        pusher.stopCameraPreview();
    }

    /**
     * roomID is stored only on success, and pushing starts at the pushURL inside the answer's
     * data.
     */
    public void createRoom(final String roomID, String info, final CreateRoomCallback callback) {
        send("create_room", body("roomID", roomID, "roomInfo", info), callback, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                LiveRoom.this.roomID = roomID;
                pusher.startPusher(answer.getJSONObject("data").getString("pushURL"));
                callback.onSuccess(roomID);
            }
        });
    }

    public void getRoomList(int index, int count, final GetRoomListCallback callback) {
        send("get_room_list", body("index", index, "count", count), callback, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                // Each element of data becomes a RoomInfo by matching its keys to the public
                // fields.
                callback.onSuccess(new ArrayList<>(answer.getJSONArray("data").toJavaList(RoomInfo.class)));
            }
        });
    }

    /**
     * A new player is made for each successful entry and plays the answer's data.playURL in the
     * given view.
     */
    public void enterRoom(final String roomID, final TXCloudVideoView view, final EnterRoomCallback callback) {
        send("enter_room", body("roomID", roomID), callback, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                LiveRoom.this.roomID = roomID;
                player = new TXLivePlayer(context);
                player.setPlayerView(view);
                player.startPlay(answer.getJSONObject("data").getString("playURL"));
                callback.onSuccess();
            }
        });
    }

    /** Leaves the room; the creator's exit closes it. Pushing, playing and the event loop stop. */
    public void exitRoom(final ExitRoomCallback callback) {
        send("exit_room", body(), callback, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                // The loop notices this only after its current sleep or request, so events already
                // fetched may still be delivered.
                polling = false;
                roomID = null;
                pusher.stopPusher();
                // Null when this user only created a room and never entered one.
                if (player != null) {
                    player.stopPlay();
                }
                for (TXLivePlayer remotePlayer : players.values()) {
                    remotePlayer.stopPlay();
                }
                // Remote players are stopped before the map is emptied, so none keeps playing
                // unreferenced.
                players.clear();
                callback.onSuccess();
            }
        });
    }

    /** Records the room's live status ("2" on air, "3" ended) on the app server. */
    public void setLiveInfo(String roomID, String status, String third, String userID, CommonCallback callback) {
        // The roomID argument replaces the stored roomID, because send merges this body over the
        // defaults.
        send("set_live_info", body("roomID", roomID, "status", status, "third", third, "uid", userID),
                callback, common(callback));
    }

    /** Records a viewer's entry; data is {"isLike", "type"}: 1 not yet liked or signed in, 2 done. */
    public void setLiveInfo(String roomID, String uid, CommonCallback callback) {
        // uid is sent as given, next to the userID the defaults add once logged in.
        send("enter_live_info", body("roomID", roomID, "uid", uid), callback, common(callback));
    }

    /** Type "1" signs in, "2" likes; the message answered is the text to show. */
    public void sign(String roomID, String uid, String type, CommonCallback callback) {
        send("sign", body("roomID", roomID, "uid", uid, "type", type), callback, common(callback));
    }

    /** Sends the text to every other member of the room. */
    public void sendRoomTextMsg(String message, final SendTextMessageCallback callback) {
        // Success carries no data; the sender's name and avatar come from loginInfo.
        send("send_text", body("message", message), callback, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                callback.onSuccess();
            }
        });
    }

    public void setMute(boolean mute) {
        pusher.setMute(mute);
    }

    public void switchCamera() {
        pusher.switchCamera();
    }

    public void setBeautyFilter(int style, int beautyLevel, int whitenessLevel, int ruddinessLevel) {
        pusher.setBeautyFilter(style, beautyLevel, whitenessLevel, ruddinessLevel);
    }

    /** Rotation of the pushed stream. */
    public void setRotation(int rotation) {
        pusher.setPushRotation(rotation);
    }

    /** Render rotation of the local preview. */
    public void setRenderRotation(int rotation) {
        pusher.setRenderRotation(rotation);
    }

    /** Asks the room's creator to let this user push; no answer within the timeout is onTimeOut. */
    public void requestJoinPusher(int timeoutSeconds, final RequestJoinPusherCallback callback) {
        joinPusherCallback = callback;
        // The timeout starts before the request is sent, so it includes the request's own time;
        // the long multiply keeps large values from overflowing, e.g. 10 becomes 10000 ms.
        handler.postDelayed(joinPusherTimeout, timeoutSeconds * 1000L);
        // No Answer is given, because the result arrives later as a join_answer event.
        send("request_join", body(), new ErrorCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                // Clearing first makes a later join_answer or the timeout a no-op.
                takeJoinPusherCallback();
                callback.onError(errCode, errInfo);
            }
        }, null);
    }

    public void acceptJoinPusher(String userID) {
        // Both callbacks are null, so neither success nor failure is reported.
        send("answer_join", body("target", userID, "accept", true), null, null);
    }

    public void rejectJoinPusher(String userID, String reason) {
        send("answer_join", body("target", userID, "accept", false, "reason", reason), null, null);
    }

    /** Pushes this user's stream into the room; the other members get onPusherJoin. */
    public void joinPusher(final JoinPusherCallback callback) {
        // Uses the same pusher as createRoom, pushing to the pushURL in this answer.
        send("join_pusher", body(), callback, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                pusher.startPusher(answer.getJSONObject("data").getString("pushURL"));
                callback.onSuccess();
            }
        });
    }

    /** Stops pushing; the other members get onPusherQuit. */
    public void quitPusher(final QuitPusherCallback callback) {
        // Pushing stops before the call, so the stream ends even if quit_pusher fails.
        pusher.stopPusher();
        send("quit_pusher", body(), callback, new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                callback.onSuccess();
            }
        });
    }

    /** Tells that pusher it is kicked out; its LiveRoom calls onKickOut. */
    public void kickoutSubPusher(String userID) {
        send("kickout", body("target", userID), null, null);
    }

    public void addRemoteView(TXCloudVideoView view, PusherInfo pusherInfo, RemoteViewPlayCallback callback) {
        TXLivePlayer remotePlayer = new TXLivePlayer(context);
        remotePlayer.setPlayerView(view);
        // The player is stored before playback starts, so one that fails to start is still stopped
        // by deleteRemoteView or exitRoom.
        players.put(pusherInfo.userID, remotePlayer);
        // A return of 0 counts as playback begun; any other value is reported as an error.
        if (remotePlayer.startPlay(pusherInfo.playURL) == 0) {
            callback.onPlayBegin();
        } else {
            callback.onPlayError();
        }
    }

    public void deleteRemoteView(PusherInfo pusherInfo) {
        // An unknown userID removes nothing and stops nothing.
        TXLivePlayer remotePlayer = players.remove(pusherInfo.userID);
        if (remotePlayer != null) {
            remotePlayer.stopPlay();
        }
    }

    public TXLivePlayer getLivePlayer(String userID) {
        // Null when no remote view was added for this userID.
        return players.get(userID);
    }

    /** The pending join request's callback, taken once: by its answer, its error or its timeout. */
    private RequestJoinPusherCallback takeJoinPusherCallback() {
        // Cancelling here means the timeout never fires after an answer or an error; the result is
        // null when nothing is pending.
        handler.removeCallbacks(joinPusherTimeout);
        RequestJoinPusherCallback callback = joinPusherCallback;
        joinPusherCallback = null;
        return callback;
    }

    /**
     * Takes alternating keys and values, e.g. body("index", 0, "count", 20) gives
     * {"index":0,"count":20}; every key must be a String and the count must be even.
     */
    private static JSONObject body(Object... pairs) {
        JSONObject body = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) {
            body.put((String) pairs[i], pairs[i + 1]);
        }
        return body;
    }

    /**
     * Passes the answer's message and data unchanged to the callback.
     */
    private static Answer common(final CommonCallback callback) {
        return new Answer() {
            @Override
            public void onAnswer(JSONObject answer) {
                callback.onSuccess(answer.getString("message"), answer.getString("data"));
            }
        };
    }

    /** Sends the call with this user and room, unless the body names others. */
    private void send(final String action, JSONObject body, final ErrorCallback callback, final Answer answer) {
        // The defaults are read when send is called, on the caller's thread, so a call queued
        // before exitRoom still carries the old roomID.
        final JSONObject call = loginInfo == null ? body("roomID", roomID) : body("roomID", roomID,
                "userID", loginInfo.userID, "userName", loginInfo.userName, "userAvatar", loginInfo.userAvatar);
        // Keys in the body replace the defaults, e.g. setLiveInfo's roomID argument replaces the
        // stored one.
        call.putAll(body);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                JSONObject result;
                try {
                    result = request(action, call);
                } catch (IOException e) {
                    // A connection failure becomes an answer with code -1 and the exception text,
                    // so it reaches onError like a service error.
                    result = body("code", -1, "message", e.toString());
                }
                final JSONObject reply = result;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // getIntValue gives 0 for a missing code, so an answer without one counts
                        // as success.
                        int code = reply.getIntValue("code");
                        // When the matching handler is null the reply is dropped, as for
                        // request_join's success and answer_join's result.
                        if (code == 0 && answer != null) {
                            answer.onAnswer(reply);
                        } else if (code != 0 && callback != null) {
                            callback.onError(code, reply.getString("message"));
                        }
                    }
                });
            }
        });
    }

    private JSONObject request(String action, JSONObject body) throws IOException {
        // The address is the server followed by "/" and the action, e.g. login posts to server +
        // "/login".
        HttpURLConnection connection = (HttpURLConnection) new URL(server + "/" + action).openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(10000);
        // Writing a body makes HttpURLConnection send a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body.toJSONString().getBytes(StandardCharsets.UTF_8));
        }
        // getInputStream throws IOException for an error status, so HTTP failures also become code
        // -1.
        try (InputStream in = connection.getInputStream()) {
            return JSON.parseObject(in, StandardCharsets.UTF_8, JSONObject.class);
        } finally {
            connection.disconnect();
        }
    }

    private void startPolling() {
        polling = true;
        // The body is built once, so the loop keeps fetching for the user who logged in, without
        // any roomID.
        final JSONObject body = body("userID", loginInfo.userID);
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (polling) {
                    try {
                        Thread.sleep(POLL_INTERVAL_MS);
                        // A reply without data yields null, which the loop below skips.
                        JSONArray events = request("get_events", body).getJSONArray("data");
                        for (int i = 0; events != null && i < events.size(); i++) {
                            final JSONObject event = events.getJSONObject(i);
                            // Each event is posted separately and in order, so onEvent handles
                            // them one by one on the main thread.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    onEvent(event);
                                }
                            });
                        }
                    } catch (IOException | InterruptedException e) {
                        // A failed request or an interrupted sleep is logged, and the loop carries
                        // on while polling stays true.
                        Log.w(TAG, "get_events: " + e);
                    }
                }
            }
        }, TAG + "-events");
        thread.setDaemon(true);
        thread.start();
    }

    private void onEvent(JSONObject event) {
        // Unknown types fall to the empty default and are ignored.
        switch (event.getString("type")) {
            case "text":
                listener.onRecvRoomTextMsg(event.getString("roomID"), event.getString("userID"),
                        event.getString("userName"), event.getString("userAvatar"), event.getString("message"));
                break;
            case "join_request":
                listener.onRecvJoinPusherRequest(event.getString("userID"), event.getString("userName"),
                        event.getString("userAvatar"));
                break;
            case "join_answer":
                // An answer that arrives after the timeout or an error finds no pending callback
                // and is ignored.
                if (joinPusherCallback != null) {
                    RequestJoinPusherCallback callback = takeJoinPusherCallback();
                    if (event.getBooleanValue("accept")) {
                        callback.onAccept();
                    } else {
                        callback.onReject(event.getString("reason"));
                    }
                }
                break;
            case "pusher_join":
                // The event's userID, userName, userAvatar and playURL keys fill the PusherInfo by
                // field name.
                listener.onPusherJoin(event.toJavaObject(PusherInfo.class));
                break;
            case "pusher_quit":
                listener.onPusherQuit(event.toJavaObject(PusherInfo.class));
                break;
            case "kickout":
                listener.onKickOut();
                break;
            default:
        }
    }
}
