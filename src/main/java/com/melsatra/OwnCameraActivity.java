/*
 * Shows one camera's live or replayed video and lets the user capture stills, record, talk, steer
 * the camera with swipes and switch flip, light, audio and lullaby settings. The camera comes from
 * the profile's current device node. Playback runs through a camera player obtained from a bound
 * background service. The activity asks the service to start, stop, record or talk by posting
 * numbered messages to the service's handler, and the player reports back by posting numbered
 * messages to this activity's handler, which mostly end in updateCamState. The camState field
 * decides which buttons are enabled and whether touches on the video pan, zoom or send a pan-tilt
 * command, while the lifecycle methods bind and unbind the service, release the player or switch
 * it to VoIP mode, and store a per-user count of streamed bytes.
 */
package com.melsatra;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.util.FloatMath;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.belvenix.business.NVBusinessUtil;
import com.melsatra.android.common.NVBusinessUtilA;
import com.melsatra.android.media.player.CameraPlayer;
import com.melsatra.android.service.BackServiceControlInterf;
import com.melsatra.archos.R;
import com.melsatra.clientj.camera.control.NVCameraControllerInterf;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo;
import com.melsatra.clientj.camera.plugin.NVCameraPluginInfo.NVCameraPluginType;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamAudio;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamFlip;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamLight;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamLullaby;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamLullaby.NVCameraPluginLullabyName;
import com.melsatra.clientj.camera.plugin.params.NVCameraPluginParamPTZ;
import com.melsatra.clientj.webapi.NVRestFactory;
import com.melsatra.common.webapi.pojo.device.NVDeviceNode;
import com.melsatra.manager.ProfileManager;
import com.melsatra.misc.SelectPopupMeum;
import com.melsatra.widget.VideoPlayView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements OnTouchListener so that the capture, record and talk check boxes send their touches
 * through onTouch into the gesture detector, which decides in onSingleTapUp what a tap does.
 */
public class OwnCameraActivity extends Activity implements OnTouchListener{
    
    /** Constants **/
    // camera activity mode: in own camera mode (CAMERA_MODE_OWN) all operations are available,
    // in share camera mode (CAMERA_MODE_SHARE) talk, live/replay and settings are hidden.
    public static final int           CAMERA_MODE_OWN                 = 1;
    public static final int           CAMERA_MODE_SHARE               = 2;
    /**
     * Intent extra read once in onCreate; when it is absent the activity runs in own mode.
     */
    public static final String        KEY_FOR_CAMERA_MODE             = "key_for_camera_mode";
    
    // camera player state
    public static final int           STATE_UNKNOWN                   = 500;
    /**
     * These values are only compared with each other. updateCamState ignores a request for the
     * state it is already in, and STATE_UNKNOWN is the start value, so the first STATE_READY
     * request from onStart always runs.
     */
    public static final int           STATE_READY                     = 501;
    public static final int           STATE_CONNECTING                = 502;
    public static final int           STATE_PLAYING                   = 503;
    public static final int           STATE_TALKING                   = 504;
    public static final int           STATE_RECORDING                 = 505;
    public static final int           STATE_STOPED                    = 506;
    
    // camera online SD state
    private static final int          CAM_SD_STATE_UNAVAILABLE        = 0;
    /**
     * These arrive as the Integer payload of handler message 24 and are only acted on while in
     * replay mode.
     */
    private static final int          CAM_SD_STATE_AVAILABLE          = 1;
    private static final int          CAM_SD_STATE_PLAYTOEND          = 2;
    private static final int          CAM_SD_STATE_OUTOFRANGE         = 3;

    /**
     * One action string serves both startService in onCreate and bindService in onStart, so
     * binding reaches the service that was already started.
     */
    private static final String       BACK_SERVICE                    = "com.melsatra.archos.android.service.BackService";

    /** Stats Data **/
    private TextView                  countStreamData;
    private TextView                  wired_tv;
    private static final int          MAX_ZOOM_PROGRESS               = 700;
    /**
     * All three paths are rebuilt by prepareRecordPath at each record start; only videoPath is
     * later passed on to the share screen.
     */
    private String                    videoPath;
    private String                    h264Path;
    private String                    aacPath;
    private static final String       TAG                             = "OwnCameraActivity";
    private CheckBox                  is_wireless;
    private FrameLayout               borderView;
    /**
     * Current player state. It is written only at the end of updateCamState, and the touch
     * listeners ignore the video area unless it equals STATE_PLAYING.
     */
    private int                       camState                        = STATE_UNKNOWN;
    /**
     * The per-session byte count is reset to 0 in releaseVideo. The running total is loaded from
     * the key-value store in setEvents and written back in onStop.
     */
    private long                      tempStreamDataLength;
    private long                      totalStreamDataLength;
    /**
     * Suffix appended to the username to form the key-value store key, so user "ann" is stored
     * under "anntotallength".
     */
    public static final String        totalLength                     = "totallength";

    /* stream data is counted only when not on wifi **/
    private boolean                   isWifiConnected                 = false;
    
    /**
     * Static switches read in setEvents to show the VoIP and temperature/humidity layouts.
     * VoIPEnabled is also read in onStop to decide whether the player keeps running.
     */
    public static boolean             VoIPEnabled                     = false;
    public static boolean             THEnabled                       = false;
    
    /**
     * True from API level 12 up. It selects zoom by view properties (scaleX, translation,
     * animate()) instead of ScaleAnimation plus scrollTo on older systems.
     */
    private static final boolean      HONEYCOMB_PLUS                  = Build.VERSION.SDK_INT > 11;
    
    /**
     * Loaded once in onCreate from the profile; nearly every method dereferences it.
     */
    private NVDeviceNode cameraNode = null;
    /**
     * Latest plugin info from handler message 18. cameraDegreeContrlWrite reuses this object and
     * overwrites its type and param.
     */
    private NVCameraPluginInfo currPluginInfo = null;
    /**
     * Set when the service connects and cleared on disconnect and after unbinding in onStop.
     * onStart binds only while it is null.
     */
    private BackServiceControlInterf backServiceController = null;

    private int CAMERA_MODE = CAMERA_MODE_OWN;
    /**
     * Connection to the background service. Binding is asynchronous, so the play button and
     * autoplay can only start a stream after onServiceConnected has filled in serviceHandler.
     */
    private ServiceConnection         serviceConnection               = new ServiceConnection() {
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Both references are cleared so the play click, which needs serviceHandler, does
            // nothing until the service is bound again. STATE_STOPED removes the video view.
            backServiceController = null;
            serviceHandler = null;
            updateCamState(STATE_STOPED);
        }
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service's handler is the target for every player command this activity sends: 2
            // start, 3 close, 4 and 5 talk, 6 and 7 record.
            backServiceController = (BackServiceControlInterf)service;
            serviceHandler = backServiceController.getServiceHandler();
            if(backServiceController != null) {
                Log.d("OCAM", "onBind: get bsc ");
                // A player the service kept alive is reused only if it is active, in VoIP mode and
                // named after this camera's serial number. It then gets a new view through
                // prepareCameraPlayer and is switched out of VoIP mode.
                cameraPlayer = backServiceController.getCurrentCameraPlayer();
                if(cameraPlayer != null) {
                    Log.d("OCAM", "onStart: cp != null ");
                    if(cameraPlayer.isActive() && cameraPlayer.isVoIPOn()) {
                        if(cameraNode.serialNumber.equals(cameraPlayer.PLAYER_NAME)) {
                            if(isChange) {
                                updateCamState(STATE_CONNECTING);
                                isChange = true;
                            }

                            prepareCameraPlayer();
                            cameraPlayer.changeVoIPMode(false);
                        } else {
                            // A VoIP player left running for another camera gets message 3, the
                            // same close request releaseVideo sends, and this activity drops its
                            // reference.
                            serviceHandler.obtainMessage(3).sendToTarget();
                            cameraPlayer = null;
                        }
                    } else {
                        // roll back
                        cameraPlayer.close();
                        // A player that is inactive or not in VoIP mode is closed here, so the
                        // next play click asks the service for a new one.
                        cameraPlayer = null;
                    }
                }
            }

