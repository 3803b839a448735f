/*
 * Runs the presenter's side of a live broadcast: it signs in to a room service, shows the local
 * camera preview, creates the room and lets one viewer join as a second video stream. onCreate
 * reads the intent extras, binds views and listeners, then chains getUserSign, login,
 * startLocalPreview, createRoom and setLiveInfo with status "2"; a failure in the sign, login or
 * create steps shows a toast and finishes. Incoming room text messages are JSON with a "type"
 * field: join and exit update the audience list, add a system line to the chat and schedule
 * delayed background broadcasts of that list and of the host icon. The isBeingLinkMic flag is
 * shared by the request dialogs, the room listener callbacks, the link button and a Handler
 * timeout, and limits the screen to one pending or active linked viewer. Ending goes through
 * exit(), which sends a "liveexit" message, leaves the room and reports status "3" before
 * finishing.
 */
package com.QuareTo.integrate.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.QuareTo.integrate.dialog.TextMsgInputDialog;
import com.QuareTo.integrate.live.roomutil.commondef.LoginInfo;
import com.QuareTo.integrate.live.roomutil.commondef.PusherInfo;
import com.QuareTo.integrate.message.MessageAdapter;
import com.PanGuDangJian.R;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the click listener for the toolbar buttons and the audience count registered in
 * initListener; the linked viewer's video view has its own listener.
 */
public class LiveActivity extends Activity implements View.OnClickListener {
    /**
     * Used for both getUserSign and login, so the signature and the login go to the same endpoint.
     */
    private static final String CONFIG_URL = "https://room.qcloud.com/weapp/live_room";
    /**
     * Receives the local camera preview once login succeeds.
     */
    protected TXCloudVideoView videoView;
    protected ImageView btnClose;
    protected ImageView btnSign;
    protected ImageView btnDz;
    protected ImageView btnOrientation;
    protected ImageView btnSwitch;
    protected ImageView btnKeyboard;
    protected ImageView btnDanmu;
    protected ImageView btnVoice;
    protected ImageView btnLinkVoice;
    protected ListView listMessage;
    /**
     * Hidden until onPusherJoin shows it for the linked viewer; tapping it during a link offers to
     * kick that viewer.
     */
    protected TXCloudVideoView videoView2;
    protected SimpleDraweeView imageHead;
    protected TextView textName;
    protected TextView textNumber;
    private TextMsgInputDialog inputDialog;
    /**
     * Set to null in onDestroy, so sendMessage and stopRtmpPublish check it before use.
     */
    private LiveRoom liveRoom;
    private String TAG = LiveActivity.class.getSimpleName();
    /**
     * Mirrors the mute state last passed to liveRoom.setMute; refreshBtn reads it for the voice
     * icon.
     */
    private boolean isMute;
    /**
     * Set true as soon as a request dialog opens, so a second request is rejected while the first
     * is still pending; cleared on reject, on pusher quit, by the handler timeout or by the link
     * button.
     */
    private boolean isBeingLinkMic;
    /**
     * True while the chat list is visible, which is its state at start.
     */
    private boolean isDanmu = true;
    /**
     * True once landscape has been requested with the orientation button.
     */
    private boolean isOrientation;
    private String roomId;
    /**
     * Identity used to sign, log in and report status "2"; the plain uid is used only when
     * reporting the end of the broadcast.
     */
    private String randomUid;
    private String uid;
    private String name;
    private String icon;
    private UserListDialog dialog;
    private String title;
    /**
     * Backing list of adapter; each change is followed by notifyDataSetChanged so the list view
     * redraws.
     */
    private List<com.QuareTo.integrate.message.Message> messageList;
    /**
     * Audience list kept unique by uid through addUser and removeUser; set to null in onDestroy,
     * after which both are no-ops.
     */
    private List<LiveUser> users;
    private MessageAdapter adapter;
    /**
     * userID of the current linked viewer, reset to "" on quit; used to kick the viewer and to
     * rotate the viewer's player.
     */
    private String linkUserId;
    /**
     * Message 0 is the link timeout: it is posted 10 seconds after a request is accepted and
     * removed by onPusherJoin and onDestroy, so if the viewer's stream never arrives the flag is
     * freed and new requests are let through again.
     */
    private Handler handler = new Handler() {
        @Override
        public void dispatchMessage(Message msg) {
            switch (msg.what) {
                case 0:
                    isBeingLinkMic = false;
                    break;
            }
        }
    };
    protected LinearLayout viewNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: init builds the adapter and reads name and icon, which initView uses;
        // initListener needs the views and liveRoom; the login chain comes last since its
        // callbacks use all of them.
        super.onCreate(savedInstanceState);
        super.setContentView(R.layout.activity_live);
        init();
        initView();
        initListener();
        liveRoomLogin();
        // 常亮
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Builds the message list, adapter and room object before any view is bound.
     */
    private void init() {
        messageList = new ArrayList<>();
        adapter = new MessageAdapter(LiveActivity.this, messageList);
        liveRoom = new LiveRoom(this);
        roomId = getIntent().getStringExtra("roomId");
        uid = getIntent().getStringExtra("uid");
        // 用户ID加上当前时间（秒）
        randomUid = uid + System.currentTimeMillis() / 1000;
        name = getIntent().getStringExtra("name");
        title = getIntent().getStringExtra("title");
        icon = getIntent().getStringExtra("icon");
        users = new ArrayList<>();
    }

