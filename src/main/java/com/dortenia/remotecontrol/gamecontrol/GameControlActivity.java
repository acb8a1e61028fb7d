/*
 * Full-screen game-pad screen that turns touches, on-screen keys and sensor toggles into
 * remote-control events, posted through ResponseControlUtil to the device selected at creation. On
 * create it sizes and places eleven floating widgets (eight game buttons, a d-pad and two sticks)
 * from saved preferences or from screen-scaled defaults. On destroy it writes their sizes, margins
 * and visibility back. Touches no child view consumes are routed to at most two widgets, one per
 * pointer slot, and each change is sent as one joystick event. Losing the network or the device,
 * or pressing Back, finishes the screen with a code in the "result" extra.
 */
package com.dortenia.remotecontrol.gamecontrol;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.dortenia.remotecontrol.Environment;
import com.dortenia.remotecontrol.R;
import com.dortenia.remotecontrol.common.DeviceInfo;
import com.dortenia.remotecontrol.common.impl.DeviceManager;
import com.dortenia.remotecontrol.gamecontrol.ui.DpadButton;
import com.dortenia.remotecontrol.gamecontrol.ui.GameButton;
import com.dortenia.remotecontrol.gamecontrol.ui.Rudder;
import com.dortenia.remotecontrol.gamecontrol.ui.ScrollHZone;
import com.dortenia.remotecontrol.gamecontrol.ui.ScrollVZone;
import com.dortenia.remotecontrol.gamecontrol.ui.TouchZone;
import com.dortenia.remotecontrol.util.ReflectUtils;
import com.dortenia.remotecontrol.util.ResponseControlUtil;
import com.dortenia.wimo.external.WiMoExternalManager;
import com.dortenia.wimo.external.WiMoExternalManager.BindListener;

import java.util.ArrayList;

//游戏界面
public class GameControlActivity extends Activity implements OnClickListener {

    /**
     * Log tag used by LOG() and by the layout and adapter debug lines.
     */
    private final String TAG = GameControlActivity.class.getSimpleName();

    /**
     * Codes placed in the "result" extra by closeActivity. NO_ERROR is for Back or the WiMo
     * dialog's cancel. NETWORK_ERROR is for no network on resume or on a connectivity broadcast.
     * DEVICE_LOST_ERROR is for removal of the selected device.
     */
    public static final int NO_ERROR = 0;
    public static final int NETWORK_ERROR = 1;
    public static final int DEVICE_LOST_ERROR = 2;

    /* Game View */
    private final int KEYCODE_RECENTAPP = 0xEF;
    /**
     * Widget indices shared by mMultiTouchViewList, mWidgetLayoutParams, the "widget<i>info" and
     * "widget<i>visible" preference keys, and the WidgetName table in WidgetAdapter, which lists
     * names in this same 0..10 order. Changing a value here changes which saved layout and which
     * list name a widget gets. It also changes the widget id sent to the device.
     */
    private final int GAME_BUTTON_A_INDEX = 0;
    private final int GAME_BUTTON_B_INDEX = 1;
    private final int GAME_BUTTON_C_INDEX = 2;
    private final int GAME_BUTTON_D_INDEX = 3;
    private final int GAME_BUTTON_W_INDEX = 4;
    private final int GAME_BUTTON_X_INDEX = 5;
    private final int GAME_BUTTON_Y_INDEX = 6;
    private final int GAME_BUTTON_Z_INDEX = 7;
    private final int DIRECTION_BUTTON_INDEX = 8;
    private final int LEFT_RUDDER_INDEX = 9;
    private final int RIGHT_RUDDER_INDEX = 10;
    /**
     * Number of floating widgets, indices 0..10. onDestroy and the relayout toggle loop over
     * exactly this many and dereference each slot, so every entry of mMultiTouchViewList below
     * this count must be filled.
     */
    private final int FLOATVIEW_COUNTER = 11;

    /**
     * The sticks, the d-pad and the eight buttons are built in code in initView rather than taken
     * from the layout file. They are then also stored in mMultiTouchViewList under their index.
     */
    private Rudder mLeftRudder, mRightRudder;
    private DpadButton mDpadButton;
    private GameButton mGameButton_a, mGameButton_b, mGameButton_c, mGameButton_d;
    private GameButton mGameButton_w, mGameButton_x, mGameButton_y, mGameButton_z;

    /* Control View */
    private MultiTouchView[] mMultiTouchViewList;

    /**
     * Views found in the gamecontrol layout. Each is wired to this activity's onClick, which tells
     * them apart by view id.
     */
    private View mCtrlSwitchBtn, mRightClickBtn, mHomeClickBtn, mRecentAppBtn;
    private ImageButton mGsensorSwitchBtn, mGyroscopeSwitchBtn;
    /**
     * The touch zone and the two scroll zones get a back reference to this activity through
     * setActivity in initView.
     */
    private TouchZone mTouchZone;
    private ScrollHZone mScrollHZone;
    private ScrollVZone mScrollVZone;

    private ImageView mSettingMenu;
    private ImageView mRelayoutMenu;

    /**
     * Root FrameLayout that receives the floating widgets. Each widget is placed by top gravity
     * plus left and top margins, so margins act as absolute pixel positions.
     */
    private FrameLayout mRootView;
    /**
     * Created in onCreate before initView, because updateSensorUI reads the sensor type and enable
     * flags from it.
     */
    private RcSensorManager mRcSensorManager;
    /**
     * Device current at creation. DeviceRemove closes the screen when the removed device equals
     * it. The sensor buttons refuse to toggle while it is null.
     */
    private DeviceInfo mSelectDevice;
    /**
     * Created lazily on the first onResume, then stopped and cleared in onDestroy.
     */
    private WiMoExternalManager mWimoExternalManager;
    /**
     * Single slot shared by the WiMo dialog and the settings dialog. Opening either one first
     * dismisses what the slot holds.
     */
    private AlertDialog mDialog;

    /**
     * Shrink factor computed by makeLayoutParams, never above 1, and handed to every widget's
     * constructor.
     */
    private float mScaleRatio;
    /**
     * Extra slot after the eleven widgets. It holds only the size shared by the two sensor
     * buttons. It equals FLOATVIEW_COUNTER, which is why the params array gets FLOATVIEW_COUNTER +
     * 1 entries.
     */
    private final int SENSOR_INDEX = 11;

    private Resources mRes;


    /**
     * Debug logging under TAG.
     */
    private void LOG(String msg) {
        Log.d(TAG, msg);
    }

    /**
     * Order matters here. The full-screen flag is set before setContentView, and mRes is set
     * before makeLayoutParams reads dimensions. makeLayoutParams runs before initView, which uses
     * its sizes, positions and mScaleRatio. The handler array gets two slots, one per tracked
     * pointer, and the params array gets one extra slot so SENSOR_INDEX fits. Listeners are
     * registered last, after the selected device is known.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        LOG("onCreate");
        super.onCreate(savedInstanceState);

        setFullScreen();
        mRes = getResources();
        setContentView(R.layout.gamecontrol);
        mRcSensorManager = new RcSensorManager(GameControlActivity.this);
        mMultiTouchViewList = new MultiTouchView[FLOATVIEW_COUNTER];
        mMultiTouchViewHanlder = new MultiTouchView[2];
        mWidgetLayoutParams = new WidgetLayoutParams[FLOATVIEW_COUNTER + 1];
        makeLayoutParams();
        initView();
        // Snapshot of the device at creation. A later change of device is not picked up, only a
        // removal of this one.
        mSelectDevice = ResponseControlUtil.getConnectDevice();
        RegisterNetworkStateChangeListener();
        RegisterDeviceChangeListener();
    }

    /**
     * Runs on every return to the screen. With no connected network and no hotspot, it finishes
     * with NETWORK_ERROR at once. Otherwise it makes sure the WiMo manager exists and is bound,
     * and switches its gestures off, which onPause undoes.
     */
    @Override
    protected void onResume() {
        LOG("onResume");
        super.onResume();
        if (!isConnect()) {
            closeActivity(NETWORK_ERROR);
            return;
        }
        // On the first resume the manager is created. Gestures are switched off only once the bind
        // completes, inside the listener.
        if (mWimoExternalManager == null) {
            LOG("create Wimo Manager");
            mWimoExternalManager = new WiMoExternalManager(this);
            mWimoExternalManager.setBindListener(new BindListener() {

                @Override
                public void onBindCompleted() {
                    LOG("bind Wimo Service complete");
                    mWimoExternalManager.setGestureEnabled(GameControlActivity.this, false);
                    if (mWimoExternalManager.isWiMoConnected()) {
                        // If WiMo is already connected, the user must choose in a dialog between
                        // stopping it and leaving this screen.
                        showWimoDialog();
                    }
                }
            });
            // A failed bind is only logged. The screen stays usable without the WiMo manager.
            if (mWimoExternalManager.startManager()) {
                LOG("bind Wimo Service success");
            } else {
                LOG("bind Wimo Service fail 3");
            }
        } else if (mWimoExternalManager.isConnectService()) {
            LOG("Wimo Service connected");
            mWimoExternalManager.setGestureEnabled(GameControlActivity.this, false);
            if (mWimoExternalManager.isWiMoConnected()) {
                showWimoDialog();
            }
        } else {
            LOG("Wimo Service disconnected");
            if (mWimoExternalManager.startManager()) {
                LOG("bind Wimo Service success");
            } else {
                LOG("bind Wimo Service fail 4");
            }
        }
    }

