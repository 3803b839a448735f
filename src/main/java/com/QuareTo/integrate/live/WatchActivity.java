/*
 * Runs a viewer's session in a live room. onCreate reads the launch intent, builds the views and
 * listeners, then starts a callback chain: fetch a user signature, log in, list rooms, enter the
 * room, and load the viewer's like and sign-in state. Chat travels as JSON-serialized Message
 * objects over the room's text channel. Both local sends and received texts pass through
 * addMessageList, which turns join, exit, roster, avatar and host-exit messages into list rows,
 * counter updates or closing the screen. Button handlers flip flags such as isMute and
 * isOrientation, and refreshBtn redraws every icon from those flags.
 */
package com.QuareTo.integrate.live;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.QuareTo.integrate.dialog.TextMsgInputDialog;
import com.QuareTo.integrate.live.roomutil.commondef.LoginInfo;
import com.QuareTo.integrate.live.roomutil.commondef.PusherInfo;
import com.QuareTo.integrate.live.roomutil.commondef.RoomInfo;
import com.QuareTo.integrate.message.Message;
import com.QuareTo.integrate.message.MessageAdapter;
import com.PanGuDangJian.R;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.facebook.drawee.view.SimpleDraweeView;
import com.tencent.rtmp.ui.TXCloudVideoView;

import java.util.ArrayList;
import java.util.List;

/**
 * Serves as the click listener for every button and the member counter, and dispatches on the view
 * id in onClick.
 */
public class WatchActivity extends Activity implements View.OnClickListener{
    private String TAG = WatchActivity.class.getSimpleName();
    /**
     * True while the message list is shown; the danmu button flips it after changing visibility,
     * and refreshBtn picks the icon from it.
     */
    private boolean isDanmu=true;

    protected TXCloudVideoView videoView;
    protected TXCloudVideoView videoView2;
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
     * Full-width text entry dialog; its send listener wraps non-empty input in a "text" Message.
     */
    private  TextMsgInputDialog inputDialog;
    private MessageAdapter adapter;
    /**
     * Backing list of the adapter; all additions go through addMessageList, which ends with
     * notifyDataSetChanged.
     */
    private List<Message> messageList;
    protected SimpleDraweeView imageHead;
    protected TextView textName;
    protected TextView textNumber;

    private UserListDialog dialog;
    /**
     * The one room client for this screen; created in init before any listener or login call uses
     * it.
     */
    private LiveRoom liveRoom;
    /**
     * Login identity: uid followed by the current epoch seconds, so uid "42" at 1000 seconds gives
     * "421000". Sessions of the same uid started at least a second apart log in under different
     * IDs.
     */
    private String randomUid;
    /**
     * The viewer's own profile, sent as the content of join and exit messages.
     */
    private LiveUser liveUser;
    private String roomId;
    private String uid;
    private String name;
    private String liveName;
    private String icon;

    /**
     * True when landscape was last requested by the orientation button.
     */
    private boolean isOrientation;
    private boolean isMute;
    /**
     * Set only after joinPusher succeeds and cleared only after quitPusher succeeds. It decides
     * which dialog the link button shows and whether exit quits co-hosting first.
     */
    private boolean isBeingLinkMic;
    private boolean isLike;
    private boolean isSign;
    /**
     * Counts failed setLiveInfo calls and is never reset, so the retry limit spans the whole
     * activity.
     */
    private int enterLiveInfoTries;