            // autoplay is set when the replay date picker returns RESULT_AUTOPLAY. It waits until
            // the service is bound because the play click needs serviceHandler. Simulating the
            // click reuses the click's online and orientation checks.
            if(autoplay) {
                autoplay = false;
                ImageView playView = (ImageView)(mainActivity.findViewById(R.id.ocam_play_id));
                if(playView != null) {
                    playView.performClick();
                }
            }
        }
    };

    /**
     * Created anew in prepareCameraPlayer on each play, resized by resizePlayerView, and removed
     * and set to null when the state becomes STATE_STOPED.
     */
    private VideoPlayView             playerView                      = null;

    /**
     * Created in setEvents and handed to cameraPlayer.bind, so player callbacks run on the main
     * thread, where the views may be changed.
     */
    private Handler                   handler                         = null;
    private CameraPlayer              cameraPlayer                    = null;
    private Handler                   serviceHandler                  = null;

    private int                       iTaskType                       = 1;                    // 1 = live, 2 = replay

    
    /**
     * One-shot flag: set by onActivityResult and cleared by onServiceConnected before it simulates
     * the play click.
     */
    private boolean                   autoplay                        = false;
    
    /**
     * Backed by the "always connect" check box. onStop keeps the player in VoIP mode only when
     * both this and the static VoIPEnabled are true.
     */
    private boolean                   VoIPOn                          = true;
    /**
     * Set true by releaseVideo and false by prepareVideo and onStart. When true, onStop closes the
     * player directly and clears the service's current player.
     */
    private boolean                   releaseOnStop                   = false;

    /**
     * Replay start time in milliseconds from the date picker, passed to cameraPlayer.init.
     * onCreate sets it to 0.
     */
    private Long         			  iStartTime;
    /**
     * Formats the replay clock in handler message 25 and in UpdateRepayTimeTask.
     */
    private DateFormat                formater                        = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss");

    public OwnCameraActivity          mainActivity                    = null;
    
    private ImageView                 playView                        = null;
    private LinearLayout              player                          = null;
    private LinearLayout              playProgress                    = null;
    private CheckBox  recordView;
    private CheckBox  captureView;
    private CheckBox  talkView;
    
    private CheckBox  recordView2;
    private CheckBox  captureView2;
    private CheckBox  talkView2;

    private CheckBox  flip_cb;
    private CheckBox  flip_cb2;
    private CheckBox  light_cb;
    private CheckBox  light_cb2;
    private CheckBox  babymusic_cb;
    private CheckBox  babymusic_cb2;
    private CheckBox  aduio_cb;
    private CheckBox  aduio_cb2;

    private TextView                  liveView;
    private TextView                  replayView;
    private TextView                  replayTime;
    private CheckBox                  settingView                     = null;
    private boolean dissapper_flag =false; 
    public ImageView right_iv = null;
    public ImageView left_iv = null;

    /* Last click time of talk or record button  to filter out fastness click event**/
    private long                      lastTalkClick                   = 0l;
    /**
     * Two taps on record 600 ms apart count once. A tap 1000 ms or more after the last accepted
     * one is handled again.
     */
    private long                      lastRecordClick                 = 0l;

    /**
     * Setup order matters: the layout must be set before findViewById, the device node before any
     * view text, and borderView must exist before setEvents adds its overlays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;
        // The title bar has to be removed before setContentView, or the window rejects the feature
        // request.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        try {
            setContentView(R.layout.owncamera_main_layout);
            // The device node chosen elsewhere in the app is the only input for which camera this
            // screen shows.
            cameraNode = ProfileManager.getInstance().getCurrentDeviceNode();
            if(cameraNode == null) {
                finish();
            }
            // Starting, not only binding, keeps the service running when onStop unbinds, so a VoIP
            // player can stay alive with no activity bound.
            startService(new Intent(BACK_SERVICE));

            signalView = (ImageView)findViewById(R.id.ocam_signal_id);
            // The signal icon stays hidden until handler message 17 reports the first frame-rate
            // level.
            signalView.setVisibility(View.INVISIBLE);

            // online state of the camera
            ImageView online = (ImageView)findViewById(R.id.ocam_isonline_id);
            // online is a Boolean that may be null; null counts as offline. Green means online,
            // blue means local only, red otherwise.
            if(cameraNode.online != null && cameraNode.online) {
                online.setImageResource(R.drawable.green_dot);
            } else if(cameraNode.isLocal) {
                online.setImageResource(R.drawable.blue_dot);
            } else {
                online.setImageResource(R.drawable.red_dot);
            }

            CAMERA_MODE = getIntent().getIntExtra(KEY_FOR_CAMERA_MODE, CAMERA_MODE_OWN);

            TextView oname = (TextView)findViewById(R.id.ocam_oname_id);
            // The owner label shows the logged-in username; the same name is part of the
            // stream-byte key.
            oname.setText(NVRestFactory.getKeyManager().loadUserCredential().username);
            TextView dname = (TextView)findViewById(R.id.ocam_dname_id);
            dname.setText(cameraNode.deviceName);
            TextView cinfo = (TextView)findViewById(R.id.ocam_cinfo_id);
            cinfo.setText(cameraNode.currentFirmware);

            // 0 until the replay date picker supplies a start time in onActivityResult.
            iStartTime = 0L;
            // The frame holds the video view plus three overlays: replay time, stream byte counter
            // and quality spinner. resizePlayerView puts it inside the player layout.
            borderView = new FrameLayout(mainActivity);
            setEvents();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /** Load the last saved frame of the camera
     *
     */
    public void loadLastImage() {
        // Shows the saved frame "<serial>_ori.png" from the app's private files folder. The same
        // file name is passed to VideoPlayView, which is what ties this picture to the camera. If
        // the file is missing the image is hidden.
        ImageView lastImage = (ImageView)findViewById(R.id.ocam_last_image_id);
        FrameLayout frame1 = (FrameLayout)findViewById(R.id.frameLayout1);
        DisplayMetrics dm = new DisplayMetrics();
        mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        Drawable draw = null;
        
        if(lastImage != null && frame1 != null) {
            String cameraId = cameraNode.serialNumber;
            if(cameraId != null) {
                String fileName = getFilesDir().getAbsolutePath() + "/" + cameraId + "_ori.png";
                File file = new File(fileName);
                if(file.exists()) {
                    Bitmap bitOri = BitmapFactory.decodeFile(fileName);
                    draw = new BitmapDrawable(bitOri);
                }
            }
            
            if(draw != null) {
                lastImage.setImageDrawable(draw);
                lastImage.setVisibility(View.VISIBLE);
            } else {
                lastImage.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Called when connecting starts, so the stored frame does not cover the live video.
     */
    public void hideLastImage() {
        ImageView lastImage = (ImageView)findViewById(R.id.ocam_last_image_id);
        if(lastImage != null) {
            lastImage.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * These helpers use INVISIBLE, not GONE, so hiding a part keeps its layout space and the
     * screen does not jump. Each does nothing while setEvents has not yet found its view.
     */
    private void showPlayer(boolean show) {
        if(player != null) {
            if(show) {
                player.setVisibility(View.VISIBLE);
            } else {
                player.setVisibility(View.INVISIBLE);
            }
        }
    }

    private void showPlayButton(boolean show) {
        if(playView != null) {
            if(show) {
                playView.setVisibility(View.VISIBLE);
            } else {
                playView.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    private void showPlayProgress(boolean show) {
        if(playProgress != null) {
            if(show) {
                playProgress.setVisibility(View.VISIBLE);
            } else {
                playProgress.setVisibility(View.INVISIBLE);
            }
        }
    }
    
    /**
     * Highlights the live button when iTaskType is 1 and the replay button when it is 2. Any other
     * value is only logged.
     */
    private void showLiveAndReplayButton() {
        if(iTaskType == 1) {
            liveView.setBackgroundResource(R.drawable.btn_live_active);
            replayView.setBackgroundResource(R.drawable.btn_replay_normal);
            // add text Color
            liveView.setTextColor(getResources().getColor(R.color.white));
            replayView.setTextColor(getResources().getColor(R.color.black));
        } else if(iTaskType == 2) {
            liveView.setBackgroundResource(R.drawable.btn_live_normal);
            replayView.setBackgroundResource(R.drawable.btn_replay_active);
            replayView.setTextColor(getResources().getColor(R.color.white));
            liveView.setTextColor(getResources().getColor(R.color.black));
        } else {
            Log.d("ocam", "iTaskType Error:"+iTaskType);
        }
    }
    
    /**
     * Picks an icon for each control from its enabled state, for the portrait set and its
     * landscape "2" copy. Call it after changing enabled flags. A disabled record button also
     * stops its blinking animation. When the parsed firmware version is not above 0, both talk
     * buttons show the disabled icon whatever their enabled flag.
     */
    private void setScrollButtonContent() {
        int romVer = NVBusinessUtil.getCameraRomVerNum(cameraNode.currentFirmware);
        
     // Take
        if(captureView.isEnabled()) {
            captureView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_screenshot), null, null);
        } else {
            captureView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_screenshot_disabled), null, null);
        }
     // Take2   
        if(captureView2.isEnabled()) {
            captureView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_screenshot), null, null);
        } else {
            captureView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_screenshot_disabled), null, null);
        }
     // Record
        if(recordView.isEnabled()) {
            recordView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_record), null, null);
        } else {
            recordView.clearAnimation();
            recordView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_record_disabled), null, null);
        }
     // Record2
        if(recordView2.isEnabled()) {
            recordView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_record), null, null);
        } else {
            recordView2.clearAnimation();
            recordView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_record_disabled), null, null);
        }
        
      //Flip
        if(flip_cb.isEnabled()) {
            flip_cb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.image_chanage_selector), null, null);
        } else {
            flip_cb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.image_change_dis), null, null);
        }
        //Flip2
      if(flip_cb2.isEnabled()) {
          flip_cb2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.image_chanage_selector), null, null);
      } else {
          flip_cb2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.image_change_dis), null, null);
      }
     
      //light
        if(light_cb.isEnabled()) {
            light_cb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.light_selector), null, null);
        } else {
            light_cb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.light_open_dis), null, null);
        }
        //light2
      if(light_cb2.isEnabled()) {
          light_cb2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.light_selector), null, null);
      } else {
          light_cb2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.light_open_dis), null, null);
      }
        
      //musc baby
        if(babymusic_cb.isEnabled()) {
            babymusic_cb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.cradle_selector), null, null);
        } else {
            babymusic_cb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.cradle_music_dis), null, null);
        }
        //musc baby2
        if(babymusic_cb2.isEnabled()) {
            babymusic_cb2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.cradle_selector), null, null);
        } else {
            babymusic_cb2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.cradle_music_dis), null, null);
        }
      //aduio
        if(aduio_cb.isEnabled()) {
            aduio_cb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.aduio_selector), null, null);
        } else {
            aduio_cb.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.aduio_open_dis), null, null);
        }
        
      //aduio2
        if(aduio_cb2.isEnabled()) {
            aduio_cb2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.aduio_selector), null, null);
        } else {
            aduio_cb2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.aduio_open_dis), null, null);
        }
        
        
        
        /**Talk1**/
        if(romVer > 0) {
            if(talkView.isEnabled()) {
                talkView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_talk), null, null);
            } else {
                talkView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_talk_disabled), null, null);
            }
            
        /**Talk2**/
            if(talkView2.isEnabled()) {
            talkView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_talk), null, null);
            } else {
            talkView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_talk_disabled), null, null);
            }
        
        }else {
            talkView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_talk_disabled), null, null);
            talkView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_talk_disabled), null, null);
        }
    }

    /**
     * camera up down left right rotability
     * @param left
     * @param up
     */
    private void cameraDegreeContrlWrite(NVCameraPluginInfo info, boolean left, int leftDegree, boolean up, int upDegree) {
        // Pan-tilt write. left/up give the direction, and each degree is 0 or 15 as set by the
        // touch listeners. The info object passed in, usually currPluginInfo, is changed in place.
        // cameraPlayer must be non-null.
        if(info == null) {
            info = new NVCameraPluginInfo();
        }
        NVCameraPluginParamPTZ ptzParam = new NVCameraPluginParamPTZ();
        info.type = NVCameraPluginType.PTZ;
        ptzParam.left = left;
        ptzParam.leftDegree = leftDegree;
        ptzParam.up = up;
        ptzParam.upDegree = upDegree;
        info.param = ptzParam;
        NVCameraControllerInterf controller = cameraPlayer.getCameraController();
        controller.writePluginInfo(info);
    }
    
    /**
     * The quality picker can appear only when the parsed firmware version is 7 or higher; below
     * that it is always GONE.
     */
    private void showQualtySelectView(boolean isShow) {
        if(NVBusinessUtil.getCameraRomVerNum(cameraNode.currentFirmware) >= 7) {
            if(isShow) {
                sp_quality.setVisibility(View.VISIBLE);
            } else {
                sp_quality.setVisibility(View.GONE);
            }
         
        }else {
            sp_quality.setVisibility(View.GONE);
        }
    }
    
    /**
     * Built in code by initQualitySelectView and added to borderView in setEvents, not taken from
     * the layout.
     */
    private Spinner sp_quality;
    /**
     * The spinner's list comes from a string array resource. The chosen position is passed
     * directly to the player as the quality level, so the first entry sends 0, the second 1. The
     * shadow makes the selected text readable over the video.
     */
    @SuppressWarnings("deprecation")
    private Spinner initQualitySelectView() {
        Spinner spinner = new Spinner(this);
        final ArrayAdapter<String> sp_adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, getResources().getStringArray(R.array.quality_str_array));
        sp_adapter.
        setDropDownViewResource(
                android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(sp_adapter);
        spinner.setSelection(0, false);
        spinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                ((TextView) parent.getChildAt(0)).setShadowLayer(1, 1, 1, getResources().getColor(R.color.black));
                
                cameraPlayer.setMediaQualityLevel(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
            
        });
        return spinner;
    }
    
    /**
     * Offset of the video view in the API 12+ drag. It grows only while the move stays inside the
     * zoomed bounds and is reset to 0 on double-tap zoom-out or when the pinch returns to scale 1.
     */
    protected float tranX;
    protected float tranY;
    /**
     * Set on ACTION_DOWN and cleared once a second finger took part, so only single-finger swipes
     * send a pan-tilt command.
     */
    protected boolean sendPTZFlag;
    /**
     * Builds the whole screen: overlays, spinners, touch handling on the video, control check
     * boxes, buttons, the player message handler and mode-dependent visibility. It reads
     * cameraNode, so onCreate must have loaded it first.
     */
    @SuppressLint("ClickableViewAccessibility") public void setEvents() {
        
        // Captures and recordings are written to external storage, so the user is warned early
        // when it is not mounted.
        if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            NVBusinessUtilA.getNoticeAlertDialogWithMessage(R.string.error_sd_unmounted_str, mainActivity).show();
        }
        
        initScreenSize();
        
        // Replay clock overlay at top left of borderView; showOrHideFloatText shows it only in
        // replay mode.
        replayTime = new TextView(mainActivity);
        replayTime.setTextColor(Color.LTGRAY);
        replayTime.setTextSize(19);
        borderView.addView(replayTime, new LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        
        // Byte counter overlay pinned to the right, showing "session/total" while not on wifi.
        countStreamData = new TextView(mainActivity);
        countStreamData.setTextColor(Color.LTGRAY);
        countStreamData.setTextSize(19);
        LayoutParams params = new FrameLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.RIGHT);
        borderView.addView(countStreamData, params);
        // getLong throws when the key is missing, for example on first use, and the total then
        // starts at 0.
        try {
            JSONObject configKVDB = ProfileManager.getInstance().getKVDB();
            if (configKVDB != null) {
                String key = NVRestFactory.getKeyManager().loadUserCredential().username + totalLength;
                totalStreamDataLength = configKVDB.getLong(key);
            }
        } catch (Exception e1) {
            totalStreamDataLength = 0;
            e1.printStackTrace();
        }
        
        // Quality spinner at the left of the overlay frame, hidden until updateCamState reaches
        // STATE_PLAYING in live mode.
        params = new FrameLayout.LayoutParams( 
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.LEFT);
        sp_quality = initQualitySelectView();
        sp_quality.setVisibility(View.GONE);
        borderView.addView(sp_quality, params);
        
        cloudView = findViewById(R.id.owncam_cloud_ll);
        cloudImage = (ImageView) findViewById(R.id.owncam_cloud_iv);
        cloudText = (TextView) findViewById(R.id.owncam_cloud_tv);
        
        is_wireless = (CheckBox)findViewById(R.id.is_wireless);
        // The serverAddr test below runs second, so the state that remains depends on serverAddr
        // alone.
        if(cameraNode.wifiSSID == null) {
            is_wireless.setChecked(false);
        }else {
            is_wireless.setChecked(true);
        }
        
        if(cameraNode.serverAddr == null){
            is_wireless.setChecked(false);
        }else{
            is_wireless.setChecked(true);
        }
        
        // Selecting a playlist entry only sets stopFirstTime. onStart enables the spinner only for
        // a playable camera.
        playList = (Spinner)findViewById(R.id.ocam_playlist_sp);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this, R.array.playlist, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        playList.setAdapter(adapter);
        playList.setOnItemSelectedListener(new OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                stopFirstTime = true;
                
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {}
        });
        
        // Double-tap zoom, shared by both touch listeners, which pass it every event at their end.
        // API 12+ switches between 1x and 3x with 350 ms animations. Older systems run a 400 ms
        // scale animation between 1 and 3 and set the scroll limits.
        GestureDetector hlayoutDetector = new GestureDetector(new SimpleOnGestureListener(){
            @SuppressLint("NewApi") @Override
            public boolean onDoubleTap(MotionEvent e) {
                if(HONEYCOMB_PLUS) {
                    sendPTZFlag = false;
                    // Any zoom other than 1, including a pinch result such as 2.4, makes a
                    // double-tap return to 1x and centre. From 1x it jumps to 3x.
                    if (scaleRate != 1.0f) {
                        playerView.animate().setDuration(350).scaleX(1.0f);
                        playerView.animate().setDuration(350).scaleY(1.0f);
                        playerView.animate().setDuration(350).translationX(0.0f);
                        playerView.animate().setDuration(350).translationY(0.0f);
                        scaleRate = 1.0f;
                        tranX = 0f;
                        tranY = 0f;
                    }
                    else {
                        scaleRate = 3.0f;
                        playerView.animate().setDuration(350).scaleX(scaleRate);
                        playerView.animate().setDuration(350).scaleY(scaleRate);
                    }
                }else {
                    // The older path tracks zoom in whole steps in animRate, so a double-tap from
                    // step 2 or higher also returns to 1.
                    if (animRate != 1) {
                        playerView.startAnimation(getScaleAnim(3.0f, 1.0f, 400));
                        animRate = 1;
                        playerView.scrollTo(0, 0);
                        positionX = 0;
                        positionY = 0;
                    } else {
                        playerView.startAnimation(getScaleAnim(1.0f, 3.0f, 400));
                        animRate = 3;
                        // At 3x the scroll limit is a third of the video size; a 720 by 540 video
                        // allows scrolling up to 240 px sideways and 180 px vertically.
                        toX = rawW / 3;
                        toY = rawH / 3;
                    }
                }
                return super.onDoubleTap(e);
            }
        });
        
        // Container that receives the video view; resizePlayerView adds borderView to it.
        player = (LinearLayout)findViewById(R.id.ocam_player_id);
        playProgress = (LinearLayout) mainActivity.findViewById(R.id.ocam_progress_id);

        // A long-clickable view answers ACTION_DOWN in its own onTouchEvent, so it keeps receiving
        // the MOVE and UP events even though the listeners return false.
        player.setLongClickable(true);
        
        if(HONEYCOMB_PLUS) {
            // API 12+ handler: one finger drags a zoomed picture or, unzoomed, sends a pan-tilt
            // command on release; two fingers pinch-zoom between 1x and 8x.
            player.setOnTouchListener(new OnTouchListener() {
                private float[] values = new float[9];
                private boolean hasPointerDown = false;
                private float startDistance;
                private PointF startPoint = new PointF();
                private PointF startPoint2 = new PointF();
                private PointF endPoint = new PointF();
                private int disToSend;
                @SuppressLint("NewApi") @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // While not playing, touches are consumed and ignored, so nothing zooms or
                    // steers a stopped stream.
                    if(camState != STATE_PLAYING) {
                        return true;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    // Each new touch either toggles the bottom bar (once its auto-hide has
                    // finished) or hides it, and starts a new drag.
                    case MotionEvent.ACTION_DOWN:
                        Log.e(TAG, "action down");
                        if(dissapper_flag){
                            showButtomView();
                        }else{
                            showButtomView(false, false, newConfig);
                        }
                        sendPTZFlag = true;
                        type = DRAGE;
                        startPoint.set(event.getX(), event.getY());
                        startPoint2.set(event.getX(), event.getY());
                        // Minimum swipe length for a pan-tilt command: a fifth of the shorter
                        // screen side, 216 px on a 1080 by 1920 screen.
                        disToSend = (screenW > screenH ? screenH : screenW) / 5;
                        break;
                    // Lifting one of two fingers marks the gesture as multi-touch. Handling falls
                    // through to ACTION_UP, which then cancels the pan-tilt send.
                    case MotionEvent.ACTION_POINTER_UP:
                        Log.e(TAG, "point up");
                        hasPointerDown = true;
                        // fall through
                    case MotionEvent.ACTION_UP:
                        Log.e(TAG, "action up");
                        if (hasPointerDown) {
                            sendPTZFlag = false;
                        }
                        hasPointerDown = false;
                        // angle1 is the swipe's angle from horizontal, from getAngle with corners
                        // at the start, at (endX, startY) and at the end point. Each axis gets 15
                        // degrees when its share is over 20 degrees. A swipe 300 px right and 100
                        // px up measures 18 degrees, so up/down gets 0 and left/right (72 degrees)
                        // gets 15.
                        if(sendPTZFlag) {
                            endPoint.set(event.getX(), event.getY());
                            float distance = getDistanceFrom2Point(startPoint2, endPoint);
                            double angle1 = getAngle(startPoint2.x, startPoint2.y, event.getX(), startPoint2.y, event.getX(), event.getY());
                            boolean up = false, left = false;
                            if (endPoint.x - startPoint2.x < 0) {
                                left = true;
                            }
                            if (endPoint.y - startPoint2.y < 0) {
                                up = true;
                            }
                            int udDegree = (int)angle1;
                            int lrDegree = (int)(90 - angle1);
                            if(udDegree > 20)
                                udDegree = 15;
                            else
                                udDegree = 0;
                            if(lrDegree > 20)
                                lrDegree = 15;
                            else
                                lrDegree = 0;
                            Log.e(TAG, "dis: " + distance + " i :" + disToSend);
                            // Commands are sent only at zoom 1, so a drag on a zoomed picture pans
                            // the view and does not move the camera.
                            if (scaleRate == 1.0f) {
                                if (distance > disToSend) {
                                    if (playerView != null) {
                                        cameraDegreeContrlWrite(currPluginInfo, left, lrDegree, up, udDegree);
                                    }
                                }
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // Drag: the view's matrix gives the current scale and offset, and the
                        // finger delta since the last event is added. tranX moves only while the
                        // new offset stays between rawW minus rawW times scale and 0; for rawW 720
                        // at scale 2 that is -720 to 0.
                        if (type == DRAGE) {
                            Matrix matrix = playerView.getMatrix();
                            matrix.getValues(values);
                            float mScaleX = values[Matrix.MSCALE_X];
                            float mScaleY = values[Matrix.MSCALE_Y];
                            float mTranX = values[Matrix.MTRANS_X];
                            float mTranY = values[Matrix.MTRANS_Y];
                            float x = event.getX();
                            float y = event.getY();
                            float dx = x - startPoint.x;
                            float dy = y - startPoint.y;
                            startPoint.x = x;
                            startPoint.y = y;
                            mTranX += dx;
                            if (mTranX > 0) {
                                values[Matrix.MTRANS_X] = 0;
                            }
                            else if (mTranX < rawW - rawW * mScaleX) {
                                values[Matrix.MTRANS_X] = rawW - rawW * mScaleX;
                            }
                            else {
                                tranX += dx;
                            }
                            mTranY += dy;
                            if (mTranY > 0) {
                                values[Matrix.MTRANS_Y] = 0;
                            }
                            else if (mTranY < -mScaleY * rawH + rawH) {
                                values[Matrix.MTRANS_Y] = -mScaleY * rawH + rawH;
                            }
                            else {
                                tranY += dy;
                            }
                            playerView.setTranslationX(tranX);
                            playerView.setTranslationY(tranY);
                            break;
                        }
                        // Pinch: the ratio of the current to the previous finger distance scales
                        // scaleRate step by step, because startDistance is updated on each move.
                        // The result is kept between 1 and 8.
                        if (type == SCALE) {
                            if (event.getPointerCount() < 2) {
                                return false;
                            }
                            float distance;
                            // Spreading the fingers from 200 px to 220 px gives a ratio of 1.1, so
                            // a scale of 2 becomes 2.2.
                            float sx = (distance = getDistance(event)) / startDistance;
                            startDistance = distance;
                            float lastRate = scaleRate;
                            scaleRate *= sx;
                            if (scaleRate < 1f) {
                                scaleRate = 1f;
                                playerView.setScaleX(scaleRate);
                                playerView.setScaleY(scaleRate);
                                tranX = 0f;
                                tranY = 0f;
                                playerView.setTranslationX(tranX);
                                playerView.setTranslationY(tranY);
                            }
                            else if (lastRate > scaleRate) {
                                // When zooming out, the offset shrinks toward 0 in proportion.
                                // With lastRate 3, scaleRate 2 and tranX -300, tranX becomes -300
                                // minus (-300 × 1 / 2) = -150, so the picture stays inside its
                                // bounds.
                                playerView.setScaleX(scaleRate);
                                playerView.setScaleY(scaleRate);
                                if (tranX > 0) {
                                    tranX = tranX - tranX * (lastRate - scaleRate) / (lastRate - 1.0f);
                                    tranX = tranX > 0 ? tranX : 0;
                                }
                                else if (tranX < 0) {
                                    tranX = tranX - tranX * (lastRate - scaleRate) / (lastRate - 1.0f);
                                    tranX = tranX < 0 ? tranX : 0;
                                }
                                if (tranY > 0) {
                                    tranY = tranY - tranY * (lastRate - scaleRate) / (lastRate - 1.0f);
                                    tranY = tranY > 0 ? tranY : 0;
                                }
                                else if (tranY < 0) {
                                    tranY = tranY - tranY * (lastRate - scaleRate) / (lastRate - 1.0f);
                                    tranY = tranY < 0 ? tranY : 0;
                                }
                                playerView.setTranslationX(tranX);
                                playerView.setTranslationY(tranY);
                            }
                            else {
                                // Zooming in is capped at 8x.
                                if (scaleRate > 8f) {
                                    scaleRate = 8f;
                                }
                                playerView.setScaleX(scaleRate);
                                playerView.setScaleY(scaleRate);
                            }
                        }
                        break;
                    // A second finger turns the gesture into a pinch until the next ACTION_DOWN
                    // and records the starting finger distance.
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Log.e(TAG, "point down");
                        type = SCALE;
                        startDistance = getDistance(event);
                        hasPointerDown = true;
                        break;
                    default:
                        break;
                    }
                    
                    // Every event also goes to the double-tap detector. Returning false lets the
                    // view's own handling keep the event stream alive.
                    hlayoutDetector.onTouchEvent(event);
                    return false;
                }
            });
        } else {
            // Handler for systems below API 12: zoom moves in whole steps from 1 to 5 with
            // ScaleAnimation, panning uses scrollTo, and only a single-finger swipe at step 1
            // sends a pan-tilt command.
            player.setOnTouchListener(new OnTouchListener() {
                private boolean hasPointerDown = false;
                private PointF startPoint = new PointF();
                private int tempx, tempy;
                private PointF endPoint = new PointF();
                private int threshold;
                private boolean willSendPTZ;
                private float startDistance;

                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Touches are ignored unless playing, as in the API 12+ handler.
                    if (camState != STATE_PLAYING) {
                        return true;
                    }
                    switch (event.getAction() & MotionEvent.ACTION_MASK) {
                    case MotionEvent.ACTION_DOWN:
                        if (dissapper_flag) {
                            showButtomView();
                        } else {
                            showButtomView(false, false, newConfig);
                        }
                        type = DRAGE;
                        // enter allows one zoom step per pinch gesture. tempx/tempy keep the
                        // scroll position the drag starts from.
                        enter = true;
                        tempx = positionX;
                        tempy = positionY;
                        startPoint.set((int) event.getX(), (int) event.getY());
                        break;
                    // Lifting one finger returns to drag mode and, through the fall-through,
                    // cancels any pan-tilt send.
                    case MotionEvent.ACTION_POINTER_UP:
                        hasPointerDown = true;
                        Log.e(TAG, "point up");
                        type = DRAGE;
                        // fall through
                    case MotionEvent.ACTION_UP:
                        if (hasPointerDown) {
                            willSendPTZ = false;
                        }
                        hasPointerDown = false;
                        // willSendPTZ reflects only the last MOVE: it is true when that move ran
                        // at step 1 and neither the pinch branch nor the zoomed drag branch took
                        // it.
                        if (willSendPTZ) {
                            endPoint.set(event.getX(), event.getY());
                            float distance = getDistanceFrom2Point(startPoint, endPoint);
                            double angle1 = getAngle(startPoint.x, startPoint.y, event.getX(), startPoint.y, event.getX(),
                                    event.getY());
                            boolean up = false, left = false;
                            if (endPoint.x - startPoint.x < 0) {
                                left = true;
                            }
                            if (endPoint.y - startPoint.y < 0) {
                                up = true;
                            }
                            int udDegree = (int) angle1;
                            int lrDegree = (int) (90 - angle1);
                            if (udDegree > 20) {
                                udDegree = 15;
                            }
                            else
                                udDegree = 0;
                            if (lrDegree > 20) {
                                lrDegree = 15;
                            }
                            else
                                lrDegree = 0;
                            // Commands go out only for swipes longer than a fifth of the shorter
                            // screen side and only while a player exists.
                            if (threshold < distance && cameraPlayer != null) {
                                cameraDegreeContrlWrite(currPluginInfo, left, lrDegree, up, udDegree);
                            }
                        }
                        break;
                    case MotionEvent.ACTION_MOVE:
                        // The threshold is worked out again on each move, so it follows the
                        // current orientation; 1080 by 1920 gives 216 px.
                        threshold = (screenW > screenH ? screenH : screenW) / 5;
                        willSendPTZ = false;
                        // A pinch changes zoom by one step when the finger distance differs from
                        // the distance at finger-down by more than the threshold. enter is then
                        // cleared, so one gesture makes at most one step.
                        if (type == SCALE && enter) {
                            float curDistance = getDistance(event);
                            if (curDistance - startDistance > threshold) {
                                if (animRate < 5) {
                                    switch (animRate) {
                                    case 1:
                                        animRate++;
                                        playerView.startAnimation(getScaleAnim(1.0f, 2.0f, 400));
                                        // Scroll limits follow (1 - 1/step) / 2 of the video size:
                                        // step 2 gives a quarter, 3 a third, 4 three eighths, 5
                                        // two fifths. For rawW 720 those are 180, 240, 270 and 288
                                        // px.
                                        toX = rawW / 4;
                                        toY = rawH / 4;
                                        enter = false;
                                        break;
                                    case 2:
                                        animRate++;
                                        playerView.startAnimation(getScaleAnim(2.0f, 3.0f, 400));
                                        toX = rawW / 3;
                                        toY = rawH / 3;
                                        enter = false;
                                        break;
                                    case 3:
                                        animRate++;
                                        playerView.startAnimation(getScaleAnim(3.0f, 4.0f, 400));
                                        toX = rawW * 3 / 8;
                                        toY = rawH * 3 / 8;
                                        enter = false;
                                        break;
                                    case 4:
                                        animRate++;
                                        playerView.startAnimation(getScaleAnim(4.0f, 5.0f, 400));
                                        toX = rawW * 2 / 5;
                                        toY = rawH * 2 / 5;
                                        enter = false;
                                        break;
                                    }
                                }
                            }
                            else if (curDistance - startDistance < -threshold && animRate > 1) {
                                // Pinching in goes down one step and recentres the view, so a
                                // scroll offset from a higher zoom cannot exceed the smaller
                                // limit.
                                switch (animRate) {
                                case 5:
                                    playerView.startAnimation(getScaleAnim(5.0f, 4.0f, 400));
                                    animRate--;
                                    toX = rawW * 3 / 8;
                                    toY = rawH * 3 / 8;
                                    enter = false;
                                    break;
                                case 4:
                                    playerView.startAnimation(getScaleAnim(4.0f, 3.0f, 400));
                                    animRate--;
                                    toX = rawW / 3;
                                    toY = rawH / 3;
                                    enter = false;
                                    break;
                                case 3:
                                    animRate--;
                                    playerView.startAnimation(getScaleAnim(3.0f, 2.0f, 400));
                                    toX = rawW / 4;
                                    toY = rawH / 4;
                                    enter = false;
                                    break;
                                case 2:
                                    animRate--;
                                    playerView.startAnimation(getScaleAnim(2.0f, 1.0f, 400));
                                    enter = false;
                                    break;
                                }
                                playerView.scrollTo(0, 0);
                                positionX = 0;
                                positionY = 0;
                            }
                        }
                        else if (type == DRAGE && animRate > 1) {
                            // Dragging while zoomed divides the finger movement by the zoom step
                            // so the picture follows the finger. A 90 px drag at step 3 scrolls 30
                            // px.
                            int x = (int) event.getX();
                            int y = (int) event.getY();
                            int tempaX = (int) ((startPoint.x - x) / animRate);
                            int tempaY = (int) ((startPoint.y - y) / animRate);
                            int tempbX = tempx + tempaX, tempbY = tempy + tempaY;
                            // A move is accepted only while strictly inside plus or minus toX and
                            // toY; outside that the last accepted position stays.
                            if (tempbX > -toX && tempbX < toX && tempbY > -toY && tempbY < toY) {
                                positionX = tempbX;
                                positionY = tempbY;
                                playerView.scrollTo(positionX, positionY);
                            }
                        }
                        else if (animRate == 1) {
                            // At step 1 a one-finger move makes the gesture a pan-tilt candidate
                            // for the coming ACTION_UP.
                            willSendPTZ = true;
                            Log.e(TAG, "c " + event.getPointerCount() + " ra " + animRate);
                        }
                        break;
                    case MotionEvent.ACTION_POINTER_DOWN:
                        type = SCALE;
                        Log.e(TAG, "point down");
                        hasPointerDown = true;
                        startDistance = getDistance(event);
                        break;
                    default:
                        break;
                    }
                    hlayoutDetector.onTouchEvent(event);
                    return false;
                }
            });
        }
        // Each setting has a portrait box and a landscape "2" copy. Both copies send the same
        // write and are kept in step by updateAduioAndFlipInfo and initPlaySettingView.
        flip_cb = (CheckBox)findViewById(R.id.flip_tv);
        flip_cb2 = (CheckBox)findViewById(R.id.flip_tv2);
        light_cb = (CheckBox)findViewById(R.id.light_tv);
        light_cb2 = (CheckBox)findViewById(R.id.light_tv2);
        babymusic_cb2 = (CheckBox)findViewById(R.id.baby_tv2);
        babymusic_cb = (CheckBox)findViewById(R.id.baby_tv);
        aduio_cb = (CheckBox)findViewById(R.id.aduio_tv);
        aduio_cb2 = (CheckBox)findViewById(R.id.aduio_tv2);
        
        // Clicking a check box toggles it first, so isChecked already gives the new value to send.
        checkChangeListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changePlaySetting(v.getId(), ((CheckBox)v).isChecked());
            }
        };
        flip_cb.setOnClickListener(checkChangeListener);
        flip_cb2.setOnClickListener(checkChangeListener);
        light_cb.setOnClickListener(checkChangeListener);
        light_cb2.setOnClickListener(checkChangeListener);
        babymusic_cb.setOnClickListener(checkChangeListener);
        babymusic_cb2.setOnClickListener(checkChangeListener);
        // hide the functions the camera model does not support
        if(cameraNode.serialNumber.startsWith("0408")) {
            // Three serial-number prefixes hide controls; other serials keep every control the
            // layout shows.
            babymusic_cb.setVisibility(View.GONE);
            light_cb.setVisibility(View.GONE);
            babymusic_cb2.setVisibility(View.GONE);
            light_cb2.setVisibility(View.GONE);
        }else if(cameraNode.serialNumber.startsWith("0203")) {
            flip_cb.setVisibility(View.GONE);
            light_cb.setVisibility(View.GONE);
            babymusic_cb.setVisibility(View.GONE);
            aduio_cb.setVisibility(View.VISIBLE);
            aduio_cb2.setVisibility(View.VISIBLE);
            flip_cb2.setVisibility(View.GONE);
            light_cb2.setVisibility(View.GONE);
            babymusic_cb2.setVisibility(View.GONE);
        } else if (cameraNode.serialNumber.startsWith("0308")) {
            babymusic_cb.setVisibility(View.GONE);
            babymusic_cb2.setVisibility(View.GONE);
        }
        
        
        // Audio listeners are set after the model check and work even on boxes hidden by it.
        aduio_cb.setOnClickListener(checkChangeListener);
        aduio_cb2.setOnClickListener(checkChangeListener);
        
     
        // Capture, record and talk are check boxes handled through onTouch and the gesture
        // detector, not click listeners; onSingleTapUp decides the action by view id.
        captureView = (CheckBox)findViewById(R.id.ocam_capture_id);
        recordView = (CheckBox)findViewById(R.id.ocam_record_id);
        talkView = (CheckBox)findViewById(R.id.ocam_talk_id);
        
        captureView2 = (CheckBox)findViewById(R.id.ocam_capture_id2);
        recordView2  = (CheckBox)findViewById(R.id.ocam_record_id2);
        talkView2  = (CheckBox)findViewById(R.id.ocam_talk_id2);
        
        
        bottomView = findViewById(R.id.bottom_view);
        sd = (TextView) findViewById(R.id.sd);
        wired_tv = (TextView) findViewById(R.id.wired_tv);
        // setInfo uses sd, so sd must be found first.
        setInfo(cameraNode);

        captureView.setOnTouchListener(this);
        recordView.setOnTouchListener(this);
        talkView.setOnTouchListener(this);
        
        captureView2.setOnTouchListener(this);
        recordView2.setOnTouchListener(this);
        talkView2.setOnTouchListener(this);
        
        // Needs the landscape "2" buttons and bottomView, which are assigned just above.
        setScreenOrientationView();
        
        // Gesture detector for the bottom buttons, fed by onTouch.
        detector = new GestureDetector(this, new MyGestureListener());

        final ImageView backView = (ImageView)findViewById(R.id.ocam_back_id);
        backView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
            	// go back
                releaseVideo();
                // The release comes before finish, so the service already has the close request
                // when onStop runs.
                mainActivity.finish();
            }
        });

        settingView =(CheckBox)findViewById(R.id.ocam_setting_id);
        settingView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSelectMeum(v);
            }
        });

        liveView = (TextView)findViewById(R.id.ocam_live_button_id);
        replayView = (TextView)findViewById(R.id.ocam_replay_button_id);

        // Switching from replay to live releases the stream unless it is already idle, and shows
        // the play button again.
        liveView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(iTaskType == 1) {
                    return;
                } else if(iTaskType == 2) {
                    iTaskType = 1;
                    showLiveAndReplayButton();
                    if(camState != STATE_READY) {
                        releaseVideo();
                        updateCamState(STATE_READY);
                    }
                }
            }
        });
        
        replayView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replay needs an online camera whose sdcard flag is TRUE. The current stream is
                // released before the date picker opens.
                if(cameraNode.isPlayable()) {
                    if(cameraNode.sdcard != null && cameraNode.sdcard) {
                        releaseVideo();

                        // Set before opening the picker so that startPickReplayActivity highlights
                        // the replay button.
                        iTaskType = 2;
                        startPickReplayActivity();
                    } else {
                        NVBusinessUtilA.getErrorAlertDialogWithMessage(R.string.notice_camsd_unavail, mainActivity).show();
                    }
                } else {
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(
                            mainActivity.getString(R.string.error_notonline_str), mainActivity).show();
                }
            }
        });
        
        playView = (ImageView)findViewById(R.id.ocam_play_id);
        // Play requires an online camera, portrait orientation and a bound service.
        playView.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if(cameraNode.isPlayable()) {
                    // Play is refused in landscape with an error dialog.
                    if (mainActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_PORTRAIT) {
                        NVBusinessUtilA.getErrorAlertDialogWithMessage(mainActivity.getString(R.string.error_notportrait_str), mainActivity).show();
                        return;
                    }

                    // prepare the camera player and start playing
                    if(serviceHandler != null) {
                         // The order matters: the player is bound to a new view and to this
                         // handler before prepareVideo initialises it and sends the start message.
                         prepareCameraPlayer();
                         prepareVideo();
                    }
                } else {
            	    // offline is not playable
                    NVBusinessUtilA.getErrorAlertDialogWithMessage(
                            mainActivity.getString(R.string.error_notonline_str), mainActivity).show();
                }
            }
        });
        
        // Receives numbered messages from the player and service. Most move updateCamState; others
        // carry frame-rate level, plugin state, video size, SD replay status, replay clock and
        // stream byte counts in obj or arg1/arg2.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Log.d(TAG, "Get message " + msg.what);
                int rid;
                try {
                    switch(msg.what) {
                    // Message 3 shows the connecting progress.
                    case 3:
                        updateCamState(STATE_CONNECTING);
                        break;
                    // Message 4: network error. The user is told, the stream is released and the
                    // screen returns to idle.
                    case 4:
                        NVBusinessUtilA.getInfoAlertDialogWithMessage(R.string.error_net_str, mainActivity).show();
                        releaseVideo();
                        updateCamState(STATE_READY);
                        break;
                    case 6:
                        updateCamState(STATE_PLAYING);
                        break;
                    // Message 9 releases and returns to idle without a dialog.
                    case 9:
                        releaseVideo();
                        updateCamState(STATE_READY);
                        break;
                    case 10:
                        updateCamState(STATE_STOPED);
                        break;
                    case 11:
                        updateCamState(STATE_TALKING);
                        break;
                    case 12:
                        updateCamState(STATE_PLAYING);
                        break;
                    case 13:
                        updateCamState(STATE_RECORDING);
                        break;
                    // Message 14 releases the stream but leaves the displayed state to later
                    // messages.
                    case 14:
                        releaseVideo();
                        break;
                    // Message 15 releases only while the activity is finishing.
                    case 15:
                        if(isFinishing()) {
                            releaseVideo();
                        }
                        break;
                    // Message 16 opens the share screen for the last recording path.
                    case 16:
                        finishMergeRecordResult();
                        break;
                    case 17:
                        // Frame-rate level to signal icon: 0 none, 1 bad, 2 medium, 3 or more
                        // good; negative values also show none.
                        int fpsLevel = (Integer)msg.obj;
                        if(fpsLevel == 0) {
                            rid = R.drawable.signal_none;
                        } else if(fpsLevel == 1) {
                            rid = R.drawable.signal_bad;
                        } else if(fpsLevel == 2) {
                            rid = R.drawable.signal_medium;
                        } else if(fpsLevel >=3 ) {
                            rid = R.drawable.signal_good;
                        } else {
                            rid = R.drawable.signal_none;
                        }
                        signalView.setImageResource(rid);
                        signalView.setVisibility(View.VISIBLE);
                        break;
                    case 18:
                    	// Message 18 stores the plugin state, which later pan-tilt writes reuse,
                    	// and sets the matching check boxes.
                    	if(msg.obj instanceof NVCameraPluginInfo) {
                    	    currPluginInfo = (NVCameraPluginInfo)msg.obj;
                    	    updateAduioAndFlipInfo(currPluginInfo);
                    	} 
                        break;
                    case 23:
                        // Message 23 gives the video width and height in arg1 and arg2; until then
                        // the size assumes 4:3.
                        videoW = msg.arg1;
                        videoH = msg.arg2;
                        resizePlayerView();
                        break;
                    case 24:
                        // Message 24 counts only in replay mode. The stream is stopped and the
                        // screen returns to idle, then the SD status picks the dialog. Out of
                        // range offers the date picker again; available shows nothing.
                        if(iTaskType == 2) {
                            int camSDState = (Integer)msg.obj;
                            updateCamState(STATE_READY);
                            releaseVideo();

                            switch(camSDState) {
                            case CAM_SD_STATE_AVAILABLE:
                                break;
                            case CAM_SD_STATE_UNAVAILABLE:
                                NVBusinessUtilA.getInfoAlertDialogWithMessage(R.string.notice_camsd_unavail, mainActivity).show();
                                break;
                            case CAM_SD_STATE_OUTOFRANGE:
                                new AlertDialog.Builder(mainActivity).setTitle(R.string.util_info_alert_title_str).setMessage(R.string.notice_no_video_found).setPositiveButton(
                                        android.R.string.ok, new DialogInterface.OnClickListener() {
                                            public void onClick(DialogInterface dialog, int which) {
                                                startPickReplayActivity();
                                            }
                                        }).setNegativeButton(android.R.string.cancel, null).create().show();
                                break;
                            case CAM_SD_STATE_PLAYTOEND:
                                NVBusinessUtilA.getInfoAlertDialogWithMessage(R.string.notice_reply_to_end, mainActivity).show();
                                break;
                            default:
                                break;
                            }
                        }
                        break;
                    case 25:
                        // With a payload, message 25 sets the replay clock start: the payload is
                        // seconds, so 1000 becomes 1000000 ms. Without a payload it starts the
                        // one-second clock timer.
                        if(msg.obj != null) {
                            startTimeFixed = ((Long)msg.obj)*1000;
                            String format = formater.format(new Date(startTimeFixed));
                            Log.e(TAG, "timefix: " + format);
                        } else {
                            // Timer and task are created only when missing. cleanRepayTimeTask
                            // sets both to null, so each replay gets new ones.
                            if(updateRepayTimer == null) {
                                updateRepayTimer = new Timer();
                            }
                            if(updateRepayTimeTask == null) {
                                updateRepayTimeTask = new UpdateRepayTimeTask();
                            }
                            updateRepayTimer.schedule(updateRepayTimeTask, 0, 1000);
                        }
                        break;
                    case 26:
                        // Message 26 carries the clock text from the timer thread; setting it here
                        // runs on the main thread, where views may be changed.
                        replayTime.setText((CharSequence)msg.obj);
                        break;
                    case 27:
                        // Message 27 adds a byte count, off wifi only, to both the session and the
                        // running total and shows them as "session/total", for example "1.50
                        // MB/20.00 MB".
                        if (!isWifiConnected) {
                            Long size = (Long) msg.obj;
                            totalStreamDataLength += size;
                            tempStreamDataLength += size;
                            if (msg.obj != null) {
                                countStreamData.setText(
                                        (Formatter.formatFileSize(mainActivity, tempStreamDataLength)) + "/" + Formatter.formatFileSize(
                                                        mainActivity, totalStreamDataLength));
                            }
                        }
                        break;
                    case 31:
                        // Message 31 replaces the counter text with a ready-made string.
                        if (msg.obj != null) {
                            countStreamData.setText((String) msg.obj);
                        }
                        break;
                    default:
                        break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        
        // These four sections are hidden in landscape by toggleViews so the video can fill the
        // screen.
        ocam_label_ll = (LinearLayout) findViewById(R.id.ocam_label_ll);
        ocam_last_layout_ll = (LinearLayout) findViewById(R.id.ocam_last_layout_ll);
        ocam_info_ll = (LinearLayout) findViewById(R.id.ocam_info_ll);
        ocam_layout_ad_ll = (LinearLayout) findViewById(R.id.ocam_layout_ad_ll);
        
        // The temperature/humidity section shows only when the static THEnabled flag is set.
        LinearLayout thLayout=(LinearLayout)findViewById(R.id.ocam_thinfo_laylout);
        if(thLayout!=null) {
            thLayout.setVisibility(THEnabled?View.VISIBLE:View.INVISIBLE);
        }
        
        temperatureTextView=(TextView)findViewById(R.id.ocam_temperature_tv);
        humidityTextView=(TextView)findViewById(R.id.ocam_humidity_tv);
        
        LinearLayout voipLayout = (LinearLayout)findViewById(R.id.ocam_voip_layout);
        if(voipLayout != null) {
            voipLayout.setVisibility(VoIPEnabled?View.VISIBLE:View.INVISIBLE);
        }
        // Must run after talkView, liveView, replayView, settingView and the setting boxes are
        // assigned, since share mode hides them all.
        initMode(CAMERA_MODE);
        
        CheckBox voipCheckBox = (CheckBox)findViewById(R.id.ocam_alwaysconnect_cb);
        if(voipCheckBox != null) {
            voipCheckBox.setChecked(VoIPOn);
            // VoIPOn is only read in onStop, so a change applies the next time the activity stops.
            voipCheckBox.setOnCheckedChangeListener(new OnCheckedChangeListener() {
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    VoIPOn = isChecked;
                }
            });
        }
        
        // Initial check states come from the device node's stored settings.
        initPlaySettingView();
        }
    
    /**
     * Share mode hides talk, live/replay, settings and every camera setting box. With no
     * serverAddr the settings button is hidden in either mode.
     */
    private void initMode(int mode){
        if(mode == CAMERA_MODE_OWN) {
            talkView.setVisibility(View.VISIBLE);
            liveView.setVisibility(View.VISIBLE);
            replayView.setVisibility(View.VISIBLE);
            settingView.setVisibility(View.VISIBLE);
        }else if(mode == CAMERA_MODE_SHARE) {
            talkView.setVisibility(View.GONE);
            liveView.setVisibility(View.GONE);
            replayView.setVisibility(View.GONE);
            settingView.setVisibility(View.INVISIBLE);
            flip_cb.setVisibility(View.GONE);
            flip_cb2.setVisibility(View.GONE);
            light_cb.setVisibility(View.GONE);
            babymusic_cb.setVisibility(View.GONE);
            aduio_cb.setVisibility(View.GONE);
            light_cb2.setVisibility(View.GONE);
            babymusic_cb2.setVisibility(View.GONE);
            aduio_cb2.setVisibility(View.GONE);
        }
       
        if(cameraNode.serverAddr == null){
            settingView.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * show the SD card label only for own cameras with an SD card
     */
    private void setInfo(NVDeviceNode cameraNode){
        // The SD label shows only when sdcard is TRUE, the camera is in own mode and serverAddr is
        // set; null or FALSE hide it.
        if(cameraNode.sdcard == null) {
            sd.setVisibility(View.INVISIBLE);
        } else {
            if(cameraNode.sdcard) {
                if(CAMERA_MODE == CAMERA_MODE_OWN) {
                    sd.setVisibility(View.VISIBLE);
                } else {
                    sd.setVisibility(View.INVISIBLE);
                }
            } else {
                sd.setVisibility(View.INVISIBLE);
            }
            if(cameraNode.serverAddr == null) sd.setVisibility(View.INVISIBLE);
        }
    }
    /**
     * update the audio, flip and light check boxes from the plugin info
     */
    private void updateAduioAndFlipInfo(NVCameraPluginInfo currPluginInfo) {
        // Each plugin message carries one kind of setting, so only the matching pair of boxes
        // changes. setChecked does not fire the click listeners, so this does not send the value
        // back to the camera.
        if(currPluginInfo != null && currPluginInfo.param != null) {
            if(currPluginInfo.param instanceof NVCameraPluginParamAudio) {
                NVCameraPluginParamAudio param = (NVCameraPluginParamAudio)(currPluginInfo.param);
                aduio_cb2.setChecked(param.audioOn);
                aduio_cb.setChecked(param.audioOn);
                Log.w("aduio", "aduio:"+param.audioOn);
            }else if(currPluginInfo.param instanceof NVCameraPluginParamFlip) {
                NVCameraPluginParamFlip param = (NVCameraPluginParamFlip)(currPluginInfo.param);
                flip_cb.setChecked(param.flipOn);
                flip_cb2.setChecked(param.flipOn);
                Log.w("flip", "flip:"+param.flipOn);
            }else if(currPluginInfo.param instanceof NVCameraPluginParamLight) {
                NVCameraPluginParamLight param = (NVCameraPluginParamLight)(currPluginInfo.param);
                light_cb.setChecked(param.lightOn);
                light_cb2.setChecked(param.lightOn);
                Log.w("flip", "lighht:"+param.lightOn);
            }
        }
    }
    
    /**
     * show the float TextView
     */
    private final void showOrHideFloatText(){
        
        // show TimeView 
        if(iTaskType == 2){ // if is record playing ,show it the time
            // Replay mode shows the clock above the video. The byte counter becomes visible in
            // both branches below, but is brought to the front only off wifi.
            replayTime.setVisibility(View.VISIBLE);
            replayTime.bringToFront();
        }else{
            replayTime.setVisibility(View.INVISIBLE); // hide the time
        }
        
        // show StreamData 
        if(!isWifiConnected) {
            countStreamData.setVisibility(View.VISIBLE);
            countStreamData.bringToFront();
        }else{
            countStreamData.setVisibility(View.VISIBLE);            
        }
    }
    
    private NotificationManager notificationManager;
    /**
     * Notification shown when the stream keeps running in VoIP mode after onStop. Tapping it
     * reopens this activity with FLAG_ACTIVITY_SINGLE_TOP, reusing an instance already on top, and
     * auto-cancel removes it after the tap.
     */
    void initNotification(){
        
        Notification notification = new Notification(R.drawable.play_button_active,
                getString(R.string.owncam_isplaying_background), System.currentTimeMillis());
        
        Intent intent = new Intent(mainActivity, OwnCameraActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        
        notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
        notification.setLatestEventInfo(mainActivity, cameraNode.deviceName, getString(R.string.own_click_enter),
                PendingIntent.getActivity(mainActivity, 0, intent, 0));
        notification.flags = Notification.FLAG_AUTO_CANCEL;
        
        // NOTIFY_ID ties this notification to the cancel calls in onStart and onStop.
        notificationManager.notify(NOTIFY_ID, notification);
    }
    
    /**
     * Shown after the first frame-rate report, message 17.
     */
    private ImageView signalView;
    private LinearLayout ocam_label_ll;
    private LinearLayout ocam_last_layout_ll;
    private LinearLayout ocam_info_ll;
    private LinearLayout ocam_layout_ad_ll;

    private Spinner playList;
    
    /**
     * Shows a progress dialog before its background step. When it finishes it dismisses the dialog
     * and opens the recording share screen, the same step message 16 takes.
     */
    class MergeRecordResultTask extends AsyncTask<Void,Void,Void> {
        ProgressDialog pd = null;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pd = NVBusinessUtilA.getProgressDialogWithMessage(null, mainActivity);
            pd.show();
        }
        @Override
        protected Void doInBackground(Void... params) {
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            if(pd != null) {
                pd.dismiss();
                finishMergeRecordResult();
            }
        }
    }

    /**
     * Opens the share screen with the .mp4 path chosen by the last prepareRecordPath.
     */
    public void finishMergeRecordResult() {
        Intent intent = new Intent(mainActivity, RecordShareActivity.class);
        Bundle b=new Bundle();
        b.putString("videoPath",videoPath);
        b.putString("videoName","MyNetVue.mp4");
        intent.putExtras(b);
        mainActivity.startActivity(intent);
    }
    
    /**
     * Reuses the current player, otherwise asks the service for a new one. A new VideoPlayView is
     * bound to the player and this handler each time. The icon size is 73 below 240 dpi; at 240
     * dpi with density 1.5 it is 146 × 1.5 = 219, and at density 3 it is 438.
     */
    public void prepareCameraPlayer() {
        // check if already have a cameraPlayer
        if(cameraPlayer == null) {
            // get cameraPlayer
            if(backServiceController != null) {
                // The service creates the player, so without a bound service this stays null and
                // only a log line results.
                cameraPlayer = backServiceController.newCameraPlayer();
            }
        }
        
        if(cameraPlayer == null) {
            Log.d(TAG, "PrepareCP: failed to get camera player");
        } else {
            int isize = 73;
            DisplayMetrics dm = new DisplayMetrics();
            mainActivity.getWindowManager().getDefaultDisplay().getMetrics(dm);
            if(dm.densityDpi >= 240) {
                isize = (int)(146*dm.density);
            }
        	// rawW and rawH hold the previous size, 0 on the first play, until resizePlayerView
        	// below works them out again.
        	playerView = new VideoPlayView(mainActivity, rawW, rawH, isize, cameraNode.serialNumber+".png",cameraNode.serialNumber+"_ori.png");
        	resizePlayerView();
            // Binding gives the player its drawing view and the handler that receives the numbered
            // messages.
            cameraPlayer.bind(playerView, handler);
        }
    }
    
    /**
     * Creates the hidden folder if needed; mkdir makes only the last level. Each of the three
     * names comes from its own Date, so the millisecond stamps of the video, H.264 and AAC files
     * can differ.
     */
    public void prepareRecordPath() {
        String dir =Environment.getExternalStorageDirectory()+"/.mynetvue";
        Log.d("tempdir", dir);
        if(dir != null &&!dir.equals("")){

            File dirfile = new File(dir);  
            if (!dirfile.exists())  { 
                dirfile.mkdir(); 
            } 
            String videoName = (new Date()).getTime() +".mp4";
            videoPath = dir + "/" + videoName;
            
            String h264Name = (new Date()).getTime() +".264";
            h264Path = dir + "/" + h264Name;

            String aacName = (new Date()).getTime() +".aac";
            aacPath = dir + "/" + aacName;
        }
    }
    
    /**
     * Needs a non-null cameraPlayer from prepareCameraPlayer. Mode (live 1, replay 2) and the
     * replay start go to init before message 2 starts playback.
     */
    public void prepareVideo() {  
        // should get camera player
        cameraPlayer.init(cameraNode, NVRestFactory.getKeyManager(), iTaskType, iStartTime);
        // start the camera player
        if(serviceHandler != null) {
            serviceHandler.obtainMessage(2).sendToTarget();
        }
        
        // A started stream is not closed by onStop's release branch.
        releaseOnStop = false;
    }
    /**
     * Stops playback by posting message 3 to the service, not by closing the player here. It then
     * clears the replay clock and session byte count and drops this activity's reference.
     */
    public void releaseVideo() {
        // close the camera player
        if(serviceHandler != null) {
            serviceHandler.obtainMessage(3).sendToTarget();
        }

        cleanRepayTimeTask();

        tempStreamDataLength = 0L;
        countStreamData.setText("");

        /* now user released the CameraPlayer **/
        cameraPlayer = null;
       
        // Tells onStop to close any player still held and clear the service's current player.
        releaseOnStop = true;
    }
    
    /**
     * The popup menu is built on first use and reused afterwards.
     */
    private void showSelectMeum(View v) {
        if(selectPopupMeum != null) {
            selectPopupMeum.show(v);
        } else {
            selectPopupMeum = new SelectPopupMeum(OwnCameraActivity.this);
            selectPopupMeum.setItemClickListener(menuItemClickListener);
            selectPopupMeum.show(v);
        }
    }
    /**
     * The item listener below is attached once, when the popup is built.
     */
    private SelectPopupMeum selectPopupMeum;
    SelectPopupMeum.onMeumItemClickListener menuItemClickListener = new SelectPopupMeum.onMeumItemClickListener() {
        
        // Settings need a non-blank serverAddr. Request code 1 lets onActivityResult refresh the
        // name, and the stream is released because this screen leaves the foreground.
        @Override
        public void onSettingClick() {
            if(cameraNode.serverAddr == null || cameraNode.serverAddr.trim().equals("")) {
                NVBusinessUtilA.getErrorAlertDialogWithMessage(
                        getString(R.string.err_local_camera_settings), OwnCameraActivity.this).show();
            } else {
                Intent intent = new Intent(mainActivity, MycamSettingNewActivity.class);
                mainActivity.startActivityForResult(intent,1);
                releaseVideo();
            }
        }
        
        @Override
        public void onShareClick() {
            if(cameraNode.serverAddr == null || cameraNode.serverAddr.trim().equals("")) {
                NVBusinessUtilA.getErrorAlertDialogWithMessage(
                        getString(R.string.setting_storage_unavailable), OwnCameraActivity.this).show();
            }else{
                isChange = false;
                Intent revokeIntent = new Intent(mainActivity, RevokeActivity.class);
                mainActivity.startActivity(revokeIntent);
                
            }
        
        }
        
        @Override
        public void onEventClick() {
            if(cameraNode.serverAddr == null || cameraNode.serverAddr.trim().equals("")) {
                NVBusinessUtilA.getErrorAlertDialogWithMessage(
                        getString(R.string.setting_storage_unavailable), OwnCameraActivity.this).show();
            }else{
                isChange = false;
                Intent intent = new Intent(mainActivity, MoveListActivity.class);
                mainActivity.startActivity(intent);
                
            }
        }

        @Override
        public void onDissmis() {
            // Unchecks the settings toggle when the popup closes.
            settingView.setChecked(false);
        }
    };
    
    /**
     * Called from the capture worker thread, so the dialog change is posted to the main thread.
     * The isShowing test makes repeated calls harmless.
     */
    private void starDialog(final ProgressDialog pb) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!pb.isShowing()) {
                    pb.show();
                }
            }
        });
    }
    
    /**
     * Counterpart of starDialog; it can be called on every exit path of the capture thread.
     */
    private void closeDialog(final ProgressDialog pb) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (pb.isShowing()) {
                    pb.dismiss();
                }
            }
        });
    }
    
    /**
     * Saves the current video frame as a PNG in the hidden external folder on a worker thread,
     * then opens the capture share screen on the main thread. If the view's drawing cache is null
     * nothing is saved and the dialog just closes.
     */
    private void saveCaptureImage() {
        final ProgressDialog pb = new ProgressDialog(this);
        new Thread(new Runnable() {
            @Override
            public void run() {
                starDialog(pb);
                Bitmap bitmap = playerView.getDrawingCache();
                
                if(bitmap == null) {
                    closeDialog(pb);
                } else {
                    final String dir =Environment.getExternalStorageDirectory()+"/.mynetvue";
                    Log.d("tempdir", dir);
                    if(dir != null &&!dir.equals("")){
                        File dirfile = new File(dir);  
                        if (!dirfile.exists())  { 
                            dirfile.mkdir(); 
                        } 
                        final String imagename = (new Date()).getTime() +".png";
                        final String imagepath = dir + "/" + imagename;
                        
                        try{
                            FileOutputStream out = new FileOutputStream(imagepath);
                            // PNG is lossless, so the quality value 100 has no effect. A false
                            // return becomes an IOException, which the catch turns into closing
                            // the dialog.
                            boolean written = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.close();
                            if(!written) {
                                throw new IOException("cannot write " + imagepath);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            closeDialog(pb);
                            return;
                        } 
                        
                        closeDialog(pb);
                        
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                isChange = false;
                                Intent intent = new Intent(mainActivity, CaptureShareActivity.class);
                                intent.putExtra("imagepath",imagepath);
                                intent.putExtra("imagename",imagename);
                                mainActivity.startActivity(intent);
                            }
                        });
                    }else {
                        closeDialog(pb);
                    }
                }
            }
        }).start();
    }

    /**
     * handles taps and flings on the bottom buttons
     */
    private class MyGestureListener extends SimpleOnGestureListener {

        /**
         * A fling clears the touched view, so a swipe across a button does not count as a tap.
         */
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            
            flagView = null;
            return true;
        }

        /**
         * Acts only on the view last recorded by onTouch and clears it afterwards, so one touch
         * gives at most one action.
         */
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            if (flagView != null) {
                boolean handled;
                Log.i(TAG, flagView.toString());
                switch (flagView.getId()) {
                case R.id.ocam_capture_id:  // Capture
                case R.id.ocam_capture_id2: // landscape
                    saveCaptureImage();
                    break;
                case R.id.ocam_record_id: // record1
                case R.id.ocam_record_id2:// record2
                    // Taps less than 1000 ms after the last accepted record tap are ignored: taps
                    // at 5000 and 5600 ms count once, 6100 ms counts again.
                    long now=Calendar.getInstance().getTimeInMillis();
                    if(now - lastRecordClick < 1000) {
                        break;
                    } else {
                        lastRecordClick=now;
                    }
                    
                    // While recording, a tap sends 7 to stop. Otherwise it prepares new paths,
                    // gives them to the player, then sends 6. Without a player nothing starts.
                    if(camState == STATE_RECORDING) {
                        // stop record
                        if(serviceHandler != null) {
                            serviceHandler.obtainMessage(7).sendToTarget();
                        }
                    } else {
                     // start record
                        prepareRecordPath();
                        if(cameraPlayer != null) {
                            cameraPlayer.getPlayerController().setRecordPath(videoPath, h264Path, aacPath);
                            if(serviceHandler != null) {
                                serviceHandler.obtainMessage(6).sendToTarget();
                            }
                        }
                    }
                    break;
                case R.id.ocam_talk_id:  // talk1 button
                case R.id.ocam_talk_id2: // talk2 button 
                    long now1 = Calendar.getInstance().getTimeInMillis();
                    if(now1 - lastTalkClick < 1000) {
                        break;
                    } else {
                        lastTalkClick = now1;
                    }
                    
                    // Same 1000 ms filter for talk; message 5 stops talking and 4 starts it.
                    if(camState == STATE_TALKING) {
                        if(serviceHandler != null) {
                            serviceHandler.obtainMessage(5).sendToTarget();
                        }
                    } else {
                        if(serviceHandler != null) {
                            serviceHandler.obtainMessage(4).sendToTarget();
                        }
                    }
                    break;
                case R.id.ocam_share_id: // revoke button
                	
                	isChange = false;
                    Intent revokeIntent = new Intent(mainActivity, RevokeActivity.class);
                    mainActivity.startActivity(revokeIntent);
                    
                    break;
                case R.id.ocam_alert_id: // event list linearlayout
                	isChange = false;
                    Intent intent = new Intent(mainActivity, MoveListActivity.class);
                    mainActivity.startActivity(intent);
                    
                    break;
                default:
                    break;
                }
                flagView = null;
                handled = super.onSingleTapUp(e);
                return handled;
            } else {
                return false;
            }
        }
    }

    private GestureDetector detector;
    
    /**
     * Remembers the touched view, except the scroll area, for onSingleTapUp. Returning false lets
     * the check box handle the touch as usual.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (v.getId() != R.id.ocam_scroll_vf) {
            flagView = v;
            Log.i(TAG, flagView.toString());
        }
        detector.onTouchEvent(event);
        return false;
    }

    /**
     * Last touched button, waiting for the gesture detector's tap decision.
     */
    private View flagView;
    
    /**
     * update the replay play time every second
     *
     */
    private final class UpdateRepayTimeTask extends TimerTask{
        /**
         * Runs on the timer thread once a second, the first run at once, adding 1000 ms to the
         * start from message 25. It posts the text as message 26, so the first shown time is start
         * plus one second.
         */
        public void run() {
            startTimeFixed += 1000;
            if(playerView != null) {
                String format = formater.format(new Date(startTimeFixed));
                handler.obtainMessage(26, format).sendToTarget();
            }
        }
      }
    
    /**
     * Player Control  {Flip,light,Aduio}
     */
    
    private void initPlaySettingView() {
        // Settings stored as null in the node leave the boxes at their layout default.
        if(cameraNode.light != null){
            light_cb.setChecked(cameraNode.light);
            light_cb2.setChecked(cameraNode.light);
        }
        
        if(cameraNode.flip != null) {
            flip_cb.setChecked(cameraNode.flip);
            flip_cb2.setChecked(cameraNode.flip);
        }
        
        if(cameraNode.audio != null){
            aduio_cb.setChecked(cameraNode.audio);
            aduio_cb2.setChecked(cameraNode.audio);
        }
    }
    
    /**
     * Shared by every setting box; it passes the box's id and new checked state to
     * changePlaySetting.
     */
    View.OnClickListener checkChangeListener ;
  
    
    /**
     * send the flip, light, audio or lullaby setting of the clicked check box
     * @param id
     * @param isOpen
     */
    private void changePlaySetting(int id,boolean isOpen) {
        
        // Does nothing without a player and controller. Each write uses a fresh info object, not
        // currPluginInfo. The lullaby boxes open a song list instead of writing at once.
        NVCameraPluginInfo info = new NVCameraPluginInfo();
        if(cameraPlayer !=null && cameraPlayer.getCameraController()!=null){
            NVCameraControllerInterf controller = cameraPlayer.getCameraController();
            switch (id) {
            case R.id.flip_tv:
            case R.id.flip_tv2:
                NVCameraPluginParamFlip flipParam = new NVCameraPluginParamFlip(isOpen);
                info.type = NVCameraPluginType.FLIP;
                info.param = flipParam;
                controller.writePluginInfo(info);
                break;
            case R.id.light_tv:
                NVCameraPluginParamLight lightParam = new NVCameraPluginParamLight(isOpen);
                info.type = NVCameraPluginType.LIGHT;
                info.param = lightParam;
                controller.writePluginInfo(info);
                break;
            case R.id.light_tv2:
                NVCameraPluginParamLight lightParam2 = new NVCameraPluginParamLight(isOpen);
                info.type = NVCameraPluginType.LIGHT;
                info.param = lightParam2;
                controller.writePluginInfo(info);
                break;
            case R.id.aduio_tv:
            case R.id.aduio_tv2:
                NVCameraPluginParamAudio audioParam = new NVCameraPluginParamAudio(isOpen);
                info.type = NVCameraPluginType.AUDIO;
                info.param = audioParam;
                controller.writePluginInfo(info);
                break;
            case R.id.baby_tv2:
            case R.id.baby_tv:
                showBabyMusicListView(info);
                break;
            default:
                break;
            }
        }
    }
    
    /**
     * Maps the chosen row to SONG1, SONG2 or SONG3. The write is made later, in the row click,
     * using the player present at that moment.
     */
    private void showBabyMusicListView(final NVCameraPluginInfo info){
        new AlertDialog.Builder(this).setTitle("Music")
        .setItems(new String[] {"Song1","Song2","Song3"}, // 设置数据项为数组
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        NVCameraPluginParamLullaby lullabyParam = null;
                        switch (which) {
                        case 0:
                            lullabyParam = new NVCameraPluginParamLullaby(NVCameraPluginLullabyName.SONG1);
                            break;
                        case 1:
                            lullabyParam = new NVCameraPluginParamLullaby(NVCameraPluginLullabyName.SONG2);
                            break;
                        case 2:
                            lullabyParam = new NVCameraPluginParamLullaby(NVCameraPluginLullabyName.SONG3);
                            break;
                        } 
                        info.type = NVCameraPluginType.LULLABY;
                        info.param = lullabyParam;
                        // The player is read when a song is picked, not when the dialog opened.
                        // Nothing is sent when it is gone by then.
                        if(cameraPlayer != null && cameraPlayer.getCameraController() != null) {
                            NVCameraControllerInterf controller = cameraPlayer.getCameraController();
                            controller.writePluginInfo(info);
                        }
                    }
                }).setNegativeButton(getString(R.string.cancel_str), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        }).show();
        
        
    }
    
    /**
     * A cancelled Timer cannot schedule again, so both timer and task are cancelled and set to
     * null; the next message 25 without payload creates new ones.
     */
    private void cleanRepayTimeTask() {
       
        replayTime.setText("");
        if(updateRepayTimer != null) {
            updateRepayTimer.cancel();
            updateRepayTimer = null;
        }
        if(updateRepayTimeTask != null) {
            updateRepayTimeTask.cancel();
            updateRepayTimeTask = null;
        }
    }
    
    /**
     * Moves the screen to a new player state and sets button visibility, enabled flags and icons.
     * camState is assigned only after the switch, so each case compares against the previous
     * state. A request equal to the current state is ignored.
     */
    public void updateCamState(int newState) {
        if(camState != newState) {
            // Flip, light and talk require a parsed firmware version above 0.
            int romVer = NVBusinessUtil.getCameraRomVerNum(cameraNode.currentFirmware);
            switch (newState) {
            // Idle: the play button and last saved frame return and every control is disabled.
            case STATE_READY:
                showPlayer(false);
                showPlayButton(true);
                showPlayProgress(false);
                showQualtySelectView(false);
                loadLastImage();
                
                // If setEvents has not yet found the buttons, the method returns here without
                // recording the new state.
                if(captureView != null) {
                    // TAKE
                    captureView.setEnabled(false);
                    captureView2.setEnabled(false);
                    // RECORD
                    recordView.setEnabled(false);
                    recordView2.setEnabled(false);
                    // Talk
                    talkView.setEnabled(false); 
                    talkView2.setEnabled(false);
                    // other functions
                    flip_cb.setEnabled(false);
                    flip_cb2.setEnabled(false);
                    light_cb.setEnabled(false);
                    light_cb2.setEnabled(false);
                    babymusic_cb.setEnabled(false);
                    babymusic_cb2.setEnabled(false);
                    aduio_cb.setEnabled(false);
                    aduio_cb2.setEnabled(false);
                    
                    
                    setScrollButtonContent();
                } else {
                    return;
                }
                break;
            // Connecting from recording or talking leaves the screen as it is, but camState still
            // becomes STATE_CONNECTING.
            case STATE_CONNECTING:
                if(camState != STATE_RECORDING && camState != STATE_TALKING ){
                
                    hideLastImage();
                    showPlayer(true);
                    showPlayButton(false);
                    showPlayProgress(true);
                    // Take
                    captureView.setEnabled(false);
                    captureView2.setEnabled(false);
                    // Record
                    recordView.setEnabled(false);
                    recordView2.setEnabled(false);
                    // Talk
                    talkView.setEnabled(false);
                    talkView2.setEnabled(false);
                    // others functions
                    flip_cb.setEnabled(false);
                    flip_cb2.setEnabled(false);
                    light_cb.setEnabled(false);
                    light_cb2.setEnabled(false);
                    babymusic_cb.setEnabled(false);
                    babymusic_cb2.setEnabled(false);
                    aduio_cb.setEnabled(false);
                    aduio_cb2.setEnabled(false);
                    
                    setScrollButtonContent();
                }
                
                break;
            // Playing enables capture and record. Flip, light and talk also need firmware above 0
            // and live mode; lullaby and audio are always enabled.
            case STATE_PLAYING:
                // STATES CHANGE
                switch (camState) {
                // The previous state tells which leftover to clear: the progress spinner after
                // connecting, the blinking record or talk button after those modes.
                case STATE_CONNECTING:
                    showPlayButton(false);
                    showPlayProgress(false);
                    break;
                case STATE_RECORDING:
                    recordView.clearAnimation();
                    recordView2.clearAnimation();
                    break;
                case STATE_TALKING:
                    talkView.clearAnimation();
                    talkView2.clearAnimation();
                    break;
                default:
                    break;
                }
                
                // The quality picker is for live streams only.
                if(iTaskType != 2) {
                    showQualtySelectView(true);
                }
                // playing state enables the buttons
                captureView.setEnabled(true);
                recordView.setEnabled(true);
                captureView2.setEnabled(true);
                recordView2.setEnabled(true);
                
                flip_cb.setEnabled((romVer > 0 && iTaskType != 2));
                flip_cb2.setEnabled((romVer > 0 && iTaskType != 2));
                light_cb.setEnabled((romVer > 0 && iTaskType != 2));
                light_cb2.setEnabled((romVer > 0 && iTaskType != 2));
                babymusic_cb.setEnabled(true);
                babymusic_cb2.setEnabled(true);
                aduio_cb.setEnabled(true);
                aduio_cb2.setEnabled(true);
                
                talkView.setEnabled((romVer > 0 && iTaskType != 2));
                talkView2.setEnabled((romVer > 0 && iTaskType != 2));
                setScrollButtonContent();
                break;
            // Talking is entered only from playing; it keeps capture and talk enabled, disables
            // the rest and blinks the talk buttons. From any other state the screen is left as is,
            // though camState still changes.
            case STATE_TALKING:
                if(camState == STATE_PLAYING) {
                    showQualtySelectView(true);
                    // only capture and talk are enabled
                    captureView.setEnabled(true);
                    recordView.setEnabled(false);
                    talkView.setEnabled(true);
                    
                    captureView2.setEnabled(true);
                    recordView2.setEnabled(false);
                    talkView2.setEnabled(true);
                    
                    flip_cb.setEnabled(false);
                    light_cb.setEnabled(false);
                    babymusic_cb.setEnabled(false);
                    aduio_cb.setEnabled(false);
                    
                    flip_cb2.setEnabled(false);
                    light_cb2.setEnabled(false);
                    babymusic_cb2.setEnabled(false);
                    aduio_cb2.setEnabled(false);
                    
                    setScrollButtonContent();
                    
                    talkView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_talking_1), null, null);
                    Animation talkAnim1 = AnimationUtils.loadAnimation(mainActivity, R.anim.talk_button_anim);
                    talkView.startAnimation(talkAnim1);
                    
                    talkView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_talking_1), null, null);
                    Animation talkAnim2 = AnimationUtils.loadAnimation(mainActivity, R.anim.talk_button_anim);
                    talkView2.startAnimation(talkAnim2);
                }
                break;
            // Recording also starts only from playing; record stays enabled so a second tap can
            // stop it, talk and the settings are disabled.
            case STATE_RECORDING:
                if(camState == STATE_PLAYING) {
                    captureView.setEnabled(true);
                    recordView.setEnabled(true);
                    talkView.setEnabled(false);
                    
                    captureView2.setEnabled(true);
                    recordView2.setEnabled(true);
                    talkView2.setEnabled(false);
                    
                    flip_cb.setEnabled(false);
                    flip_cb2.setEnabled(false);
                    
                    light_cb.setEnabled(false);
                    light_cb2.setEnabled(false);
                    babymusic_cb.setEnabled(false);
                    babymusic_cb2.setEnabled(false);
                    aduio_cb.setEnabled(false);
                    aduio_cb2.setEnabled(false);
                    setScrollButtonContent();
                    
                    recordView.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_recording_2), null, null);
                    Animation recordAnim1 = AnimationUtils.loadAnimation(mainActivity, R.anim.record_button_anim);
                    recordView.startAnimation(recordAnim1);
                    
                    recordView2.setCompoundDrawablesWithIntrinsicBounds(null, getResources().getDrawable(R.drawable.icon_recording_2), null, null);
                    Animation recordAnim2 = AnimationUtils.loadAnimation(mainActivity, R.anim.record_button_anim);
                    recordView2.startAnimation(recordAnim2);
                }
                break;
            // Stopped removes the video view from its frames and sets playerView to null, so the
            // next play must build a new one through prepareCameraPlayer.
            case STATE_STOPED:
                switch (camState) {
                case STATE_RECORDING:
                    recordView.clearAnimation();
                    recordView2.clearAnimation();
                    break;
                case STATE_TALKING:
                    talkView.clearAnimation();
                    talkView2.clearAnimation();
                    break;
                default:
                    break;
                }

                if(playerView != null) {
                    LinearLayout layout = (LinearLayout)findViewById(R.id.ocam_player_id);
                    borderView.removeView(playerView);
                    layout.removeView(borderView);
                    playerView = null;
                }
                showQualtySelectView(false);
                break;
            default:
                Log.d("ocam", "unknown state:" + newState);
                break;
            }
            // Runs for every handled state except the early return in STATE_READY.
            camState = newState;
        }
    }
    
    /**
     * Replay clock task and timer; both are null until message 25 arrives without a payload.
     */
    private UpdateRepayTimeTask updateRepayTimeTask;
    private Timer updateRepayTimer;
    
    /**
     * Starts true and is set false when this screen opens another screen, shares or stops;
     * onServiceConnected reads it when reusing a VoIP player.
     */
    boolean isChange = true;

    
    @Override
    protected void onActivityResult(int requestCode, int resultCode , Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request 16 is the replay date picker, and stime is the chosen start. Result 1 asks for
        // playback to start once the service is bound again. A result without data changes nothing.
        if(requestCode == 16 && data != null) {
            Calendar startTime = (Calendar)data.getExtras().get("stime");
            iStartTime = startTime.getTimeInMillis();

            if(resultCode == PickReplayDateActivity.RESULT_AUTOPLAY) {
                autoplay = true;
            }
        } else if(requestCode == 1 && resultCode == RESULT_OK) {
            TextView dname = (TextView)findViewById(R.id.ocam_dname_id);
            if(dname != null) {
                dname.setText(cameraNode.deviceName);
            }
        }
    }

    /**
     * Null until the first configuration change; showButtomView's delayed hide treats null the
     * same as portrait.
     */
    Configuration newConfig;
    /**
     * Hides the portrait-only sections and swaps button sets for the new orientation. Landscape
     * sets fullscreen and no-limits layout, portrait clears them. An existing video view loses any
     * zoom and is resized to the new screen.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.newConfig = newConfig;
        toggleViews(newConfig);
        setScreenOrientationView();
        
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();  
            attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;  
            getWindow().setAttributes(attrs);  
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);  
        } else {
            WindowManager.LayoutParams attrs = getWindow().getAttributes();  
            attrs.flags &=~WindowManager.LayoutParams.FLAG_FULLSCREEN;  
            getWindow().setAttributes(attrs);  
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);  
        }
        
        if(playerView != null) {
            resetDragView();
            playerView.clearAnimation();
            resizePlayerView();
        }
    }
        
    /**
     * Start video size of 4:3 until message 23 reports the real one.
     */
    private int                       videoW                          = 4;                    // Resolution
    private int                       videoH                          = 3;                    // Resolution
    
    private View        cloudView;
    private ImageView cloudImage;
    private TextView cloudText;
    private TextView  sd;  
    
    
    /**
     * Fits the video's aspect ratio into the screen. For a 1080 by 1920 portrait screen and 16:9
     * video the height is 1080 × 9 / 16 = 607, so 1080 by 607. For a 1920 by 1080 landscape screen
     * and 4:3 video the 1440 px height is too tall, so the size becomes 1440 by 1080. Views are
     * removed and added again so their new LayoutParams apply.
     */
    private void resizePlayerView() {
        if(playerView != null) {
            initScreenSize();
            int th = screenW * videoH / videoW;
            if(th > screenH) {
                rawH = screenH;
                rawW = screenH * videoW / videoH;
            } else {
                rawW = screenW;
                rawH = th;
            }
            Log.d(TAG, "RW:" + rawW + "\tRH:" + rawH);
            if(borderView.getChildCount() > 0) {
                borderView.removeView(playerView);
            }
            if(player.getChildCount() > 0) {
                player.removeView(borderView);
            }
            
            borderView.addView(playerView, new ViewGroup.LayoutParams(rawW, rawH));
            player.addView(borderView, new ViewGroup.LayoutParams(rawW, rawH));
            playerView.resizeView(rawW, rawH);
            showOrHideFloatText();
            sp_quality.bringToFront();
        }
    }

    /**
     * A 100 ms scale from 1 to 1 without fill-after replaces any held zoom animation; the zoom
     * step and scroll position go back to the start.
     */
    private void resetDragView() {
        playerView.startAnimation(getScaleAnim(1.0f, 1.0f, 100, false));
        animRate = 1;
        playerView.scrollTo(0, 0);
        positionX = 0;
        positionY = 0;
    }
    
    /**
     * Keeps the screen on while visible. Unless a stream is already playing it shows the idle
     * screen, removes the VoIP notification and binds to the service if not yet bound.
     */
    @Override
    protected void onStart() {
        super.onStart();

        Log.d(TAG, "onStart " + this);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        releaseOnStop = false;
        if(camState != STATE_PLAYING) {
            updateCamState(STATE_READY);
        }
        
        playList.setEnabled(cameraNode.isPlayable());
        
        // disable the notificationManager
        if(notificationManager != null) {
            notificationManager.cancel(NOTIFY_ID);
            notificationManager = null;
        }
        
        if(backServiceController == null) {
            Log.d("OCAM", "onStart: bind ");
            bindService(new Intent(BACK_SERVICE), serviceConnection, BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Order matters: a released stream closes its player and clears the service's current player;
     * otherwise VoIP keeps the player running with a notification, or the stream is released. Then
     * the service is unbound and, off wifi, the byte total is put into the key-value store.
     */
    @Override
    protected void onStop() {
        Log.d(TAG, "onStop " + this);
        Log.e(TAG, "release? " + releaseOnStop);
        // Marks that this screen has stopped; onServiceConnected reads the flag when the service
        // is bound again.
        isChange = false;
        if(releaseOnStop) {
        	// playing was stopped, so stop the cameraPlayer
            Log.d("OCAM", "onStop:  releaes ");
            // stop player
            if(cameraPlayer != null) {
                // exit
                cameraPlayer.close();
                cameraPlayer = null;
            }
            
            // Clearing the service's current player stops onServiceConnected from offering this
            // closed player again.
            if(backServiceController != null) {
                backServiceController.setCurrentCameraPlayer(null);
            }
            
            // disable the notificationManager
            if(notificationManager != null) {
                notificationManager.cancel(NOTIFY_ID);
                notificationManager = null;
            }
        } 
        
        // Both the static VoIPEnabled and the user's always-connect box must be on for the player
        // to keep running after the screen stops.
        if(OwnCameraActivity.VoIPEnabled && VoIPOn) {
        	// for VoIP the player keeps running and changes to the VoIP mode (screen lock)
            if(cameraPlayer != null) {
                Log.d("OCAM", "onStop: VoIP ");
                cameraPlayer.changeVoIPMode(true);
                initNotification();                
            }
            
        } else {
        	// for the common camera, stop the cameraPlayer even the screen stoped or navigation to the other activity
            releaseVideo();
        }
        
        if(backServiceController != null) {
            Log.d("OCAM", "onStop: unbind ");
            
            // Unbinding does not end the started service, so a VoIP player can keep running.
            unbindService(serviceConnection);
            
            backServiceController = null;
        }
        if (!isWifiConnected) {
            JSONObject configKVDB = ProfileManager.getInstance().getKVDB();
            String key = NVRestFactory.getKeyManager().loadUserCredential().username
                    + totalLength;
            try {
                // Stored under the username plus the totalLength suffix, the same key setEvents
                // reads.
                configKVDB.put(key, totalStreamDataLength);
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        
        super.onStop();
    }
    
    /**
     * The back key releases the stream even in VoIP mode, so releaseOnStop is true and onStop
     * closes the player; the default handling then finishes the activity.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(event.getAction() == KeyEvent.ACTION_DOWN) {
        	// here is the back button from the system button key
            if(keyCode == KeyEvent.KEYCODE_BACK) {
            	// release the cameraPlayer for the exit of current activity, even if VoIP is enable
                releaseVideo();
            }
        }

        return super.onKeyDown(keyCode, event);
    }
   
    /**
     * Little-endian split: 0x1234 becomes {0x34, 0x12}.
     */
    public static byte[] shortToByteArray(short data) {

        return new byte[] { (byte) (data & 0xff), (byte) ((data >>> 8) & 0xff) };
    }
    
    /**
     * Scroll limits for the older zoom path, set with each zoom step.
     */
    private int toX=0,toY=0;
    /**
     * Older-path zoom step from 1 to 5; 1 means unzoomed and allows pan-tilt swipes.
     */
    private int animRate = 1;
    private static final int NOTIFY_ID = 111;
    /**
     * Allows one zoom step per pinch gesture on older systems; ACTION_DOWN sets it and each step
     * clears it.
     */
    private boolean enter=false;
    private final int DRAGE=1,SCALE=2;
    /**
     * Current gesture kind, DRAGE or SCALE. A second finger sets SCALE; ACTION_DOWN sets DRAGE.
     */
    private int type;
    
    /**
     * Current scroll offset of the video on older systems, limited to plus or minus toX and toY.
     */
    private int positionX=0,positionY=0;

    /**
     * Reads the current display size in pixels, which swaps with orientation; resizePlayerView
     * calls it before each fit.
     */
    private void initScreenSize(){
        DisplayMetrics dm=new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        screenW=dm.widthPixels;
        screenH=dm.heightPixels;
    }
    
    private int rawW,rawH,screenW=0,screenH=0;

    /**
     * Scale animation about the view's centre that keeps its end scale, so a zoom step stays after
     * the animation ends.
     */
    private Animation getScaleAnim(final float fromXY, final float toXY, final long duration) {
        return getScaleAnim(fromXY, toXY, duration, true);
    }

    private Animation getScaleAnim(final float fromXY, final float toXY, final long duration, final boolean filter) {
        Animation anim=new ScaleAnimation(fromXY,toXY,fromXY,toXY,Animation.RELATIVE_TO_SELF,0.5f,Animation.RELATIVE_TO_SELF,0.5f);
        anim.setFillAfter(filter);
        anim.setDuration(duration);
        return anim;
    }

    /**
     * Angle at the centre point between the lines to the from and to points, by the law of
     * cosines, in degrees from 0 to 180. With centre (0,0), from (100,0) and to (100,100) the
     * sides are 100, 141.4 and 100, the cosine is 0.707 and the result is 45.
     */
    private double getAngle(final float centerX, final float centerY, final float fromX, final float fromY,  
            final float toX, final float toY) {  
        double cAB = Math.sqrt((fromX - toX) * (fromX - toX) + (fromY - toY)  
                * (fromY - toY));  
        double cAC = Math.sqrt((centerX - toX) * (centerX - toX) + (centerY - toY)  
                * (centerY - toY));  
        double cBC = Math.sqrt((fromX - centerX) * (fromX - centerX)  
                + (fromY - centerY) * (fromY - centerY));  
        double angleA = (cAC * cAC + cBC * cBC - cAB * cAB) / 2 / cAC / cBC;  
     // cosA = (b * b + c * c - a * a) / (2 * b * c)  
        angleA = Math.acos(angleA);  
        angleA = (180 * angleA / Math.PI);  

        return angleA;  
    }  
    
    /**
     * Distance between the first two pointers; the event must carry at least two.
     */
    public float getDistance(MotionEvent event) {  
        float x = event.getX(1) - event.getX(0);  
        float y = event.getY(1) - event.getY(0);  
        return FloatMath.sqrt(x * x + y * y);  
    }  
    
    /**
     * Straight-line distance between two points, used for the swipe length.
     */
    public float getDistanceFrom2Point(PointF p, PointF p2) {
        float x = p2.x - p.x;
        float y = p2.y - p.y;
        return FloatMath.sqrt(x * x + y * y);  
    }
    
    /** 
     * 计算fromX，fromY点围绕centerX，centerY点移动到toX，toY的旋转角度 
     *  
     * @param centerX 
     *            中心点X 
     * @param centerY 
     *            中心点Y 
     * @param fromX 
     *            原始位置X 
     * @param fromY 
     *            原始位置Y 
     * @param toX 
     *            目标位置X 
     * @param toY 
     *            目标位置Y 
     * @return 
     */  
    private double deltaAngle(final float centerX, final float centerY, final float fromX, final float fromY,  
            final float toX, final float toY) {  
        // atan2 takes dx before dy here, so angles are measured from the y axis, and the
        // difference is not wrapped to -180..180. With centre (0,0), from (0,10) and to (10,0) the
        // result is 0 - 90 = -90.
        float fromDx = fromX - centerX;  
        float fromDy = fromY - centerY;  
        float toDx = toX - centerX;  
        float toDy = toY - centerY;  
        double atanA = Math.atan2(fromDx, fromDy);  
        double atanB = Math.atan2(toDx, toDy);  
        return (atanA - atanB) * 180 / Math.PI;  
    }  
    
    /**
     * Landscape hides the label, last-frame, info and ad sections; portrait shows them again.
     */
    private void toggleViews(Configuration newConfig) {
        if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            ocam_label_ll.setVisibility(View.GONE);
            ocam_last_layout_ll.setVisibility(View.GONE);
            ocam_info_ll.setVisibility(View.GONE);
            ocam_layout_ad_ll.setVisibility(View.GONE);
        } else {
            ocam_label_ll.setVisibility(View.VISIBLE);
            ocam_last_layout_ll.setVisibility(View.VISIBLE);
            ocam_info_ll.setVisibility(View.VISIBLE);
            ocam_layout_ad_ll.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Set when a playlist entry is selected.
     */
    private boolean stopFirstTime;
    
    /**
     * Request code 16 matches the replay branch of onActivityResult, which stores the chosen start
     * time.
     */
    private void startPickReplayActivity() {
        showLiveAndReplayButton();
        Intent intent = new Intent(mainActivity, PickReplayDateActivity.class);
        mainActivity.startActivityForResult(intent, 16);
    }
    
    /**
     * Replay clock time in milliseconds: set from message 25 and advanced 1000 ms per tick by
     * UpdateRepayTimeTask.
     */
    public long startTimeFixed = 0l;
    /**
     * Current zoom of the API 12+ path, from 1 to 8; pan-tilt swipes work only at exactly 1.
     */
    private float scaleRate = 1.0f;
    
    private View        bottomView;
    
    /**
     * In landscape a tap toggles the bottom bar, showing it with a four-second auto-hide; in
     * portrait the bar stays hidden.
     */
    private void showButtomView(){
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
            if(bottomView.getVisibility()==View.VISIBLE){
                showButtomView(false,false,newConfig);
            }else{
                showButtomView(true,true,newConfig);
            }
        }else{
            showButtomView(false,false,newConfig);
        }
    }
    /**
     * With disappear set, a new thread clears dissapper_flag, waits 4000 ms, then on the main
     * thread hides the bar unless in landscape while recording or talking, and sets the flag
     * again. The touch listeners read that flag to choose between toggling and hiding. Each call
     * starts its own thread, so earlier timers still fire. isShow then sets the bar at once.
     */
    private void showButtomView(boolean isShow,boolean disappear,final Configuration newConfig){
        if(disappear){
        	// hide the bottom view again after 4 seconds
        	new Thread(new Runnable() {
                @Override
                public void run() {
                    dissapper_flag=false;
                    try {
                        Thread.sleep(4000);
                        runOnUiThread(new Runnable() {
                            public void run() {
                                if(newConfig==null)
                                    bottomView.setVisibility(View.GONE);
                                else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                                    bottomView.setVisibility(View.GONE);
                                else if(camState==OwnCameraActivity.STATE_RECORDING||camState==OwnCameraActivity.STATE_TALKING){
                                    // keep the bottom view while recording or talking
                                }else{
                                    bottomView.setVisibility(View.GONE);
                                }
                                
                                dissapper_flag=true;
                            }});
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    }
                }).start();   
        }else{
            bottomView.setVisibility(View.GONE);
        }
                 
        if(isShow){
            bottomView.setVisibility(View.VISIBLE);
        }else{
            bottomView.setVisibility(View.GONE);
        }
        
    }

    /**
     * Portrait shows the first page and the plain buttons; landscape shows the "2" copies and the
     * bottom bar with auto-hide. Talk buttons appear only in own mode.
     */
    private void setScreenOrientationView() {
        if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            findViewById(R.id.pageOne).setVisibility(View.VISIBLE);
            
            recordView2.setVisibility(View.GONE);
            captureView2.setVisibility(View.GONE);
            talkView2.setVisibility(View.GONE);
            recordView.setVisibility(View.VISIBLE);
            captureView.setVisibility(View.VISIBLE);
            if(CAMERA_MODE==CAMERA_MODE_OWN)talkView.setVisibility(View.VISIBLE);
            else talkView.setVisibility(View.GONE);
           
            showButtomView(false,false,newConfig);
            findViewById(R.id.ocam_layout_ad_ll2).setVisibility(View.VISIBLE);
        } else {
            findViewById(R.id.pageOne).setVisibility(View.GONE);
            if(CAMERA_MODE==CAMERA_MODE_OWN)talkView2.setVisibility(View.VISIBLE);
            else talkView2.setVisibility(View.GONE);
            recordView2.setVisibility(View.VISIBLE);
            captureView2.setVisibility(View.VISIBLE);
            recordView.setVisibility(View.GONE);
            captureView.setVisibility(View.GONE);
            talkView.setVisibility(View.GONE);
            
            showButtomView(true,true,newConfig);
            findViewById(R.id.ocam_layout_ad_ll2).setVisibility(View.GONE);
        }
    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
    
    private TextView temperatureTextView;
    private TextView humidityTextView;
    
}