    /**
     * Binds the views, attaches the adapter and shows the host's name and icon.
     */
    private void initView() {
        videoView = findViewById(R.id.video_view);
        videoView2 = findViewById(R.id.video_view2);
        btnClose = findViewById(R.id.btn_close);
        btnSign = findViewById(R.id.btn_sign);
        btnDz = findViewById(R.id.btn_dz);
        btnOrientation = findViewById(R.id.btn_orientation);
        btnSwitch = findViewById(R.id.btn_switch);
        btnKeyboard = findViewById(R.id.btn_keyboard);
        btnDanmu = findViewById(R.id.btn_danmu);
        btnVoice = findViewById(R.id.btn_voice);
        btnLinkVoice = findViewById(R.id.btn_link_voice);
        listMessage = findViewById(R.id.list_message);
        inputDialog = new TextMsgInputDialog(this, R.style.InputDialog);
        imageHead = findViewById(R.id.image_head);
        textName = findViewById(R.id.text_name);
        textNumber = findViewById(R.id.text_number);
        listMessage.setAdapter(adapter);
        // Always-scroll mode keeps the newest chat line in view each time the adapter is notified.
        listMessage.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        textName.setText(name);
        // The header image is left unchanged when no icon extra was given.
        if (!TextUtils.isEmpty(icon)) {
            imageHead.setImageURI(Uri.parse(icon));
        }

        viewNumber = findViewById(R.id.view_number);
    }

    /**
     * Registers the toolbar clicks, the kick-viewer tap, the chat input and the room event
     * listener.
     */
    private void initListener() {
        viewNumber.setOnClickListener(this);
        btnSign.setOnClickListener(this);
        btnDanmu.setOnClickListener(this);
        btnLinkVoice.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnVoice.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnOrientation.setOnClickListener(this);
        btnKeyboard.setOnClickListener(this);

        videoView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only offers the kick dialog while a linked viewer is known.
                if (isBeingLinkMic && !TextUtils.isEmpty(linkUserId)) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this)
                            .setTitle("提示")//设置对话框标题

                            .setMessage("是否断开该连麦观众")//设置显示的内容

                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮

                                @Override
                                public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                    dialog.dismiss();
                                    // Neither the view nor linkUserId is touched here;
                                    // onPusherQuit hides the view and clears them.
                                    liveRoom.kickoutSubPusher(linkUserId);
                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮

