/*
 * Connects a Cordova web page to a live video room. execute maps each JavaScript action to a
 * method. startPreview (host) or watch (viewer) places a VideoView behind the WebView and joins
 * the room with a VloudClient, after fetching a token over HTTP. SDK events arrive on
 * clientObserver and streamObserver; they update shared flags and three user maps keyed by userId,
 * and are passed to the single registered page callback as RoomMessage JSON through
 * notifyListener. View, window and stream work is posted to the UI thread, while room messaging
 * and user-list answers run on Cordova's thread pool. release, stopWatch and onDestroy leave the
 * room, clear state and remove the view.
 */
package com.zalmevik.live.plugin;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Rect;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.Toast;

import com.zalmevik.live.plugin.utils.AsyncHttpURLConnection;
import com.zalmevik.live.plugin.utils.PermissionUtils;
import com.zalmevik.live.plugin.utils.RoomMessage;
import com.zalmevik.live.plugin.utils.RoomParameter;
import com.zalmevik.live.plugin.utils.VideoView;
import com.zalmevik.property.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.dalsano.webrtc.Camera1Enumerator;
import org.dalsano.webrtc.CameraEnumerator;
import org.dalsano.webrtc.CameraVideoCapturer;
import org.dalsano.webrtc.sdk.VloudClient;
import org.dalsano.webrtc.sdk.VloudClientImp;
import org.dalsano.webrtc.sdk.VloudClientObserver;
import org.dalsano.webrtc.sdk.VloudStream;
import org.dalsano.webrtc.sdk.VloudStreamImp;
import org.dalsano.webrtc.sdk.VloudStreamObserver;
import org.dalsano.webrtc.sdk.VloudUser;
import org.dalsano.webrtc.sdk.bean.JoinConfig;
import org.dalsano.webrtc.sdk.bean.RoomState;
import org.dalsano.webrtc.sdk.bean.UpdateUserInfo;
import org.dalsano.webrtc.sdk.bean.VloudRoomInfo;
import org.dalsano.webrtc.sdk.bean.VloudStatsReport;
import org.dalsano.webrtc.sdk.bean.VloudStreamConfig;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one room session at a time. Every field below is reset by destroyAndLeaveRoom or replaced
 * by the next startPreview or watch. Host and viewer share the same code paths, branching on
 * mIsHost.
 */
public class HisenseLive extends CordovaPlugin {
    private static final String TAG = "HisenseLive-Plugin";
    /**
     * Appended to serverUrl to form the endpoint the VloudClient is created with in
     * initAndJoinRoom.
     */
    private static final String PROXIES_REQUEST = "/proxies";
    /**
     * getToken builds the token URL as serverUrl followed by this path and then appKey, so appKey
     * must already be in URL-safe form.
     */
    private static final String TOKEN_REQUEST = "/api/auth/token?appkey=";

    /**
     * The ordinal is the public contract: setDisplayMode parses the page's string as an index into
     * values(), so "0" is FULL, "1" APP_FLOAT, "2" SYS_FLOAT and "3" GONE. Reordering the
     * constants changes what the page selects. adjustDisplay acts only on FULL and APP_FLOAT.
     */
    private enum ViewDisplayMode {
        FULL,
        APP_FLOAT,
        SYS_FLOAT,
        GONE,
    }

    /**
     * Created by initView and set to null by destroyView. SDK callbacks check it for null because
     * they can arrive after the view has gone.
     */
    private VideoView mVideoView;

    /**
     * Decor view flags captured in initView before going full screen; showStatusBar writes them
     * back.
     */
    private int mOriginalSystemUiVisibility;

    /**
     * GONE means no video view is attached. initView relies on this to decide whether an older
     * view must be destroyed first.
     */
    private ViewDisplayMode mViewDisplayMode = ViewDisplayMode.GONE;

    /**
     * Holds at most one callback, because registerListener clears the list before adding. Every
     * read and write synchronizes on the list itself.
     */
    private List<CallbackContext> mCbListeners = new ArrayList<>();

    /**
     * Replaced on each startPreview or watch. Read by getToken, the join, openLocalStream and the
     * permission code to identify the local user.
     */
    RoomParameter mRoomParameter;

    /**
     * Camera capturer of the host's local stream. switchCamera does nothing while it is null, and
     * closeLocalStream always clears it.
     */
    private CameraVideoCapturer mVideoCapturer;

    /**
     * Recreated by each initAndJoinRoom, then destroyed and nulled by leaveRoom. Background tasks
     * test it for null before sending.
     */
    VloudClient client;

    /**
     * The host's camera stream. openLocalStream creates it after the room is joined, and onResume
     * publishes it again.
     */
    private VloudStream localStream;

    /**
     * The viewer's chosen stream from another user. It is saved as soon as it is seen, but
     * subscribed only once publication has been announced.
     */
    VloudStream remoteStream;

    /**
     * The stream whose video currently feeds the VideoView renderer. updateCurrentWindowStream is
     * the only method that changes it.
     */
    private VloudStream currentWindowStream;

    /**
     * Makes initGlobals run once per session. destroyAndLeaveRoom uninitializes and resets it, so
     * the next join initializes again.
     */
    private boolean mVloudInitialized = false;

    /**
     * Set by initAndJoinRoom: true for startPreview sessions, false for watch sessions.
     * destroyAndLeaveRoom clears it after the host's farewell message.
     */
    boolean mIsHost = false;

    /**
     * The local user's manage permission. It is set on host join and kept in step by
     * updateUserPermissionLocally; the block and unblock actions require it.
     */
    boolean mIsAdmin;

    /**
     * The local user's last known write permission. execute refuses sendDanmu while it is false.
     */
    private boolean mAllowDanmuSending = true;

    /**
     * Filled on join and by onUserList, onParticipantJoin and onUpdateUser; emptied by
     * clearUserMap on teardown.
     */
    Map<String, UserIdentifier> mRoomAdminUserMap = new HashMap<>(); // 房间下所有拥有管理权限的用户

    /**
     * Re-put on every permission update, so each entry's operateTime is the time of the latest
     * update that left write off.
     */
    private Map<String, UserIdentifier> mDanmuDisabledUserMap = new HashMap<>();  // 房间下所有被禁止发弹幕的用户

    /**
     * Also serves as the baseline that updateUserPermissionLocally compares new permissions
     * against, to decide which change events the page receives.
     */
    private Map<String, UserIdentifier> mAllUserMap = new HashMap<>(); // 房间下所有用户

    /**
     * Used when videoResolution is missing, has fewer than two parts, or fails to parse.
     */
    private static final int DEFAULT_VIDEO_WIDTH = 1280;

    /**
     * Paired with DEFAULT_VIDEO_WIDTH to give 1280x720.
     */
    private static final int DEFAULT_VIDEO_HEIGHT = 720;

    /**
     * A host sets it in publish. A viewer sets it when the STREAM_PUBLISHED room message arrives.
     * saveRemoteStream subscribes immediately only while it is true.
     */
    boolean mPublished; // 是否已推流

    /**
     * Set on the UI thread when a video track is added and cleared when it is removed. publish
     * requires it on the host, and viewers use it to choose between resuming and subscribing.
     */
    boolean mVideoStarted; //视频是否在播放