    /**
     * Room roster, replaced as a whole by each "system" message; finish clears it and sets it to
     * null.
     */
    private List<LiveUser> users;
    protected LinearLayout viewNumber;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order matters: init creates the adapter and liveRoom that initView and initListener
        // use, and login runs last so its callbacks find the views ready.
        super.onCreate(savedInstanceState);
        // Keeps the screen awake while the stream plays; the same flag is added again after setup.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.setContentView(R.layout.activity_watch);
        init();
        initView();
        initListener();
        liveRoomLogin();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void init() {
        messageList = new ArrayList<>();
        adapter = new MessageAdapter(this, messageList);
        liveRoom = new LiveRoom(this);
        // All launch data comes from string extras; a missing extra leaves the field null.
        roomId = getIntent().getStringExtra("roomId");
        uid = getIntent().getStringExtra("uid");
        randomUid = uid + System.currentTimeMillis() / 1000;
        name = getIntent().getStringExtra("name");
        liveName = getIntent().getStringExtra("liveName");
        icon = getIntent().getStringExtra("icon");

        liveUser = new LiveUser();
        liveUser.setUid(uid);
        liveUser.setName(name);
        liveUser.setIcon(icon);
        users = new ArrayList<>();
    }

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
        textNumber = findViewById(R.id.text_number);
        // Created once here; showInputMsgDialog resizes it to the display width each time it
        // opens.
        inputDialog = new TextMsgInputDialog(this, R.style.InputDialog);
        listMessage.setAdapter(adapter);
        // Always scrolls to the bottom so the newest message stays in view.
        listMessage.setTranscriptMode(AbsListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
        imageHead = findViewById(R.id.image_head);
        textName = findViewById(R.id.text_name);
        textName.setText(liveName);
        viewNumber = findViewById(R.id.view_number);
    }

    private void initListener() {
        btnDz.setOnClickListener(this);
        btnSign.setOnClickListener(this);
        btnDanmu.setOnClickListener(this);
        btnLinkVoice.setOnClickListener(this);
        btnSwitch.setOnClickListener(this);
        btnVoice.setOnClickListener(this);
        btnClose.setOnClickListener(this);
        btnOrientation.setOnClickListener(this);
        btnKeyboard.setOnClickListener(this);
        viewNumber.setOnClickListener(this);
        inputDialog.setmOnTextSendListener(new TextMsgInputDialog.OnTextSendListener() {
            @Override
            public void onTextSend(String msg, boolean tanmuOpen) {
                // Empty input is dropped; the tanmuOpen flag is not used.
                if (!TextUtils.isEmpty(msg)) {
                    //发送弹幕,发送消息
                    Message message = new Message();
                    message.setType("text");
                    message.setName(name);
                    message.setContent(msg);
                    // sendMessage shows the message locally first and then broadcasts it.
                    sendMessage(message);
                }
            }
        });
        // Only incoming text messages and kick-outs are acted on; the other room events are
        // no-ops.
        liveRoom.setLiveRoomListener(new ILiveRoomListener() {
            @Override
            public void onError(int errorCode, String errorMessage) {

            }

            @Override
            public void onDebugLog(String log) {

            }

            @Override
            public void onGetPusherList(List<PusherInfo> pusherInfoList) {

            }

            @Override
            public void onPusherJoin(PusherInfo pusherInfo) {

            }

            @Override
            public void onPusherQuit(PusherInfo pusherInfo) {

            }

            @Override
            public void onRecvRoomTextMsg(String roomID, String userID, String userName, String userAvatar, String message) {
                Log.i(TAG, "收到消息:" + message);
                // The text is parsed as a JSON Message by the String overload; unparsable text is
                // logged and dropped.
                addMessageList(message);
            }

            @Override
            public void onRecvRoomCustomMsg(String roomID, String userID, String userName, String userAvatar, String cmd, String message) {

            }

            @Override
            public void onRecvJoinPusherRequest(String userID, String userName, String userAvatar) {

            }

            @Override
            public void onRoomClosed(String roomID) {

            }

            @Override
            public void onKickOut() {
                // Being kicked out ends co-hosting through the same quitPusher path as a manual
                // stop.
                stopLinkMic();
            }
        });
    }