                                @Override
                                public void onClick(DialogInterface dialog, int which) {//响应事件
                                    dialog.dismiss();
                                }

                            });
                    AlertDialog alertDialog = builder.create();

                    alertDialog.show();//在按键响应事件中显示此对话框

                    // getButton only returns the buttons once the dialog has been shown, which is
                    // why the colours are set after show().
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);

                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                }
            }
        });
        inputDialog.setmOnTextSendListener(new TextMsgInputDialog.OnTextSendListener() {
            @Override
            public void onTextSend(String msg, boolean tanmuOpen) {
                // Empty text is dropped; otherwise the line is shown locally at once and then
                // broadcast to the room.
                if (!TextUtils.isEmpty(msg)) {
                    com.QuareTo.integrate.message.Message message = new com.QuareTo.integrate.message.Message();
                    message.setType("text");
                    message.setName(name);
                    message.setContent(msg);
                    messageList.add(message);
                    adapter.notifyDataSetChanged();
                    sendMessage(message);
                }
            }
        });

        liveRoom.setLiveRoomListener(new ILiveRoomListener() {
            @Override
            public void onGetPusherList(List<PusherInfo> pusherList) {

            }

            @Override
            public void onPusherJoin(PusherInfo pusherInfo) {
                // The viewer's stream has arrived, so the pending 10 second timeout is cancelled
                // and the flag stays set for the whole link.
                isBeingLinkMic = true;
                handler.removeMessages(0);
                linkUserId = pusherInfo.userID;
                videoView2.setVisibility(View.VISIBLE);
                // Plays the viewer's stream in videoView2; start and error results are not acted
                // on.
                liveRoom.addRemoteView(videoView2, pusherInfo, new LiveRoom.RemoteViewPlayCallback() {
                    @Override
                    public void onPlayBegin() {
                    }

                    @Override
                    public void onPlayError() {
                    }
                });
            }

            @Override
            public void onPusherQuit(PusherInfo pusherInfo) {
                // Frees the link slot and hides the second view so a new request can be accepted.
                isBeingLinkMic = false;
                linkUserId = "";
                liveRoom.deleteRemoteView(pusherInfo);
                videoView2.setVisibility(View.GONE);
            }

            @Override
            public void onRecvJoinPusherRequest(String userID, String userName, String userAvatar) {
                // A request that arrives while another is pending or linked is rejected at once.
                if (isBeingLinkMic) {
                    liveRoom.rejectJoinPusher(userID, "已经在连麦中");
                } else {
                    // The slot is reserved before the host answers, so requests arriving while
                    // this dialog is open are rejected.
                    isBeingLinkMic = true;
                    AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this)
                            .setTitle("提示")//设置对话框标题

                            .setMessage("收到" + userName + "的连麦请求，是否同意"
                            )//设置显示的内容

                            .setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮

                                @Override
                                public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                                    dialog.dismiss();
                                    // Starts the 10000 ms timeout before accepting; onPusherJoin
                                    // cancels it when the viewer's stream arrives.
                                    handler.sendEmptyMessageDelayed(0, 10000);
                                    liveRoom.acceptJoinPusher(userID);
                                }

                            }).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮

                                @Override
                                public void onClick(DialogInterface dialog, int which) {//响应事件
                                    dialog.dismiss();
                                    // Declining frees the slot again.
                                    isBeingLinkMic = false;
                                    liveRoom.rejectJoinPusher(userID, "拒绝连麦申请");
                                }

                            });
                    AlertDialog alertDialog = builder.create();

                    alertDialog.show();

                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);

                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                }

            }

            @Override
            public void onKickOut() {

            }

            @Override
            public void onRecvRoomTextMsg(String roomID, String userID, String userName, String userAvatar, String message) {
                Log.i(TAG, "收到消息:" + message);
                // The payload must be a JSON object; types other than join, text and exit add
                // nothing but still reach the notify at the end.
                JSONObject jsonObject = JSON.parseObject(message);
                String type = jsonObject.getString("type");
                if ("join".equals(type)) {
                    com.QuareTo.integrate.message.Message message_temp = new com.QuareTo.integrate.message.Message();
                    message_temp.setName("系统");
                    message_temp.setType("text");
                    message_temp.setContent("`" + "欢迎" + jsonObject.getString("name") + "加入房间" + "`");
                    messageList.add(message_temp);
                    //添加
                    try {
                        // The "content" field holds a JSON string of a LiveUser; a parse failure
                        // is only logged, so the welcome line still shows and the count is still
                        // resent.
                        addUser(JSON.parseObject(jsonObject.getString("content"), LiveUser.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Each join rebroadcasts the whole audience list and, after it, the host icon,
                    // so newcomers receive both.
                    numberChange();
                    liveHead();
                } else if ("text".equals(type)) {
                    // A text message maps the whole JSON object back into a Message, the same
                    // shape sendMessage serialises.
                    com.QuareTo.integrate.message.Message message_temp = JSON.parseObject(jsonObject.toJSONString(),
                            com.QuareTo.integrate.message.Message.class);
                    messageList.add(message_temp);
                } else if ("exit".equals(type)) {
                    com.QuareTo.integrate.message.Message message_temp = new com.QuareTo.integrate.message.Message();
                    message_temp.setName("系统");
                    message_temp.setType("text");
                    message_temp.setContent("`" + jsonObject.getString("name") + "退出房间" + "`");
                    messageList.add(message_temp);
                    try {
                        // A user that cannot be parsed or is not in the list leaves the list
                        // unchanged; the count is still resent.
                        removeUser(JSON.parseObject(jsonObject.getString("content"), LiveUser.class));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    numberChange();
                }
                // One notify covers every branch, including messages whose type matched nothing.
                adapter.notifyDataSetChanged();
            }

            @Override
            public void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar, String cmd, String message) {

            }

            @Override
            public void onRoomClosed(String roomID) {

            }

            @Override
            public void onDebugLog(String log) {

            }

            @Override
            public void onError(int errorCode, String errorMessage) {

            }
        });
    }

    /**
     * 横竖屏
     *
     * @param newConfig
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Reads the orientation from the current resources: landscape sets rotation 90, portrait
        // 0, and any other value leaves the rotation as it was.
        super.onConfigurationChanged(newConfig);
        //当前为横屏， 在此处添加额外的处理代码
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            liveRoom.setRotation(90);
        }
        //当前为竖屏， 在此处添加额外的处理代码
        else if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            liveRoom.setRotation(0);
        }
    }

    @Override
    public void onClick(View v) {
        // The audience count has no case in the switch below, so it is handled here and then falls
        // through to default; the dialog opens only when the list is not empty.
        if (v.getId() == R.id.view_number && (users != null && users.size() > 0)) {
            // The dialog is built once and reused, getting the current list on each open.
            if (dialog == null)
                dialog = new UserListDialog(this);
            dialog.setLiveUserList(users);
            dialog.show();
        }
        switch (v.getId()) {
            case R.id.btn_close:
                exit();
                break;
            case R.id.btn_keyboard:
                showInputMsgDialog();
                break;
            case R.id.btn_switch:
                liveRoom.switchCamera();
                break;
            case R.id.btn_link_voice:
                // The link button only flips the flag; no call is made to liveRoom.
                if (isBeingLinkMic) {
                    isBeingLinkMic = false;
                } else {
                    isBeingLinkMic = true;
                }
                break;
            case R.id.btn_voice:
                // Toggles the state, passes it to the room, then updates the icon.
                isMute = !isMute;
                liveRoom.setMute(isMute);
                refreshBtn();
                break;
            case R.id.btn_danmu:
                // INVISIBLE hides the chat but keeps its space in the layout.
                if (isDanmu) {
                    listMessage.setVisibility(View.INVISIBLE);
                } else {
                    listMessage.setVisibility(View.VISIBLE);
                }
                isDanmu = !isDanmu;
                refreshBtn();
                break;
            case R.id.btn_orientation:
                // Landscape uses render rotation 270 and portrait 0; while linked, the viewer's
                // player gets the same rotation, and any exception from finding or rotating it is
                // only logged.
                isOrientation = !isOrientation;
                if (isOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    liveRoom.setRenderRotation(270);
                    if (isBeingLinkMic) {
                        try {
                            liveRoom.getLivePlayer(linkUserId).setRenderRotation(270);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    liveRoom.setRenderRotation(0);
                    if (isBeingLinkMic) {
                        try {
                            liveRoom.getLivePlayer(linkUserId).setRenderRotation(0);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                refreshBtn();
                break;
            default:
        }
    }

    /**
     * Shows the count with the suffix "人", so three users display as "3人".
     */
    private void numberChange() {
        textNumber.setText(users.size() + "人");
        // After a 1 second pause, the whole user list is sent to the room as a "system" message.
        // The thread sends a copy taken here, as the main thread goes on changing users.
        final List<LiveUser> content = new ArrayList<>(users);
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    Thread.sleep(1000);
                    com.QuareTo.integrate.message.Message message = new com.QuareTo.integrate.message.Message();
                    message.setType("system");
                    message.setName("系统");
                    message.setContent(content);
                    sendMessage(message);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }).start();
    }

    /**
     * Sets all three toggle icons from the current flags, so it can be called after any single
     * change.
     */
    private void refreshBtn() {
        if (isMute) {
            btnVoice.setImageResource(R.drawable.ic_voice_o);
        } else {
            btnVoice.setImageResource(R.drawable.ic_voice_c);
        }
        if (isOrientation) {
            btnOrientation.setImageResource(R.drawable.ic_orientation_l);
        } else {
            btnOrientation.setImageResource(R.drawable.ic_orientation_v);
        }
        if (isDanmu) {
            btnDanmu.setImageResource(R.drawable.ic_danmu_o);
        } else {
            btnDanmu.setImageResource(R.drawable.ic_danmu_c);
        }
    }

    @Override
    protected void onDestroy() {
        // The preview is stopped while liveRoom is still set; only then are the references dropped
        // and the pending timeout removed.
        super.onDestroy();
        stopRtmpPublish();
        if (users != null) {
            users.clear();
            users = null;
        }
        if (liveRoom != null) {
            liveRoom = null;
        }
        if (handler != null) {
            handler.removeMessages(0);
            handler = null;
        }
        System.gc();
    }

    /**
     * 停止RTMP直播
     */
    public void stopRtmpPublish() {
        // Does nothing once onDestroy has cleared liveRoom.
        if (liveRoom != null) {
            liveRoom.stopLocalPreview();
        }
    }

    /**
     * 快捷输入框
     */
    private void showInputMsgDialog() {
        // Widens the input dialog to the full display width and asks for the soft keyboard to show
        // when it opens.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = inputDialog.getWindow().getAttributes();
        lp.width = display.getWidth(); //设置宽度
        inputDialog.getWindow().setAttributes(lp);
        inputDialog.setCancelable(true);
        inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        inputDialog.show();
    }

    /**
     * 房间登入
     */
    private void liveRoomLogin() {
        // First step of the login chain; on success the callback's data is used as the user
        // signature.
        liveRoom.getUserSign(CONFIG_URL, randomUid, new LiveRoom.CommonCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LiveActivity.this, "创建房间失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess(String msg, String data) {
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.sdkAppID = 0L;
                loginInfo.userID = randomUid;
                loginInfo.userSig = data;
                loginInfo.accType = "YOUR_ACC_TYPE";
                loginInfo.userName = name;
                // The avatar is sent empty even when an icon extra exists.
                loginInfo.userAvatar = "";

                liveRoom.login(CONFIG_URL, loginInfo, new LiveRoom.LoginCallback() {
                    @Override
                    public void onError(int errCode, String errInfo) {
                        Log.e(TAG, "errCode:" + errCode + " errInfo:" + errInfo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(LiveActivity.this, "创建直播间错误", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String userId) {
                        Log.i(TAG, "登入成功:" + userId);
                        // The local preview starts before the room exists; createRoom follows only
                        // after login succeeds.
                        liveRoom.startLocalPreview(videoView);
                        createRoom();
                    }
                });
            }
        });
    }

    /**
     * 创建房间
     */
    private void createRoom() {
        // Room info is sent as the JSON object {"title": title}; if building it throws, the raw
        // title is sent instead.
        String strInfo = "";
        try {
            //仅限json格式文件，否则展示端无法解析
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("title", title);
            strInfo = jsonObject.toString();
        } catch (Exception e) {
            e.printStackTrace();
            //若直播间信息没有待传内容，直接将房间标题传下去
            strInfo = title;
        }
        // The callback's roomId parameter shadows the field and is the id passed to setLiveInfo.
        liveRoom.createRoom(roomId, strInfo, new LiveRoom.CreateRoomCallback() {
            @Override
            public void onSuccess(String roomId) {
                Log.i(TAG, String.format("创建直播间%s成功", roomId));
                // Reports status "2" under randomUid; neither result is acted on.
                liveRoom.setLiveInfo(roomId, "2", "", randomUid, new LiveRoom.CommonCallback() {
                    @Override
                    public void onError(int errCode, String errInfo) {
                    }

                    @Override
                    public void onSuccess(String msg, String data) {
                    }
                });
            }

            @Override
            public void onError(int errCode, String e) {
                Log.e(TAG, String.format("创建直播间错误, code=%s,error=%s", errCode, e));
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(LiveActivity.this, "创建直播间错误", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }
        });
    }

    /**
     * 发送消息
     *
     * @param message
     */
    private void sendMessage(com.QuareTo.integrate.message.Message message) {
        // The delayed send threads may come after onDestroy has dropped liveRoom.
        if (liveRoom == null) {
            return;
        }
        // The whole Message bean is serialised with fastjson; send results are not acted on.
        liveRoom.sendRoomTextMsg(JSON.toJSONString(message), new LiveRoom.SendTextMessageCallback() {
            @Override
            public void onError(int errCode, String errInfo) {

            }

            @Override
            public void onSuccess() {

            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirm dialog as the close button instead of finishing at
        // once.
        exit();
    }

    /**
     * Asks for confirmation, then ends the broadcast in steps, finishing only when every step
     * succeeds.
     */
    private void exit() {
        AlertDialog.Builder builder = new AlertDialog.Builder(LiveActivity.this)
                .setTitle("提示")//设置对话框标题

                .setMessage("是否要结束直播"
                )//设置显示的内容

                .setPositiveButton("确定", new DialogInterface.OnClickListener() {//添加确定按钮

                    @Override
                    public void onClick(DialogInterface dialog, int which) {//确定按钮的响应事件
                        dialog.dismiss();
                        com.QuareTo.integrate.message.Message message = new com.QuareTo.integrate.message.Message();
                        // The "liveexit" message with content "-1" is sent before exitRoom is
                        // called, while the host is still in the room.
                        message.setType("liveexit");
                        message.setContent("-1");
                        message.setName(name);
                        sendMessage(message);
                        //关闭直播间
                        liveRoom.exitRoom(new LiveRoom.ExitRoomCallback() {
                            @Override
                            public void onError(int errCode, String errInfo) {
                                Log.w(TAG, "exit room error : " + errInfo);
                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(LiveActivity.this, "结束直播失败,请重试", Toast.LENGTH_SHORT).show();
                                    }
                                });
                            }

                            @Override
                            public void onSuccess() {
                                Log.d(TAG, "exit room success ");
                                // Status "3" is reported under the plain uid, not randomUid; the
                                // screen finishes only if this call succeeds, and on any failure
                                // it stays open so the host can retry.
                                liveRoom.setLiveInfo(roomId, "3", "", uid, new LiveRoom.CommonCallback() {
                                    @Override
                                    public void onError(int errCode, String errInfo) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                Toast.makeText(LiveActivity.this, "结束直播失败,请重试", Toast.LENGTH_SHORT).show();
                                            }
                                        });
                                    }

                                    @Override
                                    public void onSuccess(String msg, String data) {
                                        runOnUiThread(new Runnable() {
                                            @Override
                                            public void run() {
                                                finish();
                                            }
                                        });
                                    }
                                });
                            }
                        });
                    }

                }).setNegativeButton("取消", new DialogInterface.OnClickListener() {//添加返回按钮

                    @Override
                    public void onClick(DialogInterface dialog, int which) {//响应事件
                        dialog.dismiss();
                    }

                });
        AlertDialog alertDialog = builder.create();

        alertDialog.show();//在按键响应事件中显示此对话框

        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);

        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
    }

    /**
     * Sends the host icon 1.5 seconds later, after the audience list sent by numberChange at 1
     * second; with no icon nothing is sent.
     */
    private void liveHead() {
        if (!TextUtils.isEmpty(icon)) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(1500);
                        com.QuareTo.integrate.message.Message message = new com.QuareTo.integrate.message.Message();
                        message.setType("icon");
                        message.setName(name);
                        message.setContent(icon);
                        sendMessage(message);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }).start();
        }
    }

    /**
     * Linear scan by uid, so a repeated join of the same uid adds nothing.
     */
    private void addUser(LiveUser user) {
        if (users != null) {
            boolean isNewUser = true;
            for (int i = 0; i < users.size(); i++) {
                if (TextUtils.equals(users.get(i).getUid(), user.getUid())) {
                    isNewUser = false;
                    break;
                }
            }
            if (isNewUser) {
                users.add(user);
            }
        }
    }

    /**
     * Removes only the first entry with a matching uid; an unknown uid leaves the list unchanged.
     */
    private void removeUser(LiveUser user) {
        if (users != null) {
            for (int i = 0; i < users.size(); i++) {
                if (TextUtils.equals(users.get(i).getUid(), user.getUid())) {
                    users.remove(i);
                    break;
                }
            }
        }
    }
}