    /**
     * Per-widget size {width, height} and position {left, top} in pixels, plus visibility, indexed
     * by the widget constants. makeLayoutParams fills it, initView builds from it, and onDestroy
     * saves sizes from it.
     */
    private WidgetLayoutParams[] mWidgetLayoutParams;

    /**
     * Geometry of one widget. The default constructor starts at zero size at the origin and
     * visible, so makeLayoutParams must overwrite both arrays.
     */
    private class WidgetLayoutParams {
        int[] size;
        int[] position;
        boolean visible;

        public WidgetLayoutParams() {
            size = new int[2];
            position = new int[2];
            visible = true;
        }

        /**
         * Copy constructor that allocates new arrays, so changing the copy leaves the source's
         * size and position untouched.
         */
        public WidgetLayoutParams(WidgetLayoutParams params) {
            size = new int[2];
            size[0] = params.size[0];
            size[1] = params.size[1];
            position = new int[2];
            position[0] = params.position[0];
            position[1] = params.position[1];
            visible = params.visible;
        }
    }

    /**
     * Builds mWidgetLayoutParams and mScaleRatio. Default sizes come from dimension resources and
     * are shrunk together when the widgets would not fit half the screen width or the screen
     * height. Each widget then takes its saved "w,h;left,top" string from the "gamecontrol"
     * preferences, or else a default spot derived from the shrunk sizes. Saved values are used
     * exactly as stored, without applying the ratio.
     */
    private void makeLayoutParams() {
        int gamebutton_defsize = 0;
        int directionbutton_defsize = 0;
        int rudder_defsize = 0;
        int sensorbutton_defsize = 0;

        float margin = 0;
        int need_w = 0;
        int need_h = 0;


        Environment mEnvironment = Environment.getInstance();
        // The shared Environment is given the current configuration before its screen width and
        // height are read below.
        mEnvironment.onConfigurationChanged(mRes.getConfiguration(), this);

        // Adding 0.5 before the int cast rounds a positive pixel size to the nearest whole pixel,
        // so 95.6 becomes 96 while 95.4 stays 95.
        gamebutton_defsize = (int) (mRes.getDimension(R.dimen.game_button_defsize) + 0.5f);
        directionbutton_defsize =
                (int) (mRes.getDimension(R.dimen.direction_button_defsize) + 0.5f);
        rudder_defsize =
                (int) (mRes.getDimension(R.dimen.rudder_defsize) + 0.5f);
        sensorbutton_defsize =
                (int) (mRes.getDimension(R.dimen.sensor_button_defsize) + 0.5f);

        margin = mRes.getDimension(R.dimen.layout_margin);

        // Space needed on one side: three game buttons side by side across, and the d-pad stacked
        // over a stick down.
        need_w = gamebutton_defsize * 3;
        need_h = directionbutton_defsize + rudder_defsize;

        Log.d(TAG, "min size:" + need_w + "," + need_h);

        int avail_w, avail_h;
        int screen_w, screen_h;

        screen_w = mEnvironment.getScreenWidth();
        screen_h = mEnvironment.getScreenHeight();

        Log.d(TAG, "screen size:" + screen_w + "," + screen_h);

        // Each side gets half the screen width less three margins, and the full height less three
        // margins. For example, a 480x320 screen with margin 10 gives avail_w = 240 - 30 = 210 and
        // avail_h = 320 - 30 = 290.
        avail_w = (int) ((screen_w / 2.0f - 3 * margin));
        avail_h = (int) (screen_h - 3 * margin);

        Log.d(TAG, "left size:" + avail_w + "," + avail_h);

        float ratio = 1;
        float ratio_w = 1;
        float ratio_h = 1;

        // Each ratio stays 1 when its need fits, so widgets are never enlarged. Continuing the
        // example with button 100, d-pad 200 and stick 250: need_w 300 gives ratio_w 0.7, need_h
        // 450 gives ratio_h about 0.644, and the smaller value scales every size.
        if (need_w > avail_w) {
            ratio_w = ((float) avail_w) / need_w;
        }

        if (need_h > avail_h) {
            ratio_h = ((float) avail_h) / need_h;
        }

        ratio = Math.min(ratio_w, ratio_h);

        Log.d(TAG, "w,h ratio:" + ratio_w + "," + ratio_h + " min:" + ratio);

        // Sizes change only when shrinking. Each one is truncated, so a 100 px button at ratio
        // 0.644 becomes 64 and a 250 px stick becomes 161.
        if (Float.compare(ratio, 1.0f) < 0) {
            gamebutton_defsize = (int) (gamebutton_defsize * ratio);
            directionbutton_defsize = (int) (directionbutton_defsize * ratio);
            rudder_defsize = (int) (rudder_defsize * ratio);
            sensorbutton_defsize =
                    (int) (sensorbutton_defsize * ratio);
            Log.d(TAG, "scaled gamebutton size:" + gamebutton_defsize + "\n"
                    + "scaled direct btn size:" + directionbutton_defsize + "\n"
                    + "scaled rudder size:" + rudder_defsize + "\n"
                    + "scaled sensor size:" + sensorbutton_defsize);
        }

        // Preferences written by onDestroy. Each widget reads "widget<i>visible", defaulting to
        // true, and "widget<i>info" in the form "width,height;left,top". The string must hold both
        // parts and four integers, or the split indexing or Integer.valueOf throws and creation
        // fails.
        SharedPreferences sp = getSharedPreferences("gamecontrol", Context.MODE_PRIVATE);

        // D-pad default: at the left margin, with its bottom two button heights above the screen
        // bottom. For example, screen_h 320, button 64 and d-pad 128 give top = 320 - 128 - 128 =
        // 64.
        mWidgetLayoutParams[DIRECTION_BUTTON_INDEX] = new WidgetLayoutParams();
        boolean visible = sp.getBoolean(
                "widget" + DIRECTION_BUTTON_INDEX + "visible", true);
        mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].visible = visible;
        String widget_info = sp.getString("widget" + DIRECTION_BUTTON_INDEX
                + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].size[0] = directionbutton_defsize;
            mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].size[1] = directionbutton_defsize;
            mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].position[0] = (int) margin;
            mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].position[1] = screen_h
                    - gamebutton_defsize * 2 - directionbutton_defsize;
        }

        // Left stick default: five margins from the left edge and from the bottom.
        mWidgetLayoutParams[LEFT_RUDDER_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean(
                "widget" + LEFT_RUDDER_INDEX + "visible", true);
        mWidgetLayoutParams[LEFT_RUDDER_INDEX].visible = visible;
        widget_info = sp.getString("widget" + LEFT_RUDDER_INDEX
                + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[LEFT_RUDDER_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[LEFT_RUDDER_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[LEFT_RUDDER_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[LEFT_RUDDER_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            mWidgetLayoutParams[LEFT_RUDDER_INDEX].size[0] = rudder_defsize;
            mWidgetLayoutParams[LEFT_RUDDER_INDEX].size[1] = rudder_defsize;
            // The cast applies to margin before the multiply. With margin 10.6 the left is 10 * 5
            // = 50, while the top below uses the unrounded 53.
            mWidgetLayoutParams[LEFT_RUDDER_INDEX].position[0] = (int) margin * 5;
            mWidgetLayoutParams[LEFT_RUDDER_INDEX].position[1] = (int) (screen_h
                    - (rudder_defsize + margin * 5));
        }

        // Buttons A, B, C, D and W default to cells of a grid at the bottom right, with cell size
        // g = gamebutton_defsize. With screen width 480, height 320 and g 64: A at (288, 256), B
        // at (288, 192), C at (352, 128), D at (416, 128), W at (288, 128).
        mWidgetLayoutParams[GAME_BUTTON_A_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + GAME_BUTTON_A_INDEX + "visible", true);
        mWidgetLayoutParams[GAME_BUTTON_A_INDEX].visible = visible;
        widget_info = sp.getString("widget" + GAME_BUTTON_A_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[GAME_BUTTON_A_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[GAME_BUTTON_A_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[GAME_BUTTON_A_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[GAME_BUTTON_A_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            // A sits in the bottom row, three cells in from the right edge.
            mWidgetLayoutParams[GAME_BUTTON_A_INDEX].size[0] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_A_INDEX].size[1] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_A_INDEX].position[0] = screen_w
                    - gamebutton_defsize * 3;
            mWidgetLayoutParams[GAME_BUTTON_A_INDEX].position[1] = screen_h
                    - gamebutton_defsize;
        }

        mWidgetLayoutParams[GAME_BUTTON_B_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + GAME_BUTTON_B_INDEX + "visible", true);
        mWidgetLayoutParams[GAME_BUTTON_B_INDEX].visible = visible;
        widget_info = sp.getString("widget" + GAME_BUTTON_B_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[GAME_BUTTON_B_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[GAME_BUTTON_B_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[GAME_BUTTON_B_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[GAME_BUTTON_B_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            // B sits directly above A, two rows from the bottom.
            mWidgetLayoutParams[GAME_BUTTON_B_INDEX].size[0] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_B_INDEX].size[1] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_B_INDEX].position[0] = screen_w
                    - gamebutton_defsize * 3;
            mWidgetLayoutParams[GAME_BUTTON_B_INDEX].position[1] = screen_h
                    - gamebutton_defsize * 2;
        }

        mWidgetLayoutParams[GAME_BUTTON_C_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + GAME_BUTTON_C_INDEX + "visible", true);
        mWidgetLayoutParams[GAME_BUTTON_C_INDEX].visible = visible;
        widget_info = sp.getString("widget" + GAME_BUTTON_C_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[GAME_BUTTON_C_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[GAME_BUTTON_C_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[GAME_BUTTON_C_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[GAME_BUTTON_C_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            // C, D and W share the third row from the bottom. C is two cells in from the right, D
            // is against the right edge, and W is above B.
            mWidgetLayoutParams[GAME_BUTTON_C_INDEX].size[0] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_C_INDEX].size[1] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_C_INDEX].position[0] = screen_w
                    - gamebutton_defsize * 2;
            mWidgetLayoutParams[GAME_BUTTON_C_INDEX].position[1] = screen_h
                    - gamebutton_defsize * 3;
        }

        mWidgetLayoutParams[GAME_BUTTON_D_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + GAME_BUTTON_D_INDEX + "visible", true);
        mWidgetLayoutParams[GAME_BUTTON_D_INDEX].visible = visible;
        widget_info = sp.getString("widget" + GAME_BUTTON_D_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[GAME_BUTTON_D_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[GAME_BUTTON_D_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[GAME_BUTTON_D_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[GAME_BUTTON_D_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            mWidgetLayoutParams[GAME_BUTTON_D_INDEX].size[0] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_D_INDEX].size[1] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_D_INDEX].position[0] = screen_w
                    - gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_D_INDEX].position[1] = screen_h
                    - gamebutton_defsize * 3;
        }

        mWidgetLayoutParams[GAME_BUTTON_W_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + GAME_BUTTON_W_INDEX + "visible", true);
        mWidgetLayoutParams[GAME_BUTTON_W_INDEX].visible = visible;
        widget_info = sp.getString("widget" + GAME_BUTTON_W_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[GAME_BUTTON_W_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[GAME_BUTTON_W_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[GAME_BUTTON_W_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[GAME_BUTTON_W_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            mWidgetLayoutParams[GAME_BUTTON_W_INDEX].size[0] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_W_INDEX].size[1] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_W_INDEX].position[0] = screen_w
                    - gamebutton_defsize * 3;
            mWidgetLayoutParams[GAME_BUTTON_W_INDEX].position[1] = screen_h
                    - gamebutton_defsize * 3;
        }

        mWidgetLayoutParams[GAME_BUTTON_X_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + GAME_BUTTON_X_INDEX + "visible", true);
        mWidgetLayoutParams[GAME_BUTTON_X_INDEX].visible = visible;
        widget_info = sp.getString("widget" + GAME_BUTTON_X_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[GAME_BUTTON_X_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[GAME_BUTTON_X_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[GAME_BUTTON_X_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[GAME_BUTTON_X_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            // X, Y and Z default to a column starting two cells from the left edge: X on the
            // bottom row, Y above it, Z on the third row. With g 64 and height 320 they sit at x
            // 128, y 256, 192 and 128.
            mWidgetLayoutParams[GAME_BUTTON_X_INDEX].size[0] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_X_INDEX].size[1] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_X_INDEX].position[0] = gamebutton_defsize * 2;
            mWidgetLayoutParams[GAME_BUTTON_X_INDEX].position[1] = screen_h
                    - gamebutton_defsize;
        }

        mWidgetLayoutParams[GAME_BUTTON_Y_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + GAME_BUTTON_Y_INDEX + "visible", true);
        mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].visible = visible;
        widget_info = sp.getString("widget" + GAME_BUTTON_Y_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].size[0] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].size[1] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].position[0] = gamebutton_defsize * 2;
            mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].position[1] = screen_h
                    - gamebutton_defsize * 2;
        }

        mWidgetLayoutParams[GAME_BUTTON_Z_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + GAME_BUTTON_Z_INDEX + "visible", true);
        mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].visible = visible;
        widget_info = sp.getString("widget" + GAME_BUTTON_Z_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].size[0] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].size[1] = gamebutton_defsize;
            mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].position[0] = gamebutton_defsize * 2;
            mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].position[1] = screen_h
                    - gamebutton_defsize * 3;
        }

        mWidgetLayoutParams[RIGHT_RUDDER_INDEX] = new WidgetLayoutParams();
        visible = sp.getBoolean("widget" + RIGHT_RUDDER_INDEX + "visible", true);
        mWidgetLayoutParams[RIGHT_RUDDER_INDEX].visible = visible;
        widget_info = sp.getString("widget" + RIGHT_RUDDER_INDEX + "info", null);
        if (widget_info != null) {
            String[] s = widget_info.split(";");
            String[] size = s[0].split(",");
            String[] position = s[1].split(",");
            mWidgetLayoutParams[RIGHT_RUDDER_INDEX].size[0] = Integer
                    .valueOf(size[0]);
            mWidgetLayoutParams[RIGHT_RUDDER_INDEX].size[1] = Integer
                    .valueOf(size[1]);
            mWidgetLayoutParams[RIGHT_RUDDER_INDEX].position[0] = Integer
                    .valueOf(position[0]);
            mWidgetLayoutParams[RIGHT_RUDDER_INDEX].position[1] = Integer
                    .valueOf(position[1]);
        } else {
            // Right stick default mirrors the left one: five margins in from the right edge and
            // from the bottom. For example, screen width 480, stick 160 and margin 10 give left =
            // 480 - 160 - 50 = 270.
            mWidgetLayoutParams[RIGHT_RUDDER_INDEX].size[0] = rudder_defsize;
            mWidgetLayoutParams[RIGHT_RUDDER_INDEX].size[1] = rudder_defsize;
            mWidgetLayoutParams[RIGHT_RUDDER_INDEX].position[0] = (int) (screen_w
                    - rudder_defsize - margin * 5);
            mWidgetLayoutParams[RIGHT_RUDDER_INDEX].position[1] = (int) (screen_h
                    - (rudder_defsize + margin * 5));
        }

        // The sensor slot keeps only a size, stored as "width,height" without a position or
        // visibility. The two sensor buttons keep the positions from the layout file.
        mWidgetLayoutParams[SENSOR_INDEX] = new WidgetLayoutParams();
        widget_info = sp.getString("widget" + SENSOR_INDEX + "info", null);
        if (widget_info != null) {
            // A stored value must hold two integers separated by a comma, or indexing or parsing
            // throws.
            String[] size = widget_info.split(",");
            mWidgetLayoutParams[SENSOR_INDEX].size[0] = Integer.valueOf(size[0]);
            mWidgetLayoutParams[SENSOR_INDEX].size[1] = Integer.valueOf(size[1]);
        } else {
            mWidgetLayoutParams[SENSOR_INDEX].size[0] = sensorbutton_defsize;
            mWidgetLayoutParams[SENSOR_INDEX].size[1] = sensorbutton_defsize;
        }

        // The ratio is stored even when every widget used saved sizes, and all widgets are built
        // with it.
        mScaleRatio = ratio;
    }

    /**
     * Looks up the layout's views and wires their click listeners, then builds the eleven floating
     * widgets in code. Each widget is sized, placed by margins, shown or hidden from
     * mWidgetLayoutParams, and added to mRootView. It ends by sizing the sensor buttons and
     * filling mMultiTouchViewList, which touch routing, the settings list and onDestroy all index
     * by widget constant.
     */
    private void initView() {

        mRootView = (FrameLayout) findViewById(R.id.rootview);
        mTouchZone = (TouchZone) findViewById(R.id.touchzone);
        mTouchZone.setActivity(this);
        mScrollHZone = (ScrollHZone) findViewById(R.id.scrollH);
        mScrollHZone.setActivity(this);
        mScrollVZone = (ScrollVZone) findViewById(R.id.scrollV);
        mScrollVZone.setActivity(this);
        mCtrlSwitchBtn = findViewById(R.id.ctrlSwitch);
        mCtrlSwitchBtn.setOnClickListener(this);
        mRightClickBtn = findViewById(R.id.rightClickBtn);
        mRightClickBtn.setOnClickListener(this);
        mHomeClickBtn = findViewById(R.id.ctrlhome);
        mHomeClickBtn.setOnClickListener(this);
        mRecentAppBtn = findViewById(R.id.ctrlRecentapp);
        mRecentAppBtn.setOnClickListener(this);
        mSettingMenu = (ImageView) findViewById(R.id.setting);
        mSettingMenu.setOnClickListener(this);
        mRelayoutMenu = (ImageView) findViewById(R.id.relayout);
        mRelayoutMenu.setOnClickListener(this);

        // setViewIndex gives each widget its constant. Touch routing reads it back with
        // getViewIndex as the widget id sent to the device.
        mDpadButton = new DpadButton(this, mScaleRatio);
        mDpadButton.setViewIndex(DIRECTION_BUTTON_INDEX);
        // Visibility from saved preferences. GONE widgets are also skipped by
        // getMultiTouchViewByLocation, so they take no touches.
        mDpadButton
                .setVisibility(mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].visible ? View.VISIBLE
                        : View.GONE);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].size[0],
                mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].size[1]);
        // Saved or default position becomes the margins, which onDestroy reads back as the
        // widget's position.
        lp.leftMargin = mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].position[0];
        lp.topMargin = mWidgetLayoutParams[DIRECTION_BUTTON_INDEX].position[1];
        lp.gravity = Gravity.TOP;
        mRootView.addView(mDpadButton, lp);

        // The left stick is built with 0 as its second argument and the right stick, later, with
        // 1.
        mLeftRudder = new Rudder(this, 0, mScaleRatio);
        mLeftRudder.setViewIndex(LEFT_RUDDER_INDEX);
        mLeftRudder.setVisibility(mWidgetLayoutParams[LEFT_RUDDER_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[LEFT_RUDDER_INDEX].size[0],
                mWidgetLayoutParams[LEFT_RUDDER_INDEX].size[1]);
        lp1.leftMargin = mWidgetLayoutParams[LEFT_RUDDER_INDEX].position[0];
        lp1.topMargin = mWidgetLayoutParams[LEFT_RUDDER_INDEX].position[1];
        lp1.gravity = Gravity.TOP;
        mRootView.addView(mLeftRudder, lp1);

        // Each game button uses FIT_XY so its image fills whatever size was saved.
        // setButtonStateIconId is given three drawables per button.
        mGameButton_a = new GameButton(this, mScaleRatio);
        mGameButton_a.setScaleType(ScaleType.FIT_XY);
        mGameButton_a.setButtonStateIconId(R.drawable.game_button_a,
                R.drawable.game_button_a_press, R.drawable.game_button_a_alph);
        mGameButton_a.setViewIndex(GAME_BUTTON_A_INDEX);
        mGameButton_a.setVisibility(mWidgetLayoutParams[GAME_BUTTON_A_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp2 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[GAME_BUTTON_A_INDEX].size[0],
                mWidgetLayoutParams[GAME_BUTTON_A_INDEX].size[1]);
        lp2.leftMargin = mWidgetLayoutParams[GAME_BUTTON_A_INDEX].position[0];
        lp2.topMargin = mWidgetLayoutParams[GAME_BUTTON_A_INDEX].position[1];
        lp2.gravity = Gravity.TOP;
        mRootView.addView(mGameButton_a, lp2);

        mGameButton_b = new GameButton(this, mScaleRatio);
        mGameButton_b.setScaleType(ScaleType.FIT_XY);
        mGameButton_b.setButtonStateIconId(R.drawable.game_button_b,
                R.drawable.game_button_b_press, R.drawable.game_button_b_alph);
        mGameButton_b.setViewIndex(GAME_BUTTON_B_INDEX);
        mGameButton_b.setVisibility(mWidgetLayoutParams[GAME_BUTTON_B_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp3 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[GAME_BUTTON_B_INDEX].size[0],
                mWidgetLayoutParams[GAME_BUTTON_B_INDEX].size[1]);
        lp3.leftMargin = mWidgetLayoutParams[GAME_BUTTON_B_INDEX].position[0];
        lp3.topMargin = mWidgetLayoutParams[GAME_BUTTON_B_INDEX].position[1];
        lp3.gravity = Gravity.TOP;
        mRootView.addView(mGameButton_b, lp3);


        mGameButton_c = new GameButton(this, mScaleRatio);
        mGameButton_c.setScaleType(ScaleType.FIT_XY);
        mGameButton_c.setButtonStateIconId(R.drawable.game_button_c,
                R.drawable.game_button_c_press, R.drawable.game_button_c_alph);
        mGameButton_c.setViewIndex(GAME_BUTTON_C_INDEX);
        mGameButton_c.setVisibility(mWidgetLayoutParams[GAME_BUTTON_C_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp4 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[GAME_BUTTON_C_INDEX].size[0],
                mWidgetLayoutParams[GAME_BUTTON_C_INDEX].size[1]);
        lp4.leftMargin = mWidgetLayoutParams[GAME_BUTTON_C_INDEX].position[0];
        lp4.topMargin = mWidgetLayoutParams[GAME_BUTTON_C_INDEX].position[1];
        lp4.gravity = Gravity.TOP;
        mRootView.addView(mGameButton_c, lp4);

        mGameButton_d = new GameButton(this, mScaleRatio);
        mGameButton_d.setScaleType(ScaleType.FIT_XY);
        mGameButton_d.setButtonStateIconId(R.drawable.game_button_d,
                R.drawable.game_button_d_press, R.drawable.game_button_d_alph);
        mGameButton_d.setViewIndex(GAME_BUTTON_D_INDEX);
        mGameButton_d.setVisibility(mWidgetLayoutParams[GAME_BUTTON_D_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp5 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[GAME_BUTTON_D_INDEX].size[0],
                mWidgetLayoutParams[GAME_BUTTON_D_INDEX].size[1]);
        lp5.leftMargin = mWidgetLayoutParams[GAME_BUTTON_D_INDEX].position[0];
        lp5.topMargin = mWidgetLayoutParams[GAME_BUTTON_D_INDEX].position[1];
        lp5.gravity = Gravity.TOP;
        mRootView.addView(mGameButton_d, lp5);

        mGameButton_w = new GameButton(this, mScaleRatio);
        mGameButton_w.setScaleType(ScaleType.FIT_XY);
        mGameButton_w.setButtonStateIconId(R.drawable.game_button_w,
                R.drawable.game_button_w_press, R.drawable.game_button_w_alph);
        mGameButton_w.setViewIndex(GAME_BUTTON_W_INDEX);
        mGameButton_w.setVisibility(mWidgetLayoutParams[GAME_BUTTON_W_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp6 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[GAME_BUTTON_W_INDEX].size[0],
                mWidgetLayoutParams[GAME_BUTTON_W_INDEX].size[1]);
        lp6.leftMargin = mWidgetLayoutParams[GAME_BUTTON_W_INDEX].position[0];
        lp6.topMargin = mWidgetLayoutParams[GAME_BUTTON_W_INDEX].position[1];
        lp6.gravity = Gravity.TOP;
        mRootView.addView(mGameButton_w, lp6);

        mGameButton_x = new GameButton(this, mScaleRatio);
        mGameButton_x.setScaleType(ScaleType.FIT_XY);
        mGameButton_x.setButtonStateIconId(R.drawable.game_button_x,
                R.drawable.game_button_x_press, R.drawable.game_button_x_alph);
        mGameButton_x.setViewIndex(GAME_BUTTON_X_INDEX);
        mGameButton_x.setVisibility(mWidgetLayoutParams[GAME_BUTTON_X_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp7 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[GAME_BUTTON_X_INDEX].size[0],
                mWidgetLayoutParams[GAME_BUTTON_X_INDEX].size[1]);
        lp7.leftMargin = mWidgetLayoutParams[GAME_BUTTON_X_INDEX].position[0];
        lp7.topMargin = mWidgetLayoutParams[GAME_BUTTON_X_INDEX].position[1];
        lp7.gravity = Gravity.TOP;
        mRootView.addView(mGameButton_x, lp7);

        mGameButton_y = new GameButton(this, mScaleRatio);
        mGameButton_y.setScaleType(ScaleType.FIT_XY);
        mGameButton_y.setButtonStateIconId(R.drawable.game_button_y,
                R.drawable.game_button_y_press, R.drawable.game_button_y_alph);
        mGameButton_y.setViewIndex(GAME_BUTTON_Y_INDEX);
        mGameButton_y.setVisibility(mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp8 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].size[0],
                mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].size[1]);
        lp8.leftMargin = mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].position[0];
        lp8.topMargin = mWidgetLayoutParams[GAME_BUTTON_Y_INDEX].position[1];
        lp8.gravity = Gravity.TOP;
        mRootView.addView(mGameButton_y, lp8);

        mGameButton_z = new GameButton(this, mScaleRatio);
        mGameButton_z.setScaleType(ScaleType.FIT_XY);
        mGameButton_z.setButtonStateIconId(R.drawable.game_button_z,
                R.drawable.game_button_z_press, R.drawable.game_button_z_alph);
        mGameButton_z.setViewIndex(GAME_BUTTON_Z_INDEX);
        mGameButton_z.setVisibility(mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp9 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].size[0],
                mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].size[1]);
        lp9.leftMargin = mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].position[0];
        lp9.topMargin = mWidgetLayoutParams[GAME_BUTTON_Z_INDEX].position[1];
        lp9.gravity = Gravity.TOP;
        mRootView.addView(mGameButton_z, lp9);

        mRightRudder = new Rudder(this, 1, mScaleRatio);
        mRightRudder.setViewIndex(RIGHT_RUDDER_INDEX);
        mRightRudder.setVisibility(mWidgetLayoutParams[RIGHT_RUDDER_INDEX].visible ? View.VISIBLE
                : View.GONE);
        FrameLayout.LayoutParams lp10 = new FrameLayout.LayoutParams(
                mWidgetLayoutParams[RIGHT_RUDDER_INDEX].size[0],
                mWidgetLayoutParams[RIGHT_RUDDER_INDEX].size[1]);
        lp10.leftMargin = mWidgetLayoutParams[RIGHT_RUDDER_INDEX].position[0];
        lp10.topMargin = mWidgetLayoutParams[RIGHT_RUDDER_INDEX].position[1];
        lp10.gravity = Gravity.TOP;
        mRootView.addView(mRightRudder, lp10);

        // Both sensor buttons share the SENSOR_INDEX size. Their existing layout params are
        // changed here in onCreate, before the first layout pass, and no separate layout request
        // is made.
        mGsensorSwitchBtn = (ImageButton) findViewById(R.id.gsensorbtn);
        mGsensorSwitchBtn.setOnClickListener(this);
        mGyroscopeSwitchBtn = (ImageButton) findViewById(R.id.gyroscopebtn);
        mGyroscopeSwitchBtn.setOnClickListener(this);

        mGsensorSwitchBtn.getLayoutParams().width = mWidgetLayoutParams[SENSOR_INDEX].size[0];
        mGsensorSwitchBtn.getLayoutParams().height = mWidgetLayoutParams[SENSOR_INDEX].size[1];
        mGyroscopeSwitchBtn.getLayoutParams().width = mWidgetLayoutParams[SENSOR_INDEX].size[0];
        mGyroscopeSwitchBtn.getLayoutParams().height = mWidgetLayoutParams[SENSOR_INDEX].size[1];
        // Shows each sensor button only if that sensor exists, with an on or off image.
        updateSensorUI();

        // Filled in index order, separate from the add order above. Every slot 0..10 must be set,
        // because later loops and the hit test dereference each one without null checks.
        mMultiTouchViewList[LEFT_RUDDER_INDEX] = mLeftRudder;
        mMultiTouchViewList[DIRECTION_BUTTON_INDEX] = mDpadButton;
        mMultiTouchViewList[RIGHT_RUDDER_INDEX] = mRightRudder;
        mMultiTouchViewList[GAME_BUTTON_A_INDEX] = mGameButton_a;
        mMultiTouchViewList[GAME_BUTTON_B_INDEX] = mGameButton_b;
        mMultiTouchViewList[GAME_BUTTON_C_INDEX] = mGameButton_c;
        mMultiTouchViewList[GAME_BUTTON_D_INDEX] = mGameButton_d;
        mMultiTouchViewList[GAME_BUTTON_W_INDEX] = mGameButton_w;
        mMultiTouchViewList[GAME_BUTTON_X_INDEX] = mGameButton_x;
        mMultiTouchViewList[GAME_BUTTON_Y_INDEX] = mGameButton_y;
        mMultiTouchViewList[GAME_BUTTON_Z_INDEX] = mGameButton_z;
    }

    /**
     * Hides both sensor buttons, then shows each one only when getSensorType reports that sensor.
     * Its on or off image follows the manager's enable flag. onClick calls this after each toggle
     * so the image follows the new state.
     */
    private void updateSensorUI() {
        mGsensorSwitchBtn.setVisibility(View.GONE);
        mGyroscopeSwitchBtn.setVisibility(View.GONE);
        // bit 0x01: g-sensor available
        if ((mRcSensorManager.getSensorType() & 0x01) != 0) {
            if (mRcSensorManager.isGsensorenable()) {
                mGsensorSwitchBtn.setImageResource(R.drawable.gsensor_on);
            } else {
                mGsensorSwitchBtn.setImageResource(R.drawable.gsensor_off);
            }
            mGsensorSwitchBtn.setVisibility(View.VISIBLE);
        }
        // bit 0x10: gyroscope available
        if ((mRcSensorManager.getSensorType() & 0x10) != 0) {
            if (mRcSensorManager.isGyroscopeenable()) {
                mGyroscopeSwitchBtn.setImageResource(R.drawable.gyroscope_on);
            } else {
                mGyroscopeSwitchBtn.setImageResource(R.drawable.gyroscope_off);
            }
            mGyroscopeSwitchBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds mDeviceChangeListener to the shared DeviceManager and binds the device service when it
     * is not connected. A failed bind is only logged, so the screen stays open.
     */
    private void RegisterDeviceChangeListener() {
        LOG("get Device Manager");
        DeviceManager devicemanager = DeviceManager.getInstance(this);
        devicemanager.addDeviceChangeListener(mDeviceChangeListener);
        if (!devicemanager.isConnectService()) {
            LOG("Device service reconnect");
            if (devicemanager.StartManager()) {
                LOG("bind Device Service success");
            } else {
                LOG("bind Device Service fail");
            }
        }
    }

    /**
     * True if any network reports CONNECTED, or failing that if the hotspot is on. Null entries
     * are skipped. A missing ConnectivityManager counts as not connected, without the hotspot
     * check.
     */
    private boolean isConnect() {
        ConnectivityManager connectivityManager = (ConnectivityManager) getApplicationContext()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivityManager != null) {
            NetworkInfo[] info = connectivityManager.getAllNetworkInfo();
            if (info != null) {
                for (int i = 0; i < info.length; i++) {
                    if (info[i] != null) {
                        if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                            return true;
                        }
                    }
                }
            }
            if (isWifiApEnabled()) {
                return true;
            }
            return false;
        }
        return false;
    }

    /**
     * Calls the isWifiApEnabled method on WifiManager through ReflectUtils. Any result other than
     * a Boolean, including null, reads as false.
     */
    private boolean isWifiApEnabled() {
        WifiManager wifiManager = (WifiManager) getSystemService(WIFI_SERVICE);
        Object object = ReflectUtils.invokeMethod(wifiManager, "isWifiApEnabled");
        if (object != null && object instanceof Boolean) {
            return (Boolean) object;
        }
        return false;
    }

    /**
     * Only removal matters. When the removed device equals the one selected at creation, the
     * screen finishes with DEVICE_LOST_ERROR. Adds and updates are only logged.
     */
    private DeviceManager.onDeviceChangeListener mDeviceChangeListener = new DeviceManager.onDeviceChangeListener() {

        @Override
        public void DeviceUpdate(DeviceInfo deviceinfo) {
            LOG("device update:" + deviceinfo.getDeviceAddress());
        }

        @Override
        public void DeviceRemove(DeviceInfo deviceinfo) {
            LOG("device remove:" + deviceinfo.getDeviceAddress());
            if (deviceinfo.equals(mSelectDevice)) {
                closeActivity(DEVICE_LOST_ERROR);
            }
        }

        @Override
        public void DeviceAdd(DeviceInfo deviceinfo) {
            LOG("device add:" + deviceinfo.getDeviceAddress());
        }
    };

    /**
     * Counterpart to RegisterDeviceChangeListener, run from onDestroy.
     */
    private void UnRegisterDeviceChangeListener() {
        DeviceManager devicemanager = DeviceManager.getInstance(this);
        devicemanager.removeDeviceChangeListener(mDeviceChangeListener);
    }

    /**
     * Listens for connectivity changes for the whole life of the activity, from onCreate to
     * onDestroy.
     */
    private void RegisterNetworkStateChangeListener() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(mNetworkReceiver, intentFilter);
    }

    /**
     * Exceptions from unregisterReceiver, such as the one for a receiver not registered, are
     * swallowed so the rest of onDestroy still runs.
     */
    private void UnRegisterNetworkStateChangeListener() {
        try {
            unregisterReceiver(mNetworkReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * On each connectivity broadcast it re-runs isConnect over all networks and the hotspot. It
     * closes with NETWORK_ERROR only when nothing is connected.
     */
    private BroadcastReceiver mNetworkReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.d("NetworkDetecting", "NetworkReceiver action:" + action);

            if (ConnectivityManager.CONNECTIVITY_ACTION.equals(action)) {
                boolean isConnected = isConnect();
                if (!isConnected) {
                    closeActivity(NETWORK_ERROR);
                }
            }
        }
    };

    /**
     * Always reports RESULT_OK. The caller must read the "result" extra to tell why the screen
     * ended.
     */
    private void closeActivity(int result) {
        Intent i = new Intent();
        i.putExtra("result", result);
        setResult(Activity.RESULT_OK, i);
        finish();
    }

    /**
     * Re-enables WiMo gestures whenever the screen leaves the foreground, undoing the switch-off
     * done on resume or on bind.
     */
    @Override
    protected void onPause() {
        LOG("onPause");
        super.onPause();
        if (mWimoExternalManager != null) {
            mWimoExternalManager.setGestureEnabled(GameControlActivity.this, true);
        }
    }

    /**
     * Tears down in order: sensor listeners that are on, the WiMo manager, both listeners, then
     * saving the layout and releasing widget bitmaps. Saving must come before the widget list is
     * set to null.
     */
    @Override
    protected void onDestroy() {
        LOG("onDestroy");
        if (mRcSensorManager != null) {
            if (mRcSensorManager.isGsensorenable()) {
                mRcSensorManager.unregisterGSensorListener();
            }
            if (mRcSensorManager.isGyroscopeenable()) {
                mRcSensorManager.unregisterGyroscopeListener();
            }
        }
        if (mWimoExternalManager != null) {
            mWimoExternalManager.stopManager();
            mWimoExternalManager = null;
        }
        UnRegisterNetworkStateChangeListener();
        UnRegisterDeviceChangeListener();

        int i = 0;


        // Each widget is saved as "width,height;left,top". The size comes from mWidgetLayoutParams
        // as loaded; the position comes from the view's live margins, so margin changes made
        // during the session persist. For example, size 64 and margins 288,256 give
        // "64,64;288,256". Each value is committed in its own edit.
        SharedPreferences sp = getSharedPreferences("gamecontrol", Context.MODE_PRIVATE);
        for (i = 0; i < FLOATVIEW_COUNTER; i++) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) ((View) mMultiTouchViewList[i])
                    .getLayoutParams();
            String s = "" + mWidgetLayoutParams[i].size[0] + "," + mWidgetLayoutParams[i].size[1]
                    + ";" + lp.leftMargin + "," + lp.topMargin;
            sp.edit().putString("widget" + i + "info", s).commit();
            // Visibility is saved from the view itself, so toggles made in the settings dialog
            // survive to the next start.
            boolean visible = ((View) mMultiTouchViewList[i]).getVisibility() == View.VISIBLE ? true
                    : false;
            sp.edit().putBoolean("widget" + i + "visible", visible).commit();
        }
        // Sensor size is written back unchanged, in the plain "width,height" form that
        // makeLayoutParams reads for SENSOR_INDEX.
        String s = "" + mWidgetLayoutParams[SENSOR_INDEX].size[0] + ","
                + mWidgetLayoutParams[SENSOR_INDEX].size[1];
        sp.edit().putString("widget" + SENSOR_INDEX + "info", s).commit();

        // resycleBitmap is called on every widget once the layout is saved. The list is then
        // dropped.
        for (i = 0; i < FLOATVIEW_COUNTER; i++) {
            mMultiTouchViewList[i].resycleBitmap();
        }

        mMultiTouchViewList = null;

        super.onDestroy();
        System.gc();
    }

    /**
     * Two pointer slots, indexed by pointer index 0 or 1. Each holds the widget that pointer
     * pressed; slot i ^ 1 holds the other finger's widget.
     */
    private MultiTouchView[] mMultiTouchViewHanlder;
    /**
     * Per-event buffers for PostJoyStickEvent, with one entry per reported pointer. Every report
     * allocates new arrays before filling them.
     */
    private int[] mPointerIds;
    private float[] mOffsetX;
    private float[] mOffsetY;
    private int[] mViewIds;
    private int[] mViewSize;
    private int mAction;
    private int mPointerCount;
    /**
     * Pointer indices, 0 or 1, currently bound to a widget, in press order. Its size gives the
     * pointer count of move reports.
     */
    private ArrayList<Integer> mValidLocalPointerIndexList = new ArrayList<Integer>();

    /**
     * Lets the view tree handle the event first and acts only when nothing consumed it. Each
     * pointer down picks a widget, moves feed coordinates to the bound widgets, and ups release
     * them. Each step sends one joystick event with widget ids, pointer ids, offsets and widths.
     * Only pointer indices 0 and 1 are tracked.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        final boolean handled = super.dispatchTouchEvent(ev);
        if (handled) {
            return handled;
        }
        int v_location[];
        final int action = ev.getAction() & MotionEvent.ACTION_MASK;
        switch (action) {
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_DOWN: {
                // Pointer index taken from the action's upper bits. A third finger or more, index
                // 2 and up, is ignored for down and up alike.
                final int actionIndex =
                        (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (actionIndex > 1) {
                    break;
                }

                final MultiTouchView multiTouchView = getMultiTouchViewByLocation(
                        ev.getX(actionIndex), ev.getY(actionIndex));
                // A widget already held by the other finger is not taken a second time, so one
                // widget has at most one pointer. A touch outside every widget binds nothing.
                if (multiTouchView != null
                        && !multiTouchView.equals(mMultiTouchViewHanlder[actionIndex ^ 1])) {
                    mValidLocalPointerIndexList.add(actionIndex);
                    mMultiTouchViewHanlder[actionIndex] = multiTouchView;
                    v_location = new int[2];
                    ((View) multiTouchView).getLocationOnScreen(v_location);
                    // Widgets receive coordinates local to themselves: the event position minus
                    // the widget's on-screen origin.
                    multiTouchView.OnTouchEvent(MotionEvent.ACTION_DOWN, ev.getX(actionIndex)
                            - v_location[0], ev.getY(actionIndex) - v_location[1]);

                    // With two fingers, the new widget's remote pointer index equals its pointer
                    // index, and the other widget gets a fresh move so its offset is current. Both
                    // are sent with ACTION_POINTER_DOWN | index << 8, so 5 | 256 = 261 for the
                    // second finger. The loop reads slots 0 and 1 directly, so both must be
                    // non-null here.
                    if (mMultiTouchViewHanlder[actionIndex ^ 1] != null) {
                        mMultiTouchViewHanlder[actionIndex]
                                .setRemotePointerIndex(actionIndex);
                        ((View) mMultiTouchViewHanlder[actionIndex ^ 1]).getLocationOnScreen(v_location);
                        mMultiTouchViewHanlder[actionIndex ^ 1].OnTouchEvent(
                                MotionEvent.ACTION_MOVE,
                                ev.getX(actionIndex ^ 1) - v_location[0],
                                ev.getY(actionIndex ^ 1) - v_location[1]);
                        mPointerCount = 2;
                        mViewIds = new int[mPointerCount];
                        mPointerIds = new int[mPointerCount];
                        mOffsetX = new float[mPointerCount];
                        mOffsetY = new float[mPointerCount];
                        mViewSize = new int[mPointerCount];
                        mAction = MotionEvent.ACTION_POINTER_DOWN | actionIndex << 8;
                        for (int i = 0; i < mPointerCount; i++) {
                            mViewIds[i] = mMultiTouchViewHanlder[i].getViewIndex();
                            mPointerIds[i] = ev.getPointerId(i);
                            mOffsetX[i] = mMultiTouchViewHanlder[i].getOffsetX();
                            mOffsetY[i] = mMultiTouchViewHanlder[i].getOffsetY();
                            mViewSize[i] = ((View) mMultiTouchViewHanlder[i]).getWidth();
                        }
                    } else {
                        // With one finger, the report uses remote pointer index 0 and a plain
                        // ACTION_DOWN with pointer id 0, even when the finger sits in slot 1.
                        mMultiTouchViewHanlder[actionIndex]
                                .setRemotePointerIndex(0);
                        mPointerCount = 1;
                        mViewIds = new int[mPointerCount];
                        mPointerIds = new int[mPointerCount];
                        mOffsetX = new float[mPointerCount];
                        mOffsetY = new float[mPointerCount];
                        mViewSize = new int[mPointerCount];
                        mAction = MotionEvent.ACTION_DOWN;
                        mViewIds[0] = mMultiTouchViewHanlder[actionIndex].getViewIndex();
                        mPointerIds[0] = 0;
                        mOffsetX[0] = mMultiTouchViewHanlder[actionIndex].getOffsetX();
                        mOffsetY[0] = mMultiTouchViewHanlder[actionIndex].getOffsetY();
                        mViewSize[0] = ((View) mMultiTouchViewHanlder[actionIndex]).getWidth();
                    }
                    responseJoyStickControlRequest(mPointerCount, mAction, mViewIds, mPointerIds,
                            mOffsetX, mOffsetY, mViewSize);
                }
                break;
            }
            case MotionEvent.ACTION_POINTER_UP: {
                final int actionIndex =
                        (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
                if (actionIndex > 1) {
                    break;
                }

                // The lifted finger's widget gets a local ACTION_UP. If the other slot holds a
                // widget, that widget gets a move, and both are sent with ACTION_POINTER_UP |
                // index << 8, so 6 | 0 = 6 when the first finger lifts and 6 | 256 = 262 for the
                // second.
                if (mMultiTouchViewHanlder[actionIndex] != null) {
                    v_location = new int[2];
                    ((View) mMultiTouchViewHanlder[actionIndex]).getLocationOnScreen(v_location);
                    mMultiTouchViewHanlder[actionIndex].OnTouchEvent(MotionEvent.ACTION_UP,
                            ev.getX(actionIndex) - v_location[0], ev.getY(actionIndex)
                                    - v_location[1]);

                    if (mMultiTouchViewHanlder[actionIndex ^ 1] != null) {
                        ((View) mMultiTouchViewHanlder[actionIndex ^ 1]).getLocationOnScreen(v_location);
                        mMultiTouchViewHanlder[actionIndex ^ 1].OnTouchEvent(
                                MotionEvent.ACTION_MOVE,
                                ev.getX(actionIndex ^ 1) - v_location[0],
                                ev.getY(actionIndex ^ 1) - v_location[1]);
                        // The lifted widget is still in its slot at this point, so the two-entry
                        // report includes it under its own view id.
                        mPointerCount = 2;
                        mViewIds = new int[mPointerCount];
                        mPointerIds = new int[mPointerCount];
                        mOffsetX = new float[mPointerCount];
                        mOffsetY = new float[mPointerCount];
                        mViewSize = new int[mPointerCount];
                        mAction = MotionEvent.ACTION_POINTER_UP | actionIndex << 8;
                        for (int i = 0; i < mPointerCount; i++) {
                            mViewIds[i] = mMultiTouchViewHanlder[i].getViewIndex();
                            mPointerIds[i] = ev.getPointerId(i);
                            mOffsetX[i] = mMultiTouchViewHanlder[i].getOffsetX();
                            mOffsetY[i] = mMultiTouchViewHanlder[i].getOffsetY();
                            mViewSize[i] = ((View) mMultiTouchViewHanlder[i]).getWidth();
                        }
                    } else {
                        // A lone finger lifting is sent as a plain ACTION_UP with pointer id 0.
                        mPointerCount = 1;
                        mViewIds = new int[mPointerCount];
                        mPointerIds = new int[mPointerCount];
                        mOffsetX = new float[mPointerCount];
                        mOffsetY = new float[mPointerCount];
                        mViewSize = new int[mPointerCount];
                        mAction = MotionEvent.ACTION_UP;
                        mViewIds[0] = mMultiTouchViewHanlder[actionIndex].getViewIndex();
                        mPointerIds[0] = 0;
                        mOffsetX[0] = mMultiTouchViewHanlder[actionIndex].getOffsetX();
                        mOffsetY[0] = mMultiTouchViewHanlder[actionIndex].getOffsetY();
                        mViewSize[0] = ((View) mMultiTouchViewHanlder[actionIndex]).getWidth();
                    }
                    responseJoyStickControlRequest(mPointerCount, mAction, mViewIds, mPointerIds,
                            mOffsetX, mOffsetY, mViewSize);
                }

                // The slot and the index list are cleared whether or not a widget was bound.
                // remove takes an Integer object, so it removes that value, not the element at
                // that position.
                mMultiTouchViewHanlder[actionIndex] = null;

                mValidLocalPointerIndexList.remove((Integer) actionIndex);
                break;
            }
            // Last finger up. The first slot holding a widget is released at the event's primary
            // coordinates and sent with the pointer id it got on down. The loop then stops and
            // clears the whole index list.
            case MotionEvent.ACTION_UP: {
                for (int i = 0; i < mMultiTouchViewHanlder.length; i++) {
                    if (mMultiTouchViewHanlder[i] != null) {
                        v_location = new int[2];
                        ((View) mMultiTouchViewHanlder[i]).getLocationOnScreen(v_location);
                        mMultiTouchViewHanlder[i].OnTouchEvent(MotionEvent.ACTION_UP, ev.getX()
                                - v_location[0], ev.getY() - v_location[1]);
                        mPointerCount = 1;
                        mViewIds = new int[mPointerCount];
                        mPointerIds = new int[mPointerCount];
                        mOffsetX = new float[mPointerCount];
                        mOffsetY = new float[mPointerCount];
                        mViewSize = new int[mPointerCount];
                        mAction = MotionEvent.ACTION_UP;
                        mViewIds[0] = mMultiTouchViewHanlder[i].getViewIndex();
                        mPointerIds[0] = mMultiTouchViewHanlder[i].getRemotePointerIndex();
                        mOffsetX[0] = mMultiTouchViewHanlder[i].getOffsetX();
                        mOffsetY[0] = mMultiTouchViewHanlder[i].getOffsetY();
                        mViewSize[0] = ((View) mMultiTouchViewHanlder[i]).getWidth();
                        responseJoyStickControlRequest(mPointerCount, mAction, mViewIds, mPointerIds,
                                mOffsetX, mOffsetY, mViewSize);
                        mMultiTouchViewHanlder[i] = null;
                        mValidLocalPointerIndexList.clear();
                        break;
                    }
                }
                break;
            }
            default: {
                // move and any other action are reported as a move of all tracked pointers
                mPointerCount = mValidLocalPointerIndexList.size();
                // No report is sent when no pointer is bound, for example a move that started
                // outside every widget.
                if (mPointerCount > 0) {
                    mViewIds = new int[mPointerCount];
                    mPointerIds = new int[mPointerCount];
                    mOffsetX = new float[mPointerCount];
                    mOffsetY = new float[mPointerCount];
                    mViewSize = new int[mPointerCount];

                    // The raw masked action, a move or any other, goes to the widgets, but the
                    // device always receives ACTION_MOVE.
                    mAction = MotionEvent.ACTION_MOVE;

                    // With one pointer, the event's primary coordinates are used whichever slot is
                    // bound. The report's pointer id is the widget's remote pointer index.
                    if (mPointerCount == 1) {
                        int localPointerId = mValidLocalPointerIndexList.get(0);
                        if (mMultiTouchViewHanlder[localPointerId] != null) {
                            v_location = new int[2];
                            ((View) mMultiTouchViewHanlder[localPointerId]).getLocationOnScreen(v_location);
                            mMultiTouchViewHanlder[localPointerId].OnTouchEvent(action,
                                    ev.getX() - v_location[0], ev.getY() - v_location[1]);
                            mViewIds[0] = mMultiTouchViewHanlder[localPointerId].getViewIndex();
                            mPointerIds[0] = mMultiTouchViewHanlder[localPointerId]
                                    .getRemotePointerIndex();
                            mOffsetX[0] = mMultiTouchViewHanlder[localPointerId].getOffsetX();
                            mOffsetY[0] = mMultiTouchViewHanlder[localPointerId].getOffsetY();
                            mViewSize[0] = ((View) mMultiTouchViewHanlder[localPointerId]).getWidth();
                        }
                    } else {
                        // With two pointers, each bound widget reads coordinates from its own
                        // pointer index. It fills the report entry at its remote pointer index, 0
                        // or 1, which also serves as its pointer id.
                        for (Integer i : mValidLocalPointerIndexList) {
                            if (mMultiTouchViewHanlder[i] != null) {
                                v_location = new int[2];
                                ((View) mMultiTouchViewHanlder[i]).getLocationOnScreen(v_location);
                                mMultiTouchViewHanlder[i].OnTouchEvent(action,
                                        ev.getX(i) - v_location[0], ev.getY(i) - v_location[1]);

                                int pointerIndex = mMultiTouchViewHanlder[i]
                                        .getRemotePointerIndex();
                                mViewIds[pointerIndex] = mMultiTouchViewHanlder[i].getViewIndex();
                                mPointerIds[pointerIndex] = mMultiTouchViewHanlder[i]
                                        .getRemotePointerIndex();
                                mOffsetX[pointerIndex] = mMultiTouchViewHanlder[i].getOffsetX();
                                mOffsetY[pointerIndex] = mMultiTouchViewHanlder[i].getOffsetY();
                                mViewSize[pointerIndex] = ((View) mMultiTouchViewHanlder[i]).getWidth();
                            }
                        }
                    }
                    responseJoyStickControlRequest(mPointerCount, mAction, mViewIds, mPointerIds,
                            mOffsetX, mOffsetY, mViewSize);
                }
                break;
            }
        }
        // Returns the super result, so false when the activity routed the touch itself.
        return handled;
    }

    /**
     * Returns the first visible widget, in index order, whose on-screen rectangle contains the
     * point, edges included. Hidden widgets are skipped, and null means no widget was hit. Where
     * widgets overlap the lower index wins, so button A beats the d-pad.
     */
    private MultiTouchView getMultiTouchViewByLocation(float x, float y) {
        int v_location[];
        Point min, max;
        for (MultiTouchView multiTouchView : mMultiTouchViewList) {
            View view = (View) multiTouchView;
            if (view.getVisibility() == View.VISIBLE) {
                v_location = new int[2];
                view.getLocationOnScreen(v_location);
                min = new Point(v_location[0], v_location[1]);
                max = new Point(min.x + view.getWidth(), min.y + view.getHeight());
                if (x >= min.x && x <= max.x && y >= min.y && y <= max.y) {
                    return multiTouchView;
                }
            }
        }
        return null;
    }

    /**
     * Back finishes the screen with NO_ERROR instead of the default handling. Other keys pass
     * through.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            closeActivity(NO_ERROR);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.gsensorbtn:
                // Sensor toggles need a selected device. Without one only a toast is shown and
                // nothing changes.
                if (mSelectDevice == null) {
                    showMessage(getResources().getString(R.string.choose_control_device));
                    break;
                }
                // Turns the g-sensor listener off if on and on if off, then refreshes the button
                // image. The gyroscope branch below works the same way.
                if (mRcSensorManager.isGsensorenable()) {
                    mRcSensorManager.unregisterGSensorListener();
                    showMessage(getResources().getString(R.string.gsensor_off));
                } else {
                    mRcSensorManager.registerGSensorListener();
                    showMessage(getResources().getString(R.string.gsensor_on));
                }
                updateSensorUI();
                break;
            case R.id.gyroscopebtn:
                if (mSelectDevice == null) {
                    showMessage(getResources().getString(R.string.choose_control_device));
                    break;
                }
                if (mRcSensorManager.isGyroscopeenable()) {
                    mRcSensorManager.unregisterGyroscopeListener();
                    showMessage(getResources().getString(R.string.gyroscope_off));
                } else {
                    mRcSensorManager.registerGyroscopeListener();
                    showMessage(getResources().getString(R.string.gyroscope_on));
                }
                updateSensorUI();
                break;
            case R.id.setting:
                showSettingDialog();
                break;
            case R.id.relayout:
                // The icon and toast follow view 0's editable state before the flip. Each view's
                // own editable flag is then inverted in turn.
                if (mMultiTouchViewList[0].isEditable()) {
                    mRelayoutMenu.setImageResource(R.drawable.relayout_lock);
                    showMessage(getResources().getString(R.string.lock_msg));
                } else {
                    mRelayoutMenu.setImageResource(R.drawable.relayout_unlock);
                    showMessage(getResources().getString(R.string.unlock_msg));
                }
                for (int i = 0; i < FLOATVIEW_COUNTER; i++) {
                    if (mMultiTouchViewList[i].isEditable()) {
                        mMultiTouchViewList[i].setEditable(false);
                    } else {
                        mMultiTouchViewList[i].setEditable(true);
                    }
                }
                break;
            case R.id.rightClickBtn:
                // The back, home and recent-apps buttons post their key codes to the device as
                // short presses instead of acting locally.
                int backKey = KeyEvent.KEYCODE_BACK;
                responseSoftKeyEvent(backKey, false);
                break;
            case R.id.ctrlhome:
                int homeKey = KeyEvent.KEYCODE_HOME;
                responseSoftKeyEvent(homeKey, false);
                break;
            case R.id.ctrlRecentapp:
                int recentappKey = KEYCODE_RECENTAPP;
                responseSoftKeyEvent(recentappKey, false);
                break;
            case R.id.ctrlSwitch:
                // Switches the touch zone's mode. The two scroll bars are shown only while touch
                // mode is off.
                if (mTouchZone.isTouchMode()) {
                    mTouchZone.SwitchToTouchMode(false);
                    mScrollHZone.setVisibility(View.VISIBLE);
                    mScrollVZone.setVisibility(View.VISIBLE);
                    ((ImageButton) mCtrlSwitchBtn).setImageResource(R.drawable.touch_switch);
                } else {
                    mTouchZone.SwitchToTouchMode(true);
                    mScrollHZone.setVisibility(View.GONE);
                    mScrollVZone.setVisibility(View.GONE);
                    ((ImageButton) mCtrlSwitchBtn).setImageResource(R.drawable.mouse_switch);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Posts a key code as a soft key event. A false result from ResponseControlUtil is shown as
     * the choose-device toast, a pattern the public response methods below share.
     */
    public void responseSoftKeyEvent(int keycode, boolean isLongPress) {
        LOG("key code:" + keycode + " post at " + System.currentTimeMillis());
        boolean OK = ResponseControlUtil
                .PostSoftKeyEvent(keycode, isLongPress, false);
        if (!OK) {
            showMessage(getResources().getString(R.string.choose_control_device));
        }
    }

    /**
     * Forwards a raw motion event together with the view size and the touch-mode flag.
     */
    public void responseMotionEvent(MotionEvent event, int widthPixels, int heightPixels,
                                    boolean isTouchMode) {
        boolean OK = ResponseControlUtil.PostMotionEvent(event,
                isTouchMode, widthPixels, heightPixels);
        if (!OK) {
            showMessage(getResources().getString(R.string.choose_control_device));
        }
    }

    /**
     * Forwards a scroll value with its bar orientation, bar length and action.
     */
    public void responseScrollControlRequest(int orientation, int barLength, float v, int action) {
        boolean OK = ResponseControlUtil.PostScrollEvent(orientation, v, barLength,
                action);
        if (!OK) {
            showMessage(getResources().getString(R.string.choose_control_device));
        }
    }

    /**
     * Single sink for dispatchTouchEvent. Count, action, widget ids, pointer ids, offsets and
     * widths pass through as parallel arrays of pointCount entries each.
     */
    public void responseJoyStickControlRequest(int pointCount, int action, int[] widgetIds,
                                               int[] pointerIds, float[] xList,
                                               float[] yList, int[] size) {
        boolean OK = ResponseControlUtil.PostJoyStickEvent(
                pointCount, action, widgetIds, pointerIds, xList, yList, size);
        if (!OK) {
            showMessage(getResources().getString(R.string.choose_control_device));
        }
    }

    /**
     * Short toast used for every status and error message on this screen.
     */
    public void showMessage(String msg) {
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    /**
     * Shown while WiMo is connected, and not cancellable, so the user must pick a button. OK calls
     * stop() on a bound service three times, sleeping 300 ms after each call, about 900 ms on the
     * click's thread, then closes the dialog. Cancel leaves with NO_ERROR.
     */
    private void showWimoDialog() {
        if (mDialog != null) {
            mDialog.dismiss();
            mDialog = null;
        }
        mDialog = new AlertDialog.Builder(this)
                .setTitle(R.string.wimo_settings_title)
                .setMessage(R.string.wimo_settings_msg)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        int mCount = 3;
                        if (mWimoExternalManager != null
                                && mWimoExternalManager.isConnectService()) {
                            while (mCount > 0) {
                                mCount--;
                                try {
                                    mWimoExternalManager.stop();
                                    Thread.sleep(300);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        dialog.cancel();
                    }
                }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        closeActivity(NO_ERROR);
                        dialog.cancel();
                    }
                }).create();
        mDialog.setCancelable(false);
        mDialog.show();
    }

    /**
     * Dismisses a showing dialog, then lists all eleven widgets. Tapping a row flips that widget
     * between VISIBLE and GONE and redraws the list. The change takes effect at once and onDestroy
     * saves it; OK and cancel only close the dialog.
     */
    private void showSettingDialog() {
        if (mDialog != null && mDialog.isShowing()) {
            mDialog.dismiss();
            mDialog = null;
        }
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.settingdialog, null);
        final ListView list = (ListView) view.findViewById(R.id.widgetlist);
        list.setAdapter(new WidgetAdapter(this, mMultiTouchViewList));
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // Row position equals widget index, so the tap acts on the matching entry of
                // mMultiTouchViewList.
                boolean hasVisibled =
                        ((View) mMultiTouchViewList[position]).getVisibility() == View.VISIBLE ? true
                                : false;
                ((View) mMultiTouchViewList[position])
                        .setVisibility(hasVisibled ? View.GONE : View.VISIBLE);
                ((WidgetAdapter) list.getAdapter()).notifyDataSetChanged();
            }
        });
        AlertDialog.Builder mBuilder = new AlertDialog.Builder(this);
        mBuilder.setTitle(R.string.gamecontrol_setting_title).setIcon(R.drawable.rc_game_control)
                .setView(view)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface dialog) {
                        dialog.dismiss();
                    }
                });
        mDialog = mBuilder.create();
        mDialog.show();
    }

    /**
     * Adapter over the live widget array. Row text and check state are read from each view's
     * visibility every time a row is drawn.
     */
    private class WidgetAdapter extends BaseAdapter {

        private Context mContext;
        private LayoutInflater mInflater;
        private MultiTouchView[] mList;
        /**
         * Names in widget-index order 0..10. Position serves as the index into this table and into
         * mList, so both must keep the same length and order.
         */
        private final int[] WidgetName = new int[] {
                R.string.game_btn_a, R.string.game_btn_b, R.string.game_btn_c, R.string.game_btn_d,
                R.string.game_btn_w, R.string.game_btn_x, R.string.game_btn_y, R.string.game_btn_z,
                R.string.direction_btn, R.string.left_stick, R.string.right_stick
        };

        public WidgetAdapter(Context context, MultiTouchView[] list) {
            mContext = context;
            mList = list;
            mInflater = (LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            // Eleven rows while the list is set, none when it is null.
            return mList != null ? mList.length : 0;
        }

        @Override
        public Object getItem(int position) {
            return mList != null ? mList[position] : null;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the holder of a recycled row when given one; otherwise it inflates
            // settingitem and tags it with a new holder.
            Log.d(TAG, "getView:" + position);
            ViewHolder vh = null;
            if (convertView == null) {
                vh = new ViewHolder();
                convertView = mInflater.inflate(R.layout.settingitem, null);
                vh.widgetcheck = (CheckBox) convertView.findViewById(R.id.widgetcheck);
                vh.widgetname = (TextView) convertView.findViewById(R.id.widgetname);
                vh.widgetstatus = (TextView) convertView.findViewById(R.id.widgetstatus);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }
            boolean visible = ((View) mList[position]).getVisibility() == View.VISIBLE ? true : false;
            // The checkbox is set from visibility on every bind. Visibility itself changes only in
            // the row click listener.
            vh.widgetcheck.setChecked(visible);
            vh.widgetcheck.setTag(position);
            vh.widgetname.setText(WidgetName[position]);
            vh.widgetstatus
                    .setText(visible ? R.string.widget_available : R.string.widget_unavailable);
            return convertView;
        }

        /**
         * Caches the three row views so a recycled row skips findViewById.
         */
        private class ViewHolder {
            TextView widgetname;
            TextView widgetstatus;
            CheckBox widgetcheck;
        }
    }

    /**
     * Called before setContentView in onCreate so the layout is inflated into a full-screen
     * window.
     */
    protected void setFullScreen() {
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }
}