    @Override
    public void onClick(View view) {
        // The member counter is handled before the switch. Nothing opens while the roster is
        // empty, and one dialog is reused with the latest list.
        if(view.getId()==R.id.view_number){
            if(users!=null&&users.size()>0) {
                if (dialog == null) {
                    dialog = new UserListDialog(this);
                }
                dialog.setLiveUserList(users);
                dialog.show();
            }
        }

        switch (view.getId()) {
            case R.id.btn_close:
                exit();
                break;
            case R.id.btn_keyboard:
                showInputMsgDialog();
                break;
            case R.id.btn_sign:
                // Sign-in is sent with type "1" only while not yet signed in; the flag is set on
                // the UI thread after the server confirms.
                if(!isSign&&liveRoom!=null){
                    //点击签到
                    liveRoom.sign(roomId, uid,"1", new LiveRoom.CommonCallback() {
                        @Override
                        public void onError(int errCode, String errInfo) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(WatchActivity.this, errInfo, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(String msg, String data) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isSign = true;
                                    refreshBtn();
                                    Toast.makeText(WatchActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });
                }
                break;
            case R.id.btn_voice:
                // Toggles playback mute and updates the speaker icon.
                isMute = !isMute;
                liveRoom.setMute(isMute);
                refreshBtn();
                break;
            case R.id.btn_orientation:
                // Landscape sets both the capture rotation and the render rotation to 270;
                // portrait sets both to 0.
                isOrientation = !isOrientation;
                if (isOrientation) {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                    liveRoom.setRotation(270);
                    liveRoom.setRenderRotation(270);
                } else {
                    setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                    liveRoom.setRotation(0);
                    liveRoom.setRenderRotation(0);
                }
                refreshBtn();

                break;
            case R.id.btn_danmu:
                // Hides or shows the list, then flips the flag so refreshBtn draws the icon for
                // the new state.
                if(isDanmu){
                    listMessage.setVisibility(View.INVISIBLE);
                }else{
                    listMessage.setVisibility(View.VISIBLE);
                }
                isDanmu=!isDanmu;
                refreshBtn();
                break;
            case R.id.btn_switch:
                liveRoom.switchCamera();
                break;
            case R.id.btn_dz:
                // A like goes through the same sign call with type "2". Unlike sign-in, isLike is
                // not checked first, so each tap sends another request.
                if(liveRoom!=null){
                    //点赞
                    liveRoom.sign(roomId, uid,"2", new LiveRoom.CommonCallback() {
                        @Override
                        public void onError(int errCode, String errInfo) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(WatchActivity.this, errInfo, Toast.LENGTH_SHORT).show();
                                }
                            });
                        }

                        @Override
                        public void onSuccess(String msg, String data) {
                            runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    isLike = true;
                                    refreshBtn();
                                    Toast.makeText(WatchActivity.this, msg, Toast.LENGTH_SHORT).show();
                                }
                            });

                        }
                    });
                }
                break;
            case R.id.btn_link_voice:
                // The link button offers to request co-hosting or to end it, depending on
                // isBeingLinkMic.
                if (!isBeingLinkMic) {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WatchActivity.this).setTitle("提示").setMessage("是否要申请和主播连麦").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            startLinkMic();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                    // getButton only returns the buttons once the dialog exists, so the text
                    // colours are set after show.
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                } else {
                    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WatchActivity.this).setTitle("提示").setMessage("是否要断开连麦").setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            stopLinkMic();
                        }
                    }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    AlertDialog alertDialog = dialogBuilder.create();
                    alertDialog.show();
                    alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
                    alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);
                }


                break;
        }

    }

    /**
     * Redraws all five toggle icons from the current flags, so every handler that changes a flag
     * calls it afterwards. Network callbacks reach it through runOnUiThread because it touches
     * views.
     */
    private void refreshBtn() {
        if (isMute) {
            btnVoice.setImageResource(R.drawable.ic_voice_o);
        } else {
            btnVoice.setImageResource(R.drawable.ic_voice_c);
        }
        if (isOrientation) {
            btnOrientation.setImageResource(R.drawable.ic_orientation_v);
        } else {
            btnOrientation.setImageResource(R.drawable.ic_orientation_l);
        }
        if (isDanmu) {
            btnDanmu.setImageResource(R.drawable.ic_danmu_o);
        } else {
            btnDanmu.setImageResource(R.drawable.ic_danmu_c);
        }
        if (isLike) {
            btnDz.setImageResource(R.drawable.ic_dz_s);
        } else {
            btnDz.setImageResource(R.drawable.ic_dz_n);
        }
        if (isSign) {
            btnSign.setImageResource(R.mipmap.pic);
        } else {
            btnSign.setImageResource(R.drawable.ic_sign);
        }

    }

    @Override
    public void finish() {
        stopRtmpPublish();
        if (users != null) {
            users.clear();
            users = null;
        }

        super.finish();
        System.gc();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    public void stopRtmpPublish() {
        // Stops only the local camera preview and does nothing when liveRoom is null.
        if (liveRoom != null) {
            liveRoom.stopLocalPreview();
        }
    }


    private void showInputMsgDialog() {
        // Sets the dialog width to the display width before each show and asks for the soft
        // keyboard to open with it.
        WindowManager windowManager = getWindowManager();
        Display display = windowManager.getDefaultDisplay();
        WindowManager.LayoutParams lp = inputDialog.getWindow().getAttributes();
        lp.width = display.getWidth(); //设置宽度
        inputDialog.getWindow().setAttributes(lp);
        inputDialog.setCancelable(true);
        inputDialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        inputDialog.show();
    }

    private void liveRoomLogin() {
        // First step of the login chain: get a signature for randomUid. On failure the user sees a
        // toast and the screen closes.
        liveRoom.getUserSign("https://room.qcloud.com/weapp/live_room", randomUid, new LiveRoom.CommonCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(WatchActivity.this, "加入房间失败", Toast.LENGTH_SHORT).show();
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess(String msg, String sig) {
                // Logs in with randomUid, the fetched signature and the viewer's name. Success
                // continues to getRoomList; failure shows a toast and closes the screen.
                LoginInfo loginInfo = new LoginInfo();
                loginInfo.sdkAppID = 0L;// 必填项，用户的 sdkAppId
                loginInfo.userID = randomUid;// 必填项，用户 ID
                loginInfo.userSig = sig;// 必填项，用户 userSig
                loginInfo.accType = "YOUR_ACC_TYPE";// 必填项，用户 AccType
                loginInfo.userName = name;// 非必填项，用户昵称
                loginInfo.userAvatar = "";// 非必填项，用户头像链接
                liveRoom.login("https://room.qcloud.com/weapp/live_room", loginInfo, new LiveRoom.LoginCallback() {
                    @Override
                    public void onError(int errCode, String errInfo) {
                        Log.e(TAG, "errCode:" + errCode + " errInfo:" + errInfo);
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Toast.makeText(WatchActivity.this, "加入房间失败", Toast.LENGTH_SHORT).show();
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onSuccess(String userId) {
                        Log.i(TAG, "登入成功:" + userId);
                        // The room list is fetched only after a successful login.
                        getRoomList();
                    }
                });
            }
        });
    }

    private void startLinkMic() {
        // The second video view is shown before the request so a surface is ready for the preview.
        // It is hidden again on rejection, timeout or error.
        videoView2.setVisibility(View.VISIBLE);
        liveRoom.requestJoinPusher(10, new LiveRoom.RequestJoinPusherCallback() {
            @Override
            public void onAccept() {
                Toast.makeText(WatchActivity.this, "主播同意你的连麦请求", Toast.LENGTH_SHORT).show();
                // After the host accepts, the local camera previews into videoView2 with all
                // beauty values at 0, then joinPusher publishes. isBeingLinkMic becomes true only
                // when that succeeds.
                liveRoom.startLocalPreview(videoView2);
                liveRoom.setBeautyFilter(0, 0, 0, 0);
                liveRoom.joinPusher(new LiveRoom.JoinPusherCallback() {
                    @Override
                    public void onError(int errCode, String errInfo) {
                        videoView2.setVisibility(View.GONE);
                        Toast.makeText(WatchActivity.this, "连麦失败：" + errInfo, Toast.LENGTH_SHORT).show();
                    }

                    @Override
                    public void onSuccess() {
                        isBeingLinkMic = true;
                    }
                });
            }

            @Override
            public void onReject(String reason) {
                videoView2.setVisibility(View.GONE);
                Toast.makeText(WatchActivity.this, "主播拒绝你的连麦请求", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onTimeOut() {
                videoView2.setVisibility(View.GONE);
                Toast.makeText(WatchActivity.this, "连麦请求超时，主播没有做出回应", Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onError(int code, String errInfo) {
                videoView2.setVisibility(View.GONE);
                Toast.makeText(WatchActivity.this, "连麦请求失败：" + errInfo, Toast.LENGTH_SHORT).show();
            }
        });
    }

    private void stopLinkMic() {
        // A failed quit is ignored and leaves isBeingLinkMic true, so the link button still offers
        // to disconnect.
        liveRoom.quitPusher(new LiveRoom.QuitPusherCallback() {
            @Override
            public void onError(int errCode, String errInfo) {

            }

            @Override
            public void onSuccess() {
                isBeingLinkMic = false;
            }
        });
    }

    private void getRoomList() {
        // Fetches up to 20 rooms from offset 0 and only logs them. enterRoom runs only on success;
        // on failure only a log line is written.
        liveRoom.getRoomList(0, 20, new LiveRoom.GetRoomListCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "errCode:" + errCode + " errInfo:" + errInfo);
            }

            @Override
            public void onSuccess(ArrayList<RoomInfo> roomList) {
                Log.e(TAG, "房间列表:" + JSON.toJSONString(roomList));
                enterRoom();
            }
        });
    }

    private void enterRoom() {
        // Plays the room's stream into videoView. Error code 10010 gets its own toast, any other
        // error a generic one, and both close the screen.
        liveRoom.enterRoom(roomId, videoView, new LiveRoom.EnterRoomCallback() {
            @Override
            public void onError(final int errCode, final String errInfo) {
                Log.e(TAG, "errCode:" + errCode + " errInfo:" + errInfo);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (errCode == 10010) {
                            Toast.makeText(WatchActivity.this, "该直播已结束，请稍后观看回放", Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(WatchActivity.this, "加入房间失败", Toast.LENGTH_SHORT).show();
                        }
                        finish();
                    }
                });
            }

            @Override
            public void onSuccess() {
                Log.e(TAG, "加入房间成功");
                // Once inside, the viewer broadcasts a join message carrying liveUser, which other
                // clients render as an entry row, and then loads the like and sign-in state.
                Message message = new Message();
                message.setType("join");
                message.setContent(liveUser);
                message.setName(name);
                sendMessage(message);
                setEnterLiveInfo();

            }
        });
    }

    private void setEnterLiveInfo() {
        // Fetches the viewer's like and sign-in state for this room. Retries happen directly from
        // the error callback.
        liveRoom.setLiveInfo(roomId,uid, new LiveRoom.CommonCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                // Three tries at most, so a server that keeps failing is not flooded.
                if (++enterLiveInfoTries < 3) {
                    setEnterLiveInfo();
                }
            }

            @Override
            public void onSuccess(String msg, String data) {
                // The data string is parsed as a JSON object, and its integer fields isLike and
                // type set the local like and sign-in flags.
                JSONObject object = JSON.parseObject(data);
               int  isLike=object.getInteger("isLike");
               int type=object.getInteger("type");
               if(isLike==1){
                   WatchActivity.this.isLike=false;
               }else{
                   WatchActivity.this.isLike=true;
               }
                   if(type==1){
                    WatchActivity.this.isSign=false;
                   }else{
                    WatchActivity.this.isSign=true;
                }

                // The flags may change off the UI thread, so the icon refresh is posted to it.
                runOnUiThread(new Runnable() {
                   @Override
                   public void run() {
                       refreshBtn();
                   }
               });

            }
        });
    }
    /**
     * The message is added locally before sending, so the sender sees it right away even if the
     * send fails. The whole Message is serialized to JSON as the room text.
     */
    private void sendMessage(Message message){
        addMessageList(message);
        liveRoom.sendRoomTextMsg(JSON.toJSONString(message), new LiveRoom.SendTextMessageCallback() {
            @Override
            public void onError(int errCode, String errInfo) {
                Log.e(TAG, "发送信息失败: errcode:" + errCode + " errInfo:" + errInfo);
            }

            @Override
            public void onSuccess() {

            }
        });
    }

    /**
     * Dispatches on the message type. Join and exit become nameless text rows: a join from "A"
     * adds a row reading "A" followed by the entry phrase. Text is added as is. System, avatar and
     * host-exit messages change state instead of adding rows. Unknown types only trigger a
     * refresh.
     */
    private void addMessageList(Message message) {
        String type = message.getType();
        if ("join".equals(type)) {
            Message join = new Message();
            join.setName("");
            join.setType("text");
            join.setContent(message.getName() + "进入直播间");
            messageList.add(join);
        } else if ("text".equals(type)) {
            messageList.add(message);
        } else if ("exit".equals(type)) {
            Message exit = new Message();
            exit.setName("");
            exit.setType("text");
            exit.setContent(message.getName() + "退出直播间");
            messageList.add(exit);
        } else if("system".equals(type)){
            try {
                // The generic content object is serialized and re-parsed to turn it into a
                // LiveUser list. If parsing fails, the old roster is kept, but the counter is
                // still rewritten from it.
                List<LiveUser>list= JSON.parseArray(JSON.toJSONString(message.getContent()),LiveUser.class);
                users.clear();
                users.addAll(list);
            }catch(Exception e){
                e.printStackTrace();
            }
            textNumber.setText(users.size()+"人");
            System.out.println("---房间人数"+users.size());

        }else if("liveexit".equals(type)){
            // The host ended the stream, so the viewer is told and the screen closes.
            Toast.makeText(this,"主播已经结束直播",Toast.LENGTH_SHORT).show();
            finish();
        }else if("icon".equals(type)){
           // The content is read as the host avatar URI; empty content leaves the image as it is.
           if(!TextUtils.isEmpty(message.getContent().toString()))
            imageHead.setImageURI(Uri.parse(message.getContent().toString()));
        }
        // Runs for every type, including those that added no row.
        adapter.notifyDataSetChanged();
    }

    private void addMessageList(String message) {
        // Entry point for raw room text: it parses the JSON into a Message and dispatches it; a
        // malformed payload is logged and ignored.
        try {
            Message msg = JSON.parseObject(message, Message.class);
            addMessageList(msg);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onBackPressed() {
        // Back goes through the same confirmation as the close button, so the screen never closes
        // without it.
        exit();
    }

    private void exit() {
        // On confirm, co-hosting is ended if active, an exit message is broadcast, and the room is
        // left. finish runs whether exitRoom succeeds or fails.
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(WatchActivity.this).setTitle("提示").setMessage("是否要退出直播间").setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();
                if (isBeingLinkMic) {
                    stopLinkMic();
                }
                try{
                    Message message = new Message();
                    message.setType("exit");
                    message.setName(name);
                    message.setContent(liveUser);
                    sendMessage(message);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                liveRoom.exitRoom(new LiveRoom.ExitRoomCallback() {
                    @Override
                    public void onError(int errCode, String errInfo) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                finish();
                            }
                        });
                    }

                    @Override
                    public void onSuccess() {
                        finish();
                    }
                });
            }
        }).setNegativeButton("取消", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog alertDialog = dialogBuilder.create();
        alertDialog.show();
        alertDialog.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(Color.BLACK);
        alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(Color.BLACK);

    }
}