    /**
     * Used only to log the room start time, which arrives in seconds and is multiplied by 1000 for
     * Date.
     */
    SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINESE);

    /* -------------------------- FLOAT WINDOW START --------------------------*/
    private Rect mFloatWindowRect;
    /* -------------------------- FLOAT WINDOW END --------------------------*/

    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        // Each recognised action returns true and answers through callbackContext, often while the
        // real work is still queued. An unknown action returns false, which Cordova reports to the
        // page as an invalid action.
        if (action.equals("startPreview")) {
            String roomParameterStr = args.getString(0);
            this.startPreview(roomParameterStr, callbackContext);
            return true;
        } else if (action.equals("publish")) {
            this.publish(callbackContext);
            return true;
        } else if (action.equals("setDisplayMode")) {
            String viewDisplayMode = args.getString(0);
            this.setDisplayMode(viewDisplayMode, callbackContext);
            return true;
        } else if (action.equals("switchCamera")) {
            this.switchCamera(callbackContext);
            return true;
        } else if (action.equals("unpublish")) {
            this.unpublish(callbackContext);
            return true;
        } else if (action.equals("release")) {
            this.release(callbackContext);
            return true;
        } else if (action.equals("watch")) {
            String roomParameterStr = args.getString(0);
            this.watch(roomParameterStr, callbackContext);
            return true;
        } else if (action.equals("stopWatch")) {
            this.stopWatch(callbackContext);
            return true;
        } else if (action.equals("registerListener")) {
            this.registerListener(callbackContext);
            return true;
        } else if (action.equals("unregisterListener")) {
            this.unregisterListener(callbackContext);
            return true;
        } else if (action.equals("sendDanmu")) {
            // The local write flag is checked before any thread is used; the page receives the
            // error text "blocked".
            if (!mAllowDanmuSending) {
                Log.e(TAG, "sendDanmu, it is not allowed to send danmu");
                callbackContext.error("blocked");
            } else {
                this.sendDanmu(args.getString(0), callbackContext);
            }
            return true;
        } else if (action.equals("blockDanmuSending")) {
            // args[0] is the target userId. Passing false clears that user's write permission,
            // true restores it.
            this.notifyDanmuSendingPermission(args.getString(0), false, callbackContext);
            return true;
        } else if (action.equals("unblockDanmuSending")) {
            this.notifyDanmuSendingPermission(args.getString(0),true, callbackContext);
            return true;
        } else if (action.equals("addRoomAdmin")) {
            // args[0] is the target userId. The ADD or REMOVE constant decides whether manage is
            // set or cleared.
            this.notifyRoomAdminUpdate(args.getString(0), RoomMessage.RoomAdminUpdateMessage.ADD, callbackContext);
            return true;
        } else if (action.equals("removeRoomAdmin")) {
            this.notifyRoomAdminUpdate(args.getString(0), RoomMessage.RoomAdminUpdateMessage.REMOVE, callbackContext);
            return true;
        } else if (action.equals("getRoomAdminList")) {
            // The three list actions read the maps directly. The type constant becomes the message
            // type of the returned JSON.
            this.runUserListCallback(callbackContext, RoomMessage.ROOM_ADMIN_LIST, mRoomAdminUserMap);
            return true;
        } else if (action.equals("getDanmuDisabledUserList")) {
            this.runUserListCallback(callbackContext, RoomMessage.DANMU_DISABLED_USER_LIST, mDanmuDisabledUserMap);
            return true;
        } else if (action.equals("getAllUserList")) {
            this.runUserListCallback(callbackContext, RoomMessage.ROOM_ALL_USER_LIST, mAllUserMap);
            return true;
        } else if (action.equals("customMessage")) {
            this.customMessage(args.getString(0), callbackContext);
            return true;
        } else if (action.equals("getUserPermission")) {
            // The argument order is reversed relative to the other helpers: the callback comes
            // first, then the userId.
            this.getUserPermission(callbackContext, args.getString(0));
            return true;
        } else if (action.equals("updateStatusBar")) {
            // Only the exact string "1" shows the status bar; any other value hides it.
            this.updateStatusBar("1".equals(args.getString(0)), callbackContext);
            return true;
        }
        return false;
    }

    private void startPreview(String roomParameterStr, CallbackContext callbackContext) {
        // Stored before the permission check, so a later onRequestPermissionResult starts the
        // preview with these parameters.
        mRoomParameter = parseRoomParameter(roomParameterStr);
        Log.d(TAG , "startPreview parameter" + mRoomParameter);
        // When permissions are missing, a request is started and success is returned at once. The
        // preview then starts from onRequestPermissionResult if everything is granted; otherwise
        // the listener receives APP_NO_PERMISSION.
        if (PermissionUtils.requestPermissionsIfNeed(cordova.getActivity(), cordova, this)) {
            callbackContext.success();
        } else {
            startPreviewInner();
            callbackContext.success();
        }
    }

    private void setDisplayMode(final String viewDisplayMode, CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The string is parsed as a ViewDisplayMode ordinal, so "1" selects APP_FLOAT.
                // This runs on the UI thread, after the success below has already been sent.
                adjustDisplay(ViewDisplayMode.values()[Integer.parseInt(viewDisplayMode)]);
            }
        });
        callbackContext.success("setDisplayMode success");
    }

    private void switchCamera(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mVideoCapturer != null) {
                    // The capturer reports whether the new camera faces front. The renderer
                    // mirrors only front-camera frames, matching the choice made in
                    // createCameraCapturer.
                    mVideoCapturer.switchCamera(new CameraVideoCapturer.CameraSwitchHandler() {
                        @Override
                        public void onCameraSwitchDone(boolean isFrontCamera) {
                            // The result is posted back to the UI thread before the renderer is
                            // touched, and the view is checked because teardown may have happened
                            // meanwhile.
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (mVideoView != null) {
                                        mVideoView.getVideoRenderer().setMirror(isFrontCamera);
                                    }
                                }
                            });
                        }

                        @Override
                        public void onCameraSwitchError(String errorDescription) {

                        }
                    });
                }
            }
        });
        // Success only means the switch was queued. Failures reach onCameraSwitchError and are not
        // reported to the page.
        callbackContext.success("switchCamera success");
    }

    private void publish(CallbackContext callbackContext) {
        // Publishing here is an announcement only. The local stream was already published in
        // openLocalStream; viewers subscribe when they receive STREAM_PUBLISHED. A null target is
        // used here, while onParticipantJoin passes one peer's id so late joiners get the same
        // announcement.
        if (mIsHost && mVideoStarted) {
            this.notifyRemoteStreamStatus(null,RoomMessage.STREAM_PUBLISHED);
            this.notifyListener(new RoomMessage(RoomMessage.STREAM_PUBLISHED).toJson());
            mPublished = true;
            callbackContext.success("publish success");
        } else {
            callbackContext.error("Local preview not started!");
        }
    }

    private void unpublish(CallbackContext callbackContext) {
        // Only a host that has published sends STREAM_UNPUBLISHED, which viewers answer by muting
        // the stream. A viewer, or a repeated call, still gets success without any message being
        // sent.
        if (mIsHost) {
            if (mPublished) {
                mPublished = false;
                this.notifyRemoteStreamStatus(null, RoomMessage.STREAM_UNPUBLISHED);
                this.notifyListener(new RoomMessage(RoomMessage.STREAM_UNPUBLISHED).toJson());
            }
        }
        callbackContext.success("unpublish success");
    }

    final void release(CallbackContext callbackContext) {
        // Callers include onDestroy, ROOM_RELEASED room messages and onStreamUnpublished, all with
        // a null callback. The order matters: the room is left while mVideoView still exists so
        // closeRemoteStream can detach the renderer, then the view is removed, and then the page
        // is told.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                destroyAndLeaveRoom();
                destroyView();
                notifyListener(new RoomMessage(RoomMessage.ROOM_RELEASED).toJson());
            }
        });
        if (callbackContext != null) {
            callbackContext.success("release success");
        }
    }

    private void watch(String roomParameterStr, CallbackContext callbackContext) {
        mRoomParameter = parseRoomParameter(roomParameterStr);
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Viewer mode: the view is built without host controls and the join passes false.
                // statisticsStatus is called on the client that initAndJoinRoom has just assigned.
                initView(false);
                initAndJoinRoom(false);
                client.statisticsStatus(true, 1000, 5);
            }
        });
        callbackContext.success("watch success");
    }

    private void stopWatch(CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Same teardown as release; success is sent before the queued work runs.
                destroyAndLeaveRoom();
                destroyView();
                notifyListener(new RoomMessage(RoomMessage.ROOM_RELEASED).toJson());
            }
        });
        callbackContext.success("stopWatch success");
    }

    private void registerListener(CallbackContext callbackContext) {
        // Replaces any earlier listener, so only the newest page callback receives events. The
        // callback is not answered here; notifyListener keeps it open with keepCallback results.
        synchronized (mCbListeners) {
            mCbListeners.clear();
            mCbListeners.add(callbackContext);
        }
    }

    private void unregisterListener(CallbackContext callbackContext) {
        // Drops the current listener whichever context is passed, without answering either one.
        synchronized (mCbListeners) {
            mCbListeners.clear();
        }
    }

    /*-------------------------- Danmu START--------------------------*/
    private void sendDanmu(final String text, final CallbackContext callbackContext) {
        // Runs on the thread pool. The text is wrapped twice: a DanmuMessage with sender id, name,
        // text and current time, inside a ROOM_NEW_DANMU RoomMessage. The same JSON is sent to the
        // room with a null target and also given to the local page, so the sender's page shows its
        // own danmu.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if ((client != null) && (mRoomParameter != null)) {
                    RoomMessage.DanmuMessage danmuMessage = new RoomMessage.DanmuMessage(mRoomParameter.userId, mRoomParameter.userName, text, new Date());
                    RoomMessage roomMessage = new RoomMessage(RoomMessage.ROOM_NEW_DANMU, danmuMessage.toJson());
                    String message = roomMessage.toJson();
                    client.sendMessage(null, message);
                    notifyListener(message);
                    callbackContext.success();
                } else {
                    callbackContext.error("send danmu failed.");
                }
            }
        });
    }
    /*-------------------------- Danmu END--------------------------*/

    private void customMessage(final String text, final CallbackContext callbackContext) {
        // The text becomes the payload of a ROOM_CUSTOM_MESSAGE. Like danmu, it is sent to the
        // room and echoed to the local page; receivers pass it on unchanged from onMessage.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if ((client != null) && (mRoomParameter != null)) {
                    String message = new RoomMessage(RoomMessage.ROOM_CUSTOM_MESSAGE, text).toJson();
                    client.sendMessage(null, message);
                    notifyListener(message);
                    callbackContext.success();
                } else {
                    callbackContext.error("send custom message failed.");
                }
            }
        });
    }

    private void updateStatusBar(final boolean show, final CallbackContext callbackContext) {
        // Window flags are changed on the UI thread, and the callback is answered there only after
        // the change.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (show) {
                    showStatusBar();
                } else {
                    hideStatusBar();
                }
                callbackContext.success();
            }
        });
    }

    final void notifyListener(final String message) {
        // Each result has keepCallback set so the page listener stays open for later events.
        // Sending is queued on the thread pool so callers on the UI or SDK threads return at once;
        // with no listener registered the message is dropped.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                synchronized (mCbListeners) {
                    PluginResult pluginResult = new PluginResult(PluginResult.Status.OK, message);
                    pluginResult.setKeepCallback(true);
                    for (CallbackContext callbackContext : mCbListeners) {
                        callbackContext.sendPluginResult(pluginResult);
                    }
                }
            }
        });
    }

    private void startPreviewInner() {
        // Host mode: builds the view and joins with isHost true. The camera stream itself is
        // opened later, by onRoomJoined.
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                initView(true);
                initAndJoinRoom(true);
            }
        });
    }

    private void initView(boolean isHost) {
        ViewGroup parentView = getParentViewGroup();
        if (parentView == null) {
            Log.e(TAG, "initView parent is null");
            return;
        }
        // A view left over from an earlier session is removed first. This also restores the
        // previous UI flags before the current ones are captured, and leaves the mode at GONE, so
        // the FULL switch below always takes effect.
        if (mViewDisplayMode != ViewDisplayMode.GONE) {
            destroyView();
        }
        mOriginalSystemUiVisibility = cordova.getActivity().getWindow().getDecorView().getSystemUiVisibility();
        // Inflated with the parent so it gets layout params, but attached explicitly by addView.
        // adjustDisplay then hides the status bar and puts the transparent WebView above the
        // video.
        mVideoView = (VideoView) cordova.getActivity().getLayoutInflater().inflate(R.layout.video_view, parentView, false);
        mVideoView.initVideoContext(false, isHost);
        parentView.addView(mVideoView);
        adjustDisplay(ViewDisplayMode.FULL);
    }

    @SuppressLint("ClickableViewAccessibility")
    private void adjustDisplay(ViewDisplayMode viewDisplayMode) {
        if (mVideoView == null) {
            Log.e(TAG, "adjustDisplay mVideoView is null");
            return;
        }
        if (viewDisplayMode == ViewDisplayMode.FULL) {
            // Returning early keeps repeated FULL requests from setting flags and layouts again.
            // APP_FLOAT has no such check, so re-applying it recomputes the size.
            if (mViewDisplayMode == ViewDisplayMode.FULL) {
                return;
            }
            hideStatusBar();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
            mVideoView.setLayoutParams(layoutParams);
            // Transparent so the video behind the WebView shows through the page.
            webView.getView().setBackgroundColor(Color.TRANSPARENT);
            webView.getView().bringToFront();
            mViewDisplayMode = ViewDisplayMode.FULL;
            // Drag and tap handling belongs to the float window only, so it is removed in full
            // screen.
            mVideoView.setOnTouchListener(null);
            mVideoView.setOnClickListener(null);
        } else if (viewDisplayMode == ViewDisplayMode.APP_FLOAT) {
            showStatusBar();
            // Computed fresh on each call. The margins are 15% of the window width from the right
            // and 13% of its height from the top. On a 1080x2340 screen the window is 270x585,
            // with margins 40 and 76, so it starts near the top right corner.
            mFloatWindowRect = getDefaultFloatWindowRect(cordova.getContext());
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                    mFloatWindowRect.width(), mFloatWindowRect.height());
            layoutParams.gravity = Gravity.RIGHT | Gravity.TOP;
            layoutParams.rightMargin = (int) (mFloatWindowRect.width() * 0.15);
            layoutParams.topMargin = (int) (mFloatWindowRect.height() * 0.13);
            mVideoView.setLayoutParams(layoutParams);
            webView.getView().setBackgroundColor(Color.WHITE);
            mVideoView.bringToFront();
            mViewDisplayMode = ViewDisplayMode.APP_FLOAT;
            mVideoView.setOnTouchListener(new View.OnTouchListener() {
                // Per-gesture state captured on ACTION_DOWN and read by the MOVE and UP cases that
                // follow.
                int lastX, lastY;
                int lastTopMargin, lastRightMargin;
                int maxRightMargin, maxTopMargin;
                long downTime;
                @Override
                public boolean onTouch(View view, MotionEvent event) {
                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            FrameLayout.LayoutParams layoutParams2 = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                            lastTopMargin = layoutParams2.topMargin;
                            lastRightMargin = layoutParams2.rightMargin;
                            lastX = (int) event.getRawX();
                            lastY = (int) event.getRawY();
                            downTime = System.currentTimeMillis();
                            // Bounds that keep the window on screen: the display width and the
                            // WebView's measured height, minus the window size. For 1080 and 270
                            // the right margin can go up to 810.
                            maxRightMargin = cordova.getContext().getResources().getDisplayMetrics().widthPixels - mFloatWindowRect.width();
                            maxTopMargin = webView.getView().getMeasuredHeight() - mFloatWindowRect.height();
                            break;
                        case MotionEvent.ACTION_UP:
                            // A touch that moved under 2 pixels on each axis and lasted under 400
                            // ms counts as a tap and becomes a click. Because the listener returns
                            // true for every event, clicks can only arrive this way.
                            if ((Math.abs((int)event.getRawX() - lastX) < 2) && (Math.abs((int)event.getRawY() - lastY) < 2) && (System.currentTimeMillis() - downTime < 400)) {
                                view.performClick();
                            }
                            break;
                        case MotionEvent.ACTION_MOVE:
                            // Margins follow the finger from their values at ACTION_DOWN. Moving
                            // right by 100 pixels lowers the right margin by 100, and moving down
                            // raises the top margin. Both are then clamped between 0 and the
                            // maxima.
                            int dx = (int) event.getRawX() - lastX;
                            int dy = (int) event.getRawY() - lastY;
                            int newRightMargin = lastRightMargin - dx;
                            int newTopMargin = lastTopMargin + dy;
                            if (newRightMargin < 0) {
                                newRightMargin = 0;
                            } else if (newRightMargin > maxRightMargin) {
                                newRightMargin = maxRightMargin;
                            }
                            if (newTopMargin < 0) {
                                newTopMargin = 0;
                            } else if (newTopMargin > maxTopMargin) {
                                newTopMargin = maxTopMargin;
                            }
                            FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) mVideoView.getLayoutParams();
                            layoutParams.topMargin = newTopMargin;
                            layoutParams.rightMargin = newRightMargin;
                            mVideoView.setLayoutParams(layoutParams);
                            break;
                    }
                    return true;
                }
            });
            mVideoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The page decides what a tap on the float window means; only the event type
                    // is sent.
                    notifyListener(new RoomMessage(RoomMessage.FLOAT_WINDOW_CLICKED).toJson());
                }
            });
        }
    }

    private void destroyView() {
        // Without a parent it returns before the mode is reset. Otherwise it always ends in GONE
        // with the saved UI flags restored, even when no view existed.
        ViewGroup parentView = getParentViewGroup();
        if (parentView == null) {
            Log.e(TAG, "destroyView parent is null");
            return;
        }
        if (mVideoView != null) {
            // The view's own resources are released before it is detached.
            mVideoView.release();
            if (mViewDisplayMode == ViewDisplayMode.APP_FLOAT) {
                parentView.removeView(mVideoView);
            } else if (mViewDisplayMode == ViewDisplayMode.FULL) {
                // Restores the white page background that FULL made transparent.
                webView.getView().setBackgroundColor(Color.WHITE);
                parentView.removeView(mVideoView);
            }
            mVideoView = null;
        }
        mViewDisplayMode = ViewDisplayMode.GONE;
        showStatusBar();
    }

    private void showStatusBar() {
        // Reverses hideStatusBar by clearing the same four window flags, so keep-screen-on and
        // show-when-locked also end here. It then reinstates the UI visibility saved by initView.
        cordova.getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        cordova.getActivity().getWindow().getDecorView().setSystemUiVisibility(mOriginalSystemUiVisibility);
    }

    private void hideStatusBar() {
        // Full screen for video: status bar hidden, screen kept on, shown over the lock screen and
        // turned on, plus sticky immersive UI flags.
        cordova.getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED |
                WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        cordova.getActivity().getWindow().getDecorView().setSystemUiVisibility(getSystemUiVisibility());
    }

    private ViewGroup getParentViewGroup() {
        // The video view is a sibling of the WebView, so both live in the WebView's parent. When
        // that parent is not a ViewGroup this returns null, and initView and destroyView then do
        // nothing.
        if (webView.getView().getParent() instanceof  ViewGroup) {
            return ((ViewGroup)webView.getView().getParent());
        }
        return null;
    }

    /*-------------------------- VLOUD RELATIVE START --------------------------*/
    private VloudClientObserver clientObserver = new VloudClientObserver() {
        // SDK room events. Handlers that touch views, streams or the host role post their work to
        // the UI thread; the rest update the user maps or notify the page directly.
        @Override
        public void onConnect() {
            Log.d(TAG, "VideoActivity.onConnect(): [] 已与服务器建立 WebSocket 连接");
        }

        @Override
        public void onConnectFailed(int errorType, String errorDesc) {
            Log.d(TAG, "VideoActivity.onConnectFailed(): [code, msg] 与服务器的 WebSocket 连接发生错误：" + errorType + "  " + errorDesc);
            // A token request is made first. Once it answers, the client leaves and
            // initAndJoinRoom reruns with the same role, creating a new client. Nothing is retried
            // if leaveRoom has already cleared the client, or if the token request fails, in which
            // case the page only sees ROOM_ERROR.
            getToken(new RequestCallBack<String>() {
                @Override
                public void result(String token) {
                    if (client != null) {
                        client.leaveRoom();
                        initAndJoinRoom(mIsHost);
                    }
                }
            });
        }

        @Override
        public void onMessage(String rId, VloudClientImp.MessageInfo message) {
            Log.d(TAG, "VideoActivity.onMessage(): [roomId, peer, msg] " + rId + " 房间中的 " + message.userId + " 用户发送了消息： " + message.msg);
            // Room messages are RoomMessage JSON strings; anything that does not parse is dropped
            // by the catch below.
            try {
                RoomMessage roomMessage = new RoomMessage();
                roomMessage.parseMsg(message.msg);
                // Stream announcements matter only to viewers. STREAM_PUBLISHED either resumes an
                // already subscribed stream or subscribes the saved one. STREAM_UNPUBLISHED mutes
                // the stream without unsubscribing.
                if (!mIsHost) {
                    if (RoomMessage.STREAM_PUBLISHED.equals(roomMessage.type)) {
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPublished = true;
                                if (remoteStream != null) {
                                    // mVideoStarted means the stream was subscribed earlier and
                                    // only muted by closeVideoAndAudio, so turning audio and video
                                    // back on is enough.
                                    if (mVideoStarted) {
                                        remoteStream.enableAudio(true);
                                        remoteStream.enableVideo(true);
                                        notifyListener(new RoomMessage(RoomMessage.VIDEO_SHOWED).toJson());
                                    } else {
                                        subscribeRemoteStream(remoteStream);
                                    }
                                }
                            }
                        });
                    } else if (RoomMessage.STREAM_UNPUBLISHED.equals(roomMessage.type)) {
                        cordova.getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mPublished = false;
                                closeVideoAndAudio();
                            }
                        });
                    }
                }
                // Danmu and custom messages are forwarded unchanged. ROOM_RELEASED from the host
                // makes a viewer tear down; a host ignores it.
                if (RoomMessage.ROOM_NEW_DANMU.equals(roomMessage.type)) {
                    notifyListener(message.msg);
                } else if (RoomMessage.ROOM_RELEASED.equals(roomMessage.type)) {
                    if (!mIsHost) {
                        // Null callback because there is no page request to answer; release only
                        // queues the teardown.
                        release(null);
                    }
                } else if (RoomMessage.ROOM_CUSTOM_MESSAGE.equals(roomMessage.type)) {
                    notifyListener(message.msg);
                }
            } catch (JSONException e) {
                // ignore error
            }
        }

        @Override
        public void onDisConnect() {
            Log.d(TAG, "VideoActivity.onDisConnect(): [] 已与服务端断开了 WebSocket 连接");
            // ROOM_LEFT carries the roomId from the current room parameters.
            notifyListener(new RoomMessage(RoomMessage.ROOM_LEFT, mRoomParameter.roomId).toJson());
        }

        @Override
        public void onReConnect() {
            Log.d(TAG, "VideoActivity.onReConnect(): [] 与服务器的 WebSocket 连接重连成功");
        }

        @Override
        public void onReConnectFailed() {
            Log.d(TAG, "VideoActivity.onReConnectFailed(): [] 与服务器的 WebSocket 连接重连失败");
        }

        @Override
        public void onFailed(int errorType, String errorDesc) {
            Log.d(TAG, "VideoActivity.onFailed(): [code, msg] SDK 内部抛出了错误：" + errorType + "  " + errorDesc);
            // SDK errors reach the page as ROOM_ERROR with the SDK's code and text. getToken uses
            // the same type with code -1.
            notifyListener(new RoomMessage(RoomMessage.ROOM_ERROR, errorType, errorDesc).toJson());
        }

        @Override
        public void onRoomJoined(String rId, VloudRoomInfo info) {
            Log.d(TAG, "VideoActivity.onRoomJoined(): [roomId, userId, users] 成功加入了房间：" + rId + "， 当前用户名为：" + info.getLocalUserId()
                    + "  房间的创建者为：" + info.getCreatorId() + " 主持人为：" + info.getMasterId() + " 是否全员禁言：" +
                    info.isAudioOff() + " 是否带有密码：" + info.isSecret() + " 是否允许用户加入：" + info.isDoorOpen() +
                    " 房间开始时间：" + sdf.format(new Date(info.getStartup() * 1000L)) +
                    " 房间持续时间时间：" + info.getDuration() + " 房间剩余时间:" + info.getLastTime());
            // The page learns of the join first. Host-only setup then runs on the UI thread: the
            // local user is marked admin, added to the admin map if absent, and the camera stream
            // is opened and published.
            notifyListener(new RoomMessage(RoomMessage.ROOM_JOIN_SUCCESS, rId).toJson());
            if (mIsHost) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mIsAdmin = true;
                        synchronized (mRoomAdminUserMap) {
                            if (!mRoomAdminUserMap.containsKey(mRoomParameter.userId)) {
                                UserIdentifier user = new UserIdentifier(mRoomParameter.userId, mRoomParameter.userName, mRoomParameter.avatar);
                                mRoomAdminUserMap.put(mRoomParameter.userId, user);
                            }
                        }
                        openLocalStream();
                    }
                });
            }
            Log.d(TAG, "For Debug getUserList called");
            // Requests the first page of 20 users starting at index 0; onUserList then requests
            // any later pages itself.
            client.getUserList(20, 0);
            // The local user's entry is built here rather than read from the server. Every
            // permission is granted, and manage and own are granted only to the host.
            VloudUser.Permission permission = new VloudUser.Permission("");
            permission.setWrite(true);
            permission.setManage(mIsHost);
            permission.setOwn(mIsHost);
            permission.setAudio(true);
            permission.setPublish(true);
            permission.setRead(true);
            permission.setSubscribe(true);
            permission.setVideo(true);
            // addNewUser runs first, so updateUserPermissionLocally finds an entry holding the
            // same permission object. It therefore sends no change events for the local user and
            // only sets the maps and local flags.
            addNewUser(mRoomParameter.userId, mRoomParameter.userName, mRoomParameter.avatar, permission);
            updateUserPermissionLocally(mRoomParameter.userId, mRoomParameter.userName, mRoomParameter.avatar, permission);
        }

        @Override
        public void onRoomSynced(String rId, VloudRoomInfo info) {
            // Only logs the synced room state, using the same wording as the join log.
            Log.d(TAG, "VideoActivity.onRoomJoined(): [roomId, userId, users] 成功加入了房间：" + rId + "， 当前用户名为：" + info.getLocalUserId()
                    + "  房间的创建者为：" + info.getCreatorId() + " 主持人为：" + info.getMasterId() + " 是否全员禁言：" +
                    info.isAudioOff() + " 是否带有密码：" + info.isSecret() + " 是否允许用户加入：" + info.isDoorOpen() +
                    " 房间开始时间：" + sdf.format(new Date(info.getStartup() * 1000L)) +
                    " 房间持续时间时间：" + info.getDuration() + " 房间剩余时间:" + info.getLastTime());
        }

        @Override
        public void onUserList(String rId, VloudClientImp.UsersPageInfo usersPageInfo) {
            Log.d(TAG, "onUserList called roomId:" + rId + ","+usersPageInfo.users.length + "," + usersPageInfo.total);
            for (VloudUser user : usersPageInfo.users) {
                VloudUser.Permission permission = user.getInfo().permission;
                Log.d(TAG, "onUserList" + user.getUserId() + user.getInfo().nickName + user.getInfo().permission);
                // Here the update runs before addNewUser. A known user whose write or manage flag
                // differs therefore produces change events, and the entry is then replaced with
                // the fresh name, avatar and permission.
                updateUserPermissionLocally(user.getUserId(), user.getInfo().nickName, user.getInfo().extendInfo, permission);
                addNewUser(user.getUserId(), user.getInfo().nickName, user.getInfo().extendInfo, permission);
                // Viewers save every stream from other users on the page. Each save replaces
                // remoteStream, so the last one listed is the one kept.
                if (!mIsHost) {
                    VloudStream[] streams = user.getStreams();
                    if (streams != null) {
                        for (VloudStream stream : streams) {
                            // The local user's own streams are skipped by comparing with the
                            // userId from the room parameters.
                            if (!TextUtils.equals(stream.getUserId(), mRoomParameter.userId)) {
                                cordova.getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        saveRemoteStream(stream);
                                    }
                                });
                                Log.d(TAG, "VideoActivity.onUserList(): [roomId, userId, users] 订阅" + rId +
                                        " 房间中 " + user.getUserId() + " 用户的 " + stream.getStreamId() + " 流");
                            }
                        }
                    }
                }
            }
            // the next page, while there is one
            if ((usersPageInfo.index + 1) * usersPageInfo.pageSize < usersPageInfo.total) {
                // With pageSize 20 and total 45: at index 0, 20 is below 45, so index 1 is
                // requested; at index 1, 40 is below 45, so index 2 is requested; at index 2, 60
                // is not below 45 and paging stops.
                client.getUserList(usersPageInfo.pageSize, usersPageInfo.index + 1);
            }
        }

        @Override
        public void onUpdateStats(String rId, RoomState stats) {
            // Room state is only logged; it does not change any local flags.
            String msg = "房间 " + rId + " 的创建者为：" + stats.creatorId + " 主持人为：" + stats.masterId + " 是否全员禁用麦克风：" + stats.audioOff + " 是否全员禁用摄像头：" + stats.videoOff +
                    " 是否全员禁止发消息：" + stats.msgOff + " 是否带有密码：" + stats.secret + " 是否允许用户加入：" + stats.doorOpen;
            Log.d("Debug", "VideoActivity.onUpdateStats(): [roomId, state] " + msg);
        }

        @Override
        public void onUpdateUser(String rId, VloudUser user, UpdateUserInfo newInfo) {
            Log.d(TAG, "HisenseLive.onUpdateUser(): [roomId, user, info] " + rId + " 房间内的 " + user.getUserId() + " 用户，昵称被更改为:" +newInfo.nickName +
                    " 权限被更改为:" + newInfo.permission + " 附加信息为:" +newInfo.info);
            // The permission string from the update replaces the stored one. The name comes from
            // the update and the avatar from the user's own info, and the comparison in
            // updateUserPermissionLocally decides which events reach the page.
            VloudUser.Permission permission = new VloudUser.Permission(newInfo.permission);
            updateUserPermissionLocally(user.getUserId(), newInfo.nickName, user.getInfo().extendInfo, permission);
        }

        @Override
        public void onParticipantJoin(String rId, VloudUser peer) {
            Log.d(TAG, "VideoActivity.onParticipantJoin(): [roomId, peer] 用户 " + peer.getUserId() + " 加入 " + rId + " 房间");
            // Same add-then-update order as the local join, so a newcomer's first entry produces
            // no change events.
            addNewUser(peer.getUserId(), peer.getInfo().nickName, peer.getInfo().extendInfo, peer.getInfo().permission);
            updateUserPermissionLocally(peer.getUserId(), peer.getInfo().nickName, peer.getInfo().extendInfo, peer.getInfo().permission);
            notifyListener(new RoomMessage(RoomMessage.ROOM_USER_JOINED, peer.getUserId()).toJson());
            // A host that is already publishing re-announces STREAM_PUBLISHED to just the new
            // peer, so late-joining viewers also subscribe.
            if (mIsHost) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (mPublished) {
                            notifyRemoteStreamStatus(peer.getUserId(), RoomMessage.STREAM_PUBLISHED);
                        }
                    }
                });
            } else {
                // A viewer saves the first stream from the joining peer that is not its own, then
                // stops looking.
                VloudStream[] streams = peer.getStreams();
                if (streams != null) {
                    for (VloudStream stream : streams) {
                        if (!TextUtils.equals(stream.getUserId(), mRoomParameter.userId)) {
                            cordova.getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    saveRemoteStream(stream);
                                }
                            });
                            break;
                        }
                    }
                }
            }
        }

        @Override
        public void onParticipantLeft(String rId, VloudUser peer) {
            Log.d(TAG, "VideoActivity.onParticipantLeft(): [roomId, peer] 用户 " + peer.getUserId() + " 离开 " + rId + " 房间");
            // Leaving and eviction both remove the user from all three maps before the page is
            // told.
            removeUser(peer.getUserId());
            notifyListener(new RoomMessage(RoomMessage.ROOM_USER_LEFT, peer.getUserId()).toJson());
        }

        @Override
        public void onEvicted(String rId, VloudUser peer) {
            Log.d(TAG, "VideoActivity.onEvicted(): [roomId, peer] 用户 " + peer.getUserId() + " 被踢出 " + rId + " 房间");
            removeUser(peer.getUserId());
            notifyListener(new RoomMessage(RoomMessage.ROOM_USER_EVICTED, peer.getUserId()).toJson());
        }

        @Override
        public void onStreamPublished(VloudStream trackStream) {
            Log.d(TAG, "VideoActivity.onStreamPublished(): [trackStream] 用户 " + trackStream.getUserId() + " 推送了 ID 为 " + trackStream.getStreamId() + " 的流");
            // Viewers record the new stream. saveRemoteStream subscribes immediately only if
            // STREAM_PUBLISHED has already arrived.
            if (!mIsHost) {
                cordova.getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        saveRemoteStream(trackStream);
                    }
                });
            }
        }

        @Override
        public void onStreamUnpublished(VloudStream trackStream) {
            Log.d(TAG, "VideoActivity.onStreamUnpublished(): [trackStream] 用户 " + trackStream.getUserId() + " 取消了 ID 为 " + trackStream.getStreamId() + " 的流的推送");
            // Any unpublished stream ends a viewer's whole session, including the view.
            if (!mIsHost) {
                release(null);
            }
        }

        @Override
        public void onRoomClosed(String rId) {
            // A closed room is only logged; teardown comes from ROOM_RELEASED or
            // onStreamUnpublished.
            Log.d(TAG, "VideoActivity.onRoomClosed(): [roomId] " + rId + " 房间被关闭了");
        }
    };

    private VloudStreamObserver streamObserver = new VloudStreamObserver() {
        // Registered on both the host's local stream and each subscribed remote stream. Track
        // events decide what the VideoView renders.
        @Override
        public void onVideoTrackAdded(VloudStream trackStream) {
            Log.d(TAG, "VideoActivity.onVideoTrackAdded(): [trackStream] 流 " + trackStream.getStreamId() + " 的视频轨添加完成, rtmp:" + trackStream.getRtmpUrl()
                    + ", isLocal:" + trackStream.isLocal());
            // On the UI thread the new video track becomes the rendered stream and video is marked
            // as started. The page notification at the end is queued without waiting for this
            // work.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    trackStream.enableVideo(true);
                    updateCurrentWindowStream(trackStream);
                    mVideoStarted = true;
                }
            });
            notifyListener(new RoomMessage(RoomMessage.VIDEO_SHOWED).toJson());
        }

        @Override
        public void onVideoTrackRemoved(VloudStream trackStream) {
            Log.d(TAG, "VideoActivity.onVideoTrackRemoved(): [trackStream] 流 " + trackStream.getStreamId() + " 的视频轨删除完成");
            // Detaching the renderer can throw, which is only logged. mVideoStarted is cleared
            // only while the view still exists.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (mVideoView != null) {
                        try {
                            trackStream.removeRender(mVideoView.getVideoRenderer());
                        } catch (Exception e) {
                            Log.e(TAG, e.toString());
                        }
                        mVideoStarted = false;
                    }
                }
            });
            notifyListener(new RoomMessage(RoomMessage.VIDEO_STOPPED).toJson());
        }

        @Override
        public void onAudioTrackAdded(VloudStream trackStream) {
            Log.d(TAG, "VideoActivity.onAudioTrackAdded(): [trackStream] 流 " + trackStream.getStreamId() + " 的音轨添加完成");
            // Audio is enabled as soon as its track arrives, for local and remote streams alike.
            trackStream.enableAudio(true);
        }

        @Override
        public void onAudioTrackRemoved(VloudStream trackStream) {
            Log.d(TAG, "VideoActivity.onAudioTrackRemoved(): [trackStream] 流 " + trackStream.getStreamId() + " 的音轨删除完成");
        }

        @Override
        public void onStreamAVStateChange(VloudStream stream, boolean enableAudio, boolean enableVideo) {
            String msg = "流 " + stream.getStreamId() + " 的音频状态为：" + enableAudio + " 视频状态为:" + enableVideo;
            Log.d(TAG, "VideoActivity.onStreamAVStateChange(): [stream, enableAudio, enableVideo] " + msg);
        }

        @Override
        public void onStreamConnectionChange(VloudStream stream, VloudStreamImp.ConnectionState state) {
            Log.d(TAG, "onStreamConnectionChange stream:" + stream.getUserId());
        }

        @Override
        public void onStreamReport(VloudStream stream, VloudStatsReport report) {
            // The stream report is read on the UI thread so the Toast can be shown there.
            cordova.getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG, "receive package: " + report.getVideo().getPacketsReceived() + ", lost package: " + report.getVideo().getPacketsLost());
                    // Warns when lost packets exceed 5% of received packets. For example, 60 lost
                    // of 1000 received gives 0.06 and shows the toast. The 1.0 factor keeps the
                    // division in floating point.
                    if ((1.0 * report.getVideo().getPacketsLost() / report.getVideo().getPacketsReceived()) > 0.05) {
                        Toast.makeText(cordova.getActivity(), "您的网络状态较差，请切换网络", Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }
    };

    private void updateCurrentWindowStream(VloudStream newStream){
        // Only one stream renders at a time. The previous one is switched to video stream index 0
        // and detached, with errors only logged. The new one is attached and set to its last
        // index, count minus 1, so with 3 configured video streams it gets index 2. Passing the
        // current stream again does nothing.
        if (newStream != currentWindowStream){
            if (currentWindowStream != null) {
                try {
                    currentWindowStream.toggleVideoStream(0);
                    currentWindowStream.removeRender(mVideoView.getVideoRenderer());
                } catch (Exception e) {
                    Log.e(TAG, e.toString());
                }
            }
            newStream.addRender(mVideoView.getVideoRenderer());//展示视频
            newStream.toggleVideoStream(newStream.getConfig().getVideoStreamCount() - 1 );
            currentWindowStream = newStream;
        }
    }

    final void saveRemoteStream(VloudStream trackStream) {
        // Kept even before publication, so STREAM_PUBLISHED in onMessage can subscribe it later.
        remoteStream = trackStream;
        if (mPublished) {
            subscribeRemoteStream(remoteStream);
        }
    }

    final void subscribeRemoteStream(VloudStream trackStream) {
        // Audio and video are forced on in the stream's config before subscribing. streamObserver
        // is registered so the track events that render and unmute the stream reach
        // onVideoTrackAdded and onAudioTrackAdded.
        VloudStreamConfig config = trackStream.getConfig();
        config.setHasVideo(true);
        config.setHasAudio(true);
        trackStream.setConfig(config);
        trackStream.registerObserver(streamObserver);
        trackStream.subscribe();
        trackStream.startReportStatus();
    }

    final void closeVideoAndAudio() {
        // Mutes rather than unsubscribes, so a later STREAM_PUBLISHED can resume playback through
        // enableAudio and enableVideo. Does nothing when no stream is saved.
        if (remoteStream != null) {
            remoteStream.enableAudio(false);
            remoteStream.enableVideo(false);
            notifyListener(new RoomMessage(RoomMessage.VIDEO_STOPPED).toJson());
        }
    }

    final void notifyRemoteStreamStatus(String targetUser, String status) {
        // Sent from the thread pool and skipped once the client is gone. publish and unpublish
        // pass null as targetUser; onParticipantJoin passes a single user id.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                if (client != null) {
                    client.sendMessage(targetUser, new RoomMessage(status).toJson());
                }
            }
        });
    }

    /*-------------------------- API START--------------------------*/
    private void notifyDanmuSendingPermission(final String userId, final boolean allow, final CallbackContext callbackContext) {
        // Requires local manage permission, and refuses the caller's own id, compared ignoring
        // case. The answer is sent at once when either check fails.
        if (!mIsAdmin) {
            callbackContext.error("not admin");
            return;
        }

        if (userId.equalsIgnoreCase(mRoomParameter.userId)) {
            callbackContext.error("不能禁言自己");
            return;
        }

        // On the pool, the target's stored permission string is copied, only the write flag is
        // changed, and the result is sent to the server with the stored name and empty extra info.
        // It is also applied locally at once, which emits DANMU_SENDING_PERMISSION_UPDATE without
        // waiting for onUpdateUser.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UserIdentifier currentUser = mAllUserMap.get(userId);
                if (currentUser == null) {
                    callbackContext.error("not user targetUserId:" + userId);
                    return;
                }
                VloudUser.Permission permission = new VloudUser.Permission(currentUser.permission.getPermissionStr());
                permission.setWrite(allow);
                UpdateUserInfo info = new UpdateUserInfo(currentUser.userName, permission.getPermissionStr(),"");
                client.updateUser(userId, info);
                updateUserPermissionLocally(currentUser.userId, currentUser.userName, currentUser.avatar, permission);
                callbackContext.success();
            }
        });
    }

    private void notifyRoomAdminUpdate(final String userId,final String operate, final CallbackContext callbackContext) {
        // Only the host may grant or revoke admin; any operate value other than ADD revokes.
        if (!mIsHost) {
            callbackContext.error("not host");
            return;
        }

        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                UserIdentifier currentUser = mAllUserMap.get(userId);
                if (currentUser == null) {
                    Log.e(TAG, "notifyRoomAdminUpdate - current user doesn't exist:" + userId);
                    callbackContext.error("No user:" + userId);
                    return;
                }
                // Same copy, change, send and apply-locally steps as the danmu permission, but on
                // the manage flag instead of write.
                VloudUser.Permission permission = new VloudUser.Permission(currentUser.permission.getPermissionStr());
                permission.setManage(RoomMessage.RoomAdminUpdateMessage.ADD.equals(operate));
                UpdateUserInfo info = new UpdateUserInfo(currentUser.userName, permission.getPermissionStr(),"");
                client.updateUser(userId, info);
                updateUserPermissionLocally(currentUser.userId, currentUser.userName, currentUser.avatar, permission);
                callbackContext.success();
            }
        });
    }
    /*-------------------------- API END--------------------------*/

    /*-------------------------- MUTI USER MANAGE START--------------------------*/
    final void updateUserPermissionLocally(String userId, String userName, String avatar, VloudUser.Permission permission) {
        // Maps a permission onto the maps and flags. Manage puts the user in the admin map;
        // missing write puts it in the disabled map; for the local user, mIsAdmin and
        // mAllowDanmuSending follow. Change events go out only for a user already in mAllUserMap
        // whose flag differs from the stored permission; an unknown user is just added.
        boolean isCurrentUser = userId.equals(mRoomParameter.userId);
        if (permission.hasManage()) {
            mRoomAdminUserMap.put(userId, new UserIdentifier(userId, userName, avatar, permission));
            if (isCurrentUser) {
                mIsAdmin = true;
            }
        } else {
            mRoomAdminUserMap.remove(userId);
            if (isCurrentUser) {
                mIsAdmin = false;
            }
        }
        if (permission.hasWrite()) {
            mDanmuDisabledUserMap.remove(userId);
            if (isCurrentUser) {
                mAllowDanmuSending = true;
            }
        } else {
            // A new UserIdentifier on every update resets operateTime, which genUserListJson
            // reports as the time field of the disabled list.
            mDanmuDisabledUserMap.put(userId, new UserIdentifier(userId, userName, avatar, permission));
            if (isCurrentUser) {
                mAllowDanmuSending = false;
            }
        }

        // For example, stored write true and new write false send DANMU_SENDING_PERMISSION_UPDATE
        // with false for that user. An unchanged manage flag sends no admin event.
        UserIdentifier originalUserInfo = mAllUserMap.get(userId);
        if (originalUserInfo != null) {
            if (permission.hasWrite() != originalUserInfo.permission.hasWrite()) {
                RoomMessage.DanmuSendingPermMessage danmuSendingPermMessage = new RoomMessage.DanmuSendingPermMessage(originalUserInfo.userId,
                        originalUserInfo.userName, permission.hasWrite());
                RoomMessage roomMessage = new RoomMessage(RoomMessage.DANMU_SENDING_PERMISSION_UPDATE, danmuSendingPermMessage.toJson());
                notifyListener(roomMessage.toJson());
            }
            if (permission.hasManage() != originalUserInfo.permission.hasManage()) {
                RoomMessage.RoomAdminUpdateMessage roomAdminUpdateMessage = new RoomMessage.RoomAdminUpdateMessage(originalUserInfo.userId,
                        originalUserInfo.userName, permission.hasManage() ? RoomMessage.RoomAdminUpdateMessage.ADD : RoomMessage.RoomAdminUpdateMessage.REMOVE);
                RoomMessage roomMessage = new RoomMessage(RoomMessage.ROOM_ADMIN_UPDATE, roomAdminUpdateMessage.toJson());
                notifyListener(roomMessage.toJson());
            }
            // The stored name and avatar stay; only the permission is replaced, so the next
            // comparison starts from this one.
            originalUserInfo.permission = permission;
        } else {
            mAllUserMap.put(userId, new UserIdentifier(userId, userName, avatar, permission));
        }
    }

    final void addNewUser(String userId, String userName, String avatar, VloudUser.Permission permission) {
        // Overwrites any entry with this id, so the permission given becomes the baseline for
        // later comparisons in updateUserPermissionLocally.
        synchronized (mAllUserMap) {
            mAllUserMap.put(userId, new UserIdentifier(userId, userName, avatar, permission));
        }
    }

    final void removeUser(String userId) {
        // Removes the id from all three maps, each under its own lock; unknown ids are ignored.
        synchronized (mAllUserMap) {
            mAllUserMap.remove(userId);
        }
        synchronized (mRoomAdminUserMap) {
            mRoomAdminUserMap.remove(userId);
        }
        synchronized (mDanmuDisabledUserMap) {
            mDanmuDisabledUserMap.remove(userId);
        }
    }

    private void runUserListCallback(final CallbackContext callbackContext, final String type, final Map<String, UserIdentifier> userMap) {
        // Always answers with success. The literal [] is sent only when building the JSON returned
        // null.
        cordova.getThreadPool().execute(new Runnable() {
            @Override
            public void run() {
                String jsonStr = genUserListJson(type, userMap);
                if (jsonStr != null) {
                    callbackContext.success(jsonStr);
                } else {
                    callbackContext.success("[]");
                }
            }
        });
    }

    private void getUserPermission(CallbackContext callbackContext, String userId) {
        cordova.getThreadPool().execute(() -> {
            // The local map is preferred. For an unknown id the client is asked, and the call
            // fails with "No user" when there is no client or no such user. The answer carries
            // only the write and manage flags.
            UserIdentifier identifier = mAllUserMap.get(userId);
            String userPermissionStr;
            if (identifier == null) {
                VloudUser user = client == null ? null : client.getUser(userId);
                if (user == null) {
                    callbackContext.error("No user:" + userId);
                    return;
                }
                VloudUser.Permission permission = user.getInfo().permission;
                RoomMessage.UserPermission userPermission = new RoomMessage.UserPermission(userId, permission.hasWrite(), permission.hasManage());
                userPermissionStr = userPermission.toJson();
            } else {
                RoomMessage.UserPermission userPermission = new RoomMessage.UserPermission(userId, identifier.permission.hasWrite(), identifier.permission.hasManage());
                userPermissionStr = userPermission.toJson();
            }
            if (userPermissionStr != null) {
                callbackContext.success(userPermissionStr);
            } else {
                callbackContext.success("[]");
            }
        });
    }

    private String genUserListJson(String type, Map<String, UserIdentifier> userMap) {
        // Builds an array of objects with userId, userName and avatar, adding time only for the
        // disabled list, and wraps it as the payload of a RoomMessage of the given type. An empty
        // map gives an empty array; a JSON error returns null.
        JSONArray jsonArray = new JSONArray();
        // The lock is held while iterating, matching the locks taken by addNewUser, removeUser and
        // clearUserMap.
        synchronized (userMap) {
            try {
                for (String userId : userMap.keySet()) {
                    UserIdentifier userIdentifier = userMap.get(userId);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("userId", userIdentifier.userId);
                    jsonObject.put("userName", userIdentifier.userName);
                    jsonObject.put("avatar", userIdentifier.avatar);
                    if (RoomMessage.DANMU_DISABLED_USER_LIST.equals(type)) {
                        jsonObject.put("time", userIdentifier.operateTime);
                    }
                    jsonArray.put(jsonObject);
                }
            } catch (JSONException e) {
                Log.e(TAG, "genUserListJson", e);
                return null;
            }
        }

        RoomMessage roomMessage = new RoomMessage(type, jsonArray.toString());
        return roomMessage.toJson();
    }
    /*-------------------------- MUTI USER MANAGE END--------------------------*/

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (mViewDisplayMode == ViewDisplayMode.APP_FLOAT) {
            // Re-applying APP_FLOAT recomputes the window size from the new display metrics and
            // puts the window back at its default margins.
            adjustDisplay(mViewDisplayMode);  // 重新计算浮窗尺寸
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        // When the activity resumes, the host's local stream is published again; viewers have no
        // local stream, so nothing happens for them.
        super.onResume(multitasking);
        // re-publish
        if (localStream != null) {
            localStream.publish();
        }
    }

    @Override
    public void onDestroy() {
        // 销毁SDK及相关资源
        release(null);
        super.onDestroy();
    }

    final void initAndJoinRoom(boolean isHost) {
        // The order matters. Globals are set up once per session, any old client leaves (which
        // also closes its streams), a new client is created, and the room is joined only after the
        // token arrives. The join is skipped if the client was cleared while the token was
        // pending.
        mIsHost = isHost;

        // 1、初始化SDK全局环境
        if (!mVloudInitialized) {
            VloudClient.setVideoAdapter(VloudClient.VideoLowQualityType.BALANCED);
            VloudClient.initGlobals(cordova.getContext());
            mVloudInitialized = true;
            Log.d(TAG, "initVloudAndJoinRoom - vloud initialized");
        } else {
            Log.d(TAG, "initVloudAndJoinRoom - already initialized");
        }

        // 先离开当前房间
        if (client != null) {
            // leaveRoom also closes the local and remote streams and destroys the old client
            // before it is replaced.
            leaveRoom();
        }

        // 2、创建client
        client = VloudClient.create(mRoomParameter.serverUrl + PROXIES_REQUEST, clientObserver);

        // 3、从服务器获取token
        getToken(new RequestCallBack<String>() {
            @Override
            public void result(String token) {
                //4、加入房间
                JoinConfig config = new JoinConfig.Builder()
                        .setRoomId(mRoomParameter.roomId)
                        .setUserId(mRoomParameter.userId)
                        .setRoomPassword(TextUtils.isEmpty(mRoomParameter.roomPassword) ? null : mRoomParameter.roomPassword) // 可以为null
                        .setNickName(mRoomParameter.userName)
                        .setExtendInfo(mRoomParameter.avatar) // 可以为null
                        .setCreate(mIsHost) // 加入房间时，设置创建者权限
                        .create();
                // The client can be cleared while the token request is pending, for example by
                // release; in that case the join is skipped. A response without a token field
                // gives an empty token.
                if (client != null) {
                    client.joinRoom(config, token);
                }
            }
        });
    }

    private void destroyAndLeaveRoom() {
        // A host first sends ROOM_RELEASED so viewers tear down through onMessage, and then drops
        // its role. Leaving, clearing the maps and uninitializing globals follow, and finally the
        // session flags return to their defaults.
        if (mIsHost) {
            mIsHost = false;
            // 先发送关闭房间消息，再退出房间
            client.sendMessage(null, new RoomMessage(RoomMessage.ROOM_RELEASED).toJson());
        }

        leaveRoom();

        clearUserMap();

        // 3、销毁SDK全局环境
        if (mVloudInitialized) {
            // Globals are uninitialized only after leaveRoom has destroyed the client.
            VloudClient.uninitGlobals();
            mVloudInitialized = false;
        }

        // 重置标志
        mPublished = false;
        mVideoStarted = false;
        mIsAdmin = false;
        mAllowDanmuSending = true;

        Log.d(TAG, "destroyAndLeaveRoom called");
    }

    private void leaveRoom() {
        // 1、关闭本地流操作
        closeLocalStream();

        // 2、取消订阅所有流
        closeRemoteStream();

        // 3、退出房间
        if (client != null) {
            // The client is destroyed and nulled so background tasks stop sending, and so
            // initAndJoinRoom creates a fresh one.
            client.leaveRoom();
            VloudClient.destroy(client);
            client = null;
        }
    }

    private void closeRemoteStream() {
        // Detaches the renderer while the view still exists, then unsubscribes, unregisters the
        // observer and drops the stream. An exception from a second close is logged, and
        // remoteStream is then left set.
        try {
            if (remoteStream != null) {
                if (mVideoView != null) {
                    remoteStream.removeRender(mVideoView.getVideoRenderer());
                }
                remoteStream.unSubscribe();
                remoteStream.unregisterObserver();
                remoteStream = null;
            }
        } catch (Exception e) {
            Log.e(TAG, "重复关闭远端流");
        }
    }

    private void clearUserMap() {
        // Called on teardown so the next session starts with empty maps.
        synchronized (mAllUserMap) {
            mAllUserMap.clear();
        }
        synchronized (mDanmuDisabledUserMap) {
            mDanmuDisabledUserMap.clear();
        }
        synchronized (mRoomAdminUserMap) {
            mRoomAdminUserMap.clear();
        }
    }

    final void getToken(final RequestCallBack<String> callBack) {
        // Sends a GET to serverUrl plus the token path plus appKey. On success the callback gets
        // the token field, or an empty string when the body is not JSON or has no token. On an
        // HTTP error the page gets ROOM_ERROR with code -1 and the callback is never called.
        String url = mRoomParameter.serverUrl + TOKEN_REQUEST + mRoomParameter.appKey;
        AsyncHttpURLConnection http = new AsyncHttpURLConnection(AsyncHttpURLConnection.HTTPMETHOD.GET, url, null, new AsyncHttpURLConnection.AsyncHttpEvents() {
            @Override
            public void onHttpError(Exception e) {
                notifyListener(new RoomMessage(RoomMessage.ROOM_ERROR, -1, e.getMessage()).toJson());
            }

            @Override
            public void onHttpComplete(String response) {
                String accessToken = "";
                try {
                    JSONObject root = new JSONObject(response);
                    if (!root.isNull("token")) {
                        accessToken = root.getString("token");
                    }
                } catch (JSONException e) {
                    // ignore
                }

                callBack.result(accessToken);
            }
        }, 3000);
        http.send();
    }

    final void openLocalStream() {
        // 1、创建流配置对象
        VloudStreamConfig.Builder configBuilder = VloudStreamConfig.Builder.create();

        // 2、开始配置流
        configBuilder.setHasAudio(true)     // 音频是否开启
                .setHasVideo(true)      // 视频是否开启
                .setFps(30)
                .addVideoResolution(mRoomParameter.videoWidth, mRoomParameter.videoHeight) //视频分辨率
                .setVideoBandWidth(mRoomParameter.bitrate)
                .setAudioBandWidth(32)
                .setAudioCodec("OPUS")
                .setVideoCodec("H264");

        // 3、创建流并注册 StreamObserver
        if (localStream != null) {
            // Any earlier local stream is closed first, so at most one is attached to the client.
            closeLocalStream();
        }
        localStream = VloudStream.create(configBuilder.getConfig());
        localStream.registerObserver(streamObserver);

        // The capturer prefers the front camera and sets the renderer's mirror to match. The
        // stream is added to the client before it is published and starts reporting.
        mVideoCapturer = createCameraCapturer(new Camera1Enumerator(true));
        localStream.setVideoCapture(mVideoCapturer);

        // 4、将流添加到client
        client.addStream(localStream);

        // 5、发布流
        localStream.publish();
        // 6、开启数据上报
        localStream.startReportStatus();
        Log.d(TAG, "openLocalStream called:" + localStream.getConfig().getVideoStreamCount());
    }

    private void closeLocalStream() {
        // Undoes openLocalStream in reverse: stop reports, unpublish, remove from the client,
        // release. The capturer reference is cleared even when there was no stream, so
        // switchCamera then does nothing.
        if (localStream != null) {
            // 0. 停止数据上报
            localStream.stopReportStatus();

            // 4、取消发布流
            localStream.unPublish();

            // 5、从client中移除流
            client.removeStream(localStream);

            localStream.release();
            localStream = null;
        }
        mVideoCapturer = null;
    }

    private CameraVideoCapturer createCameraCapturer(CameraEnumerator enumerator) {
        // Two passes: first any front-facing camera that yields a capturer, then any other camera.
        // Returns null when none does. The mirror flag is set only for front cameras, so the local
        // preview looks like a mirror image.
        final String[] deviceNames = enumerator.getDeviceNames();

        // First, try to find front facing camera
        for (String deviceName : deviceNames) {
            if (enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    if (this.mVideoView != null) {
                        this.mVideoView.getVideoRenderer().setMirror(true);
                    }
                    return videoCapturer;
                }
            }
        }
        // Front facing camera not found, try something else
        for (String deviceName : deviceNames) {
            if (!enumerator.isFrontFacing(deviceName)) {
                CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, null);

                if (videoCapturer != null) {
                    if (this.mVideoView != null) {
                        this.mVideoView.getVideoRenderer().setMirror(false);
                    }
                    return videoCapturer;
                }
            }
        }

        return null;
    }
    /*-------------------------- VLOUD RELATIVE END --------------------------*/

    /*-------------------------- 权限控制 START --------------------------*/
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) throws JSONException {
        // Handles only the request started by startPreview. The preview starts when all
        // permissions are granted; otherwise the page gets APP_NO_PERMISSION. Other request codes
        // go to the base class.
        if (requestCode == PermissionUtils.REQUEST_PERMISSION_CODE) {
            if (PermissionUtils.isAllPermissionGranted(cordova.getActivity())) {
                // All asked permissions have been granted
                startPreviewInner();
            } else {
                notifyListener(new RoomMessage(RoomMessage.APP_NO_PERMISSION).toJson());
            }
        } else {
            super.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
    /*-------------------------- 权限控制 END --------------------------*/

    /*-------------------------- OTHER START ---------------------------*/
    interface RequestCallBack<T> {
        /**
         * Single-method callback; getToken uses it to deliver the token string.
         */
        void result(T t);
    }

    private RoomParameter parseRoomParameter(String roomParameterStr) {
        // Defaults are set first. A malformed string still yields an object with 1280x720 and
        // whatever fields were read before the failure. Missing or null keys become null, and
        // bitrate defaults to 2000.
        RoomParameter roomParameter = new RoomParameter();
        try {
            roomParameter.videoWidth = DEFAULT_VIDEO_WIDTH;
            roomParameter.videoHeight = DEFAULT_VIDEO_HEIGHT;
            JSONObject root = new JSONObject(roomParameterStr);
            roomParameter.serverUrl = root.isNull("serverUrl") ? null : root.getString("serverUrl");
            roomParameter.appKey = root.isNull("appKey") ? null : root.getString("appKey");
            roomParameter.roomId = root.isNull("roomId") ? null : root.getString("roomId");
            roomParameter.userId = root.isNull("userId") ? null : root.getString("userId");
            roomParameter.roomPassword = root.isNull("roomPassword") ? null : root.getString("roomPassword");
            roomParameter.userName = root.isNull("userName") ? null : root.getString("userName");
            roomParameter.avatar = root.isNull("avatar") ? null : root.getString("avatar");
            roomParameter.bitrate = root.isNull("bitrate") ? 2000 : root.getInt("bitrate");
            String videoResolution = root.isNull("videoResolution") ? null : root.getString("videoResolution");
            if (!TextUtils.isEmpty(videoResolution)) {
                // videoResolution has the form WIDTHxHEIGHT, so "1920x1080" gives 1920 and 1080.
                // With fewer than two parts the defaults stay; a non-numeric part resets both
                // values to the defaults.
                String[] resolutions = videoResolution.split("x");
                if ((resolutions != null) && (resolutions.length > 1)) {
                    try {
                        roomParameter.videoWidth = Integer.parseInt(resolutions[0]);
                        roomParameter.videoHeight = Integer.parseInt(resolutions[1]);
                    } catch (Exception e) {
                        Log.e(TAG, "Invalid resolution, use default" + videoResolution);
                        roomParameter.videoWidth = DEFAULT_VIDEO_WIDTH;
                        roomParameter.videoHeight = DEFAULT_VIDEO_HEIGHT;
                    }
                }
            }
        } catch (JSONException e) {
            // ignore
            Log.e(TAG, "parseRoomParameter", e);
        }
        return roomParameter;
    }

    public Rect getDefaultFloatWindowRect(Context context) {
        // Width is a quarter of the screen width, and height keeps the screen's height-to-width
        // ratio. A 1080x1920 portrait screen gives 270x480; a 1920x1080 landscape screen gives
        // 480x270.
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int screenWidth = metrics.widthPixels;
        float scaleRatio = (float)metrics.heightPixels / (float)metrics.widthPixels;
        int width = screenWidth / 4;
        int height = (int)(width * scaleRatio);
        return new Rect(0, 0, width, height);
    }

    private static int getSystemUiVisibility() {
        // Hides the status bar with sticky immersive mode; hideStatusBar applies these flags.
        return View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
    }

    private void addSystemFloatView(final int color, final int animResId) {
    }

    /**
     * One entry in the user maps. The three-argument constructor starts with an empty permission
     * string. operateTime is the construction time and is reported as time in the disabled-user
     * list.
     */
    class UserIdentifier {
        public String userId;
        public String userName;
        public String avatar;
        public VloudUser.Permission permission;
        public Date operateTime;

        public UserIdentifier(String userId, String userName, String avatar) {
            this(userId, userName, avatar, new VloudUser.Permission(""));
        }

        public UserIdentifier(String userId, String userName, String avatar, VloudUser.Permission permission) {
            this.userId = userId;
            this.userName = userName;
            this.avatar = avatar;
            this.permission = permission;
            operateTime = new Date();
        }
    }
    /*-------------------------- OTHER END --------------------------*/
}
