/*
 * A small working replacement for the room service that LiveRoom talks to, and for the app
 * server's live-info, sign-in and like calls, which can't be had here. It is an HTTP server on
 * 127.0.0.1 at a free port, and every answer is {"code", "message", "data"}, computed from what
 * it holds: users and the sigs it issued, rooms (creator, info, members, pushers with the push
 * and play URLs it made), each user's queue of room events, live status, sign-ins and likes.
 */
package roomservice;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class RoomService {
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final String streamBase;
    private final Map<String, String> sigs = new HashMap<>();
    /** The logged-in users' queues of room events. */
    private final Map<String, List<JSONObject>> events = new HashMap<>();
    private final Map<String, Room> rooms = new LinkedHashMap<>();
    private final Map<String, String> liveStatus = new HashMap<>();
    /** roomID/uid/type of each sign-in ("1") and like ("2"). */
    private final Set<String> signs = new HashSet<>();

    private static class Room {
        String roomInfo;
        String creator;
        final Set<String> members = new LinkedHashSet<>();
        final Map<String, JSONObject> pushers = new LinkedHashMap<>();
    }

    public RoomService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        streamBase = "rtmp://127.0.0.1:" + server.getAddress().getPort();
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                JSONObject body = JSON.parseObject(exchange.getRequestBody(), StandardCharsets.UTF_8, JSONObject.class);
                byte[] answer = answer(path.substring(path.lastIndexOf('/') + 1), body).toJSONString()
                        .getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }

    /** The address to set as the system property liveroom.server. */
    public String getAddress() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private synchronized JSONObject answer(String action, JSONObject body) {
        String userID = body.getString("userID");
        String roomID = body.getString("roomID");
        Room room = rooms.get(roomID);
        switch (action) {
            case "get_user_sig":
                // The sig is a random UUID, checked only against the last one issued for that
                // userID. It is not a signed, expiring UserSig like the ones Tencent's service
                // issues.
                String sig = UUID.randomUUID().toString();
                sigs.put(userID, sig);
                return ok("", sig);
            case "login":
                String issued = sigs.get(userID);
                if (issued == null || !issued.equals(body.getString("userSig"))) {
                    return error(1001, "userSig无效");
                }
                events.putIfAbsent(userID, new ArrayList<JSONObject>());
                return ok("", userID);
            case "set_live_info":
                liveStatus.put(roomID, body.getString("status"));
                return ok("", null);
            case "enter_live_info":
                JSONObject info = new JSONObject();
                info.put("isLike", signs.contains(roomID + "/" + body.getString("uid") + "/2") ? 2 : 1);
                info.put("type", signs.contains(roomID + "/" + body.getString("uid") + "/1") ? 2 : 1);
                return ok("", info);
            case "sign":
                return sign(roomID, body.getString("uid"), body.getString("type"));
            default:
        }
        if (!events.containsKey(userID)) {
            return error(1002, "未登录");
        }
        switch (action) {
            case "get_events":
                List<JSONObject> queue = events.put(userID, new ArrayList<JSONObject>());
                return ok("", queue);
            case "create_room":
                if (room != null) {
                    return error(1003, "房间已存在");
                }
                room = new Room();
                room.roomInfo = body.getString("roomInfo");
                room.creator = userID;
                room.members.add(userID);
                rooms.put(roomID, room);
                return ok("", addPusher(roomID, room, body));
            case "get_room_list":
                JSONArray list = new JSONArray();
                for (Map.Entry<String, Room> entry : rooms.entrySet()) {
                    JSONObject roomInfo = new JSONObject();
                    roomInfo.put("roomID", entry.getKey());
                    roomInfo.put("roomInfo", entry.getValue().roomInfo);
                    roomInfo.put("roomCreator", entry.getValue().creator);
                    roomInfo.put("status", liveStatus.get(entry.getKey()));
                    list.add(roomInfo);
                }
                int index = Math.min(body.getIntValue("index"), list.size());
                return ok("", list.subList(index, Math.min(index + body.getIntValue("count"), list.size())));
            case "enter_room":
                if (room == null) {
                    return error(10010, "直播未开始或已结束");
                }
                room.members.add(userID);
                return ok("", room.pushers.get(room.creator));
            default:
        }
        if (room == null || !room.members.contains(userID)) {
            return error(1004, "不在房间中");
        }
        switch (action) {
            case "exit_room":
                room.members.remove(userID);
                room.pushers.remove(userID);
                if (userID.equals(room.creator)) {
                    rooms.remove(roomID);
                }
                return ok("", null);
            case "send_text":
                JSONObject text = event("text", body);
                text.put("message", body.getString("message"));
                sendToOthers(room, userID, text);
                return ok("", null);
            case "request_join":
                queue(room.creator, event("join_request", body));
                return ok("", null);
            case "answer_join":
                JSONObject answer = event("join_answer", body);
                answer.put("accept", body.getBooleanValue("accept"));
                answer.put("reason", body.getString("reason"));
                queue(body.getString("target"), answer);
                return ok("", null);
            case "kickout":
                queue(body.getString("target"), event("kickout", body));
                return ok("", null);
            case "join_pusher":
                JSONObject pushURL = addPusher(roomID, room, body);
                JSONObject join = event("pusher_join", body);
                join.put("playURL", room.pushers.get(userID).getString("playURL"));
                sendToOthers(room, userID, join);
                return ok("", pushURL);
            case "quit_pusher":
                if (room.pushers.remove(userID) == null) {
                    return error(1005, "没有在推流");
                }
                sendToOthers(room, userID, event("pusher_quit", body));
                return ok("", null);
            default:
                return error(404, "unknown call " + action);
        }
    }

    private JSONObject sign(String roomID, String uid, String type) {
        if (!"2".equals(liveStatus.get(roomID))) {
            return error(10010, "直播未开始或已结束");
        }
        if (!"1".equals(type) && !"2".equals(type)) {
            return error(1006, "未知类型");
        }
        boolean signIn = "1".equals(type);
        if (!signs.add(roomID + "/" + uid + "/" + type)) {
            return error(1007, signIn ? "您已经签到过了" : "您已经点过赞了");
        }
        return ok(signIn ? "签到成功" : "点赞成功", null);
    }

    /** Makes the user a pusher of the room, with a stream of its own; answers its push URL. */
    private JSONObject addPusher(String roomID, Room room, JSONObject body) {
        String stream = roomID + "_" + body.getString("userID");
        JSONObject pusher = event("pusher", body);
        pusher.remove("type");
        pusher.put("playURL", streamBase + "/live/" + stream);
        room.pushers.put(body.getString("userID"), pusher);
        JSONObject data = new JSONObject();
        data.put("pushURL", streamBase + "/push/" + stream);
        return data;
    }

    private static JSONObject event(String type, JSONObject body) {
        JSONObject event = new JSONObject();
        event.put("type", type);
        for (String key : new String[]{"roomID", "userID", "userName", "userAvatar"}) {
            event.put(key, body.getString(key));
        }
        return event;
    }

    private void sendToOthers(Room room, String userID, JSONObject event) {
        for (String member : room.members) {
            if (!member.equals(userID)) {
                queue(member, event);
            }
        }
    }

    private void queue(String userID, JSONObject event) {
        List<JSONObject> queue = events.get(userID);
        if (queue != null) {
            queue.add(event);
        }
    }

    private static JSONObject ok(String message, Object data) {
        JSONObject answer = new JSONObject();
        answer.put("code", 0);
        answer.put("message", message);
        answer.put("data", data);
        return answer;
    }

    private static JSONObject error(int code, String message) {
        JSONObject answer = new JSONObject();
        answer.put("code", code);
        answer.put("message", message);
        return answer;
    }
}
