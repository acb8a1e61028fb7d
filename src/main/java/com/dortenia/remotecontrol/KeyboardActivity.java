/*
 * Runs the phone-side remote control screen. A tab bar switches among keyboard input, pointer
 * control, voice control, an app grid, a separate game-control activity and exit, and each user
 * action becomes a key, motion, scroll or voice event posted through ResponseControlUtil or
 * VoiceResponseControlUtil to the device held in mSelectDevice. onResume checks the network, binds
 * mWimoExternalManager and then the DeviceManager, and either restores the last device from shared
 * preferences or opens the DeviceSelector. setDeviceSelectedData is where the selected device
 * reaches both posting helpers and the device button; a non-null device also triggers a refresh
 * that sends the phone's IP to the device. A background thread listens on a server socket, reads
 * the running-app list sent back and hands it to the UI thread for the grid, while a help overlay,
 * tracked by a preference flag, holds off device setup until it is closed.
 */
package com.dortenia.remotecontrol;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.iflytek.speech.RecognizerResult;
import com.iflytek.speech.SpeechError;
import com.iflytek.ui.RecognizerDialog;
import com.iflytek.ui.RecognizerDialogListener;
import com.dortenia.remotecontrol.common.DeviceInfo;
import com.dortenia.remotecontrol.common.impl.DeviceManager;
import com.dortenia.remotecontrol.gamecontrol.GameControlActivity;
import com.dortenia.remotecontrol.model.SoftKey;
import com.dortenia.remotecontrol.ui.DeviceSelector;
import com.dortenia.remotecontrol.ui.OrientationZone;
import com.dortenia.remotecontrol.ui.PopupTip;
import com.dortenia.remotecontrol.ui.ScrollHZone;
import com.dortenia.remotecontrol.ui.ScrollVZone;
import com.dortenia.remotecontrol.ui.SkbContainer;
import com.dortenia.remotecontrol.ui.Tablayout;
import com.dortenia.remotecontrol.ui.TouchZone;
import com.dortenia.remotecontrol.util.ResponseControlUtil;
import com.dortenia.remotecontrol.utils.NetworkDetecting;
import com.dortenia.remotecontrol.utils.VoiceResponseControlUtil;
import com.dortenia.wimo.external.WiMoExternalManager;
import com.voiceservice.RunningAppInfo;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

@SuppressLint("DefaultLocale")
public class KeyboardActivity extends Activity implements View.OnClickListener {

	/**
	 * Mode codes are used both as message codes in mUIHandler and as the argument to switchMode;
	 * MODE_GAMECONTROL opens another activity and MODE_EXIT finishes, so neither is ever stored in
	 * mMode.
	 */
	public final static int MODE_INPUT = 0X01;
	public final static int MODE_CTRL = 0X02;
	public final static int MODE_GAMECONTROL = 0X03;
	public final static int MODE_EXIT = 0X04;
	public final static int MODE_VOICE_CTRL = 0X05;
	public final static int MODE_APP_CTRL = 0X06;

	/**
	 * Request code for GameControlActivity; onActivityResult acts only on results carrying this
	 * code.
	 */
	public final static int GAMECONTROL_REQUEST_CODE = 1024;

	/**
	 * When true, LOG writes to logcat; when false, every LOG call does nothing.
	 */
	private static final boolean DEBUG = true;
	private static final String TAG = "KeyboardActivity";
	/**
	 * Keys in the "remotecontrol" preferences file: the device address and name are written in
	 * onDestroy and read back in LoadSharedDevice, and SHOW_HELP_CONTENT defaults to true, so the
	 * help overlay appears until it is first closed.
	 */
	private static final String SELECTED_DEVICE = "selected-device";
	private static final String SELECTED_DEVICE_NAME = "selected-device-name";
	private static final String SHOW_HELP_CONTENT = "show-help";

	/**
	 * switchMode returns at once when asked for the mode already held here, so restoreContentView
	 * clears it to force a full re-layout.
	 */
	private int mMode = MODE_INPUT;

	private Button mDeviceSpinner;

	private Button mVoiceCtrStartBtn;
	private Button mVoiceCtrCloseBtn;
	private Button mVoiceCtrTVBtn;
	private ImageButton mHomeBtn;
	private ImageButton mReturnBtn;
	private Button mRefreshBtn;
	private ImageButton mHomeVoiceBtn;
	private ImageButton mReturnVoiceBtn;

	private SkbContainer mSkbContainer;

	private View mKeyboardZone;
	private TouchZone mTouchZone;
	private LinearLayout mTouchLayout;
	private LinearLayout mVoiceLayout;
	private LinearLayout mAppLayout;
	private ScrollHZone mScrollHZone;
	private ScrollVZone mScrollVZone;
	private View mCtrlSKBBtn;
	private View mCtrlSwitchBtn;
	private View mRightClickBtn;
	private View mHomeClickBtn;
	private View mRecentAppBtn;

	private OrientationZone mOrientationZone;

	/**
	 * These two flags record which control widgets were visible, so the last branch of switchMode
	 * can bring them back after another mode hid them.
	 */
	private boolean isShowOrientationZone = false;

	private boolean isShowSoftKeyboard = false;

	private Tablayout mTabLayout;
	private TextView mTabRcInput;
	private TextView mTabRcCtrl;
	private TextView mTabVoiceCtrl;
	private TextView mTabAppCtrl;
	private TextView mTabRcGameControl;
	private TextView mTabRcExit;
	private LinearLayout headLinearLayout;

	private DeviceManager mDeviceManager;
	private DeviceInfo mSelectDevice;
	private WiMoExternalManager mWimoExternalManager;
	private DeviceSelector mDeviceSelector;
	private NetworkDetecting mNetworkDetecting;
	private InputModeSwitcher mInputModeSwitcher;
	private Environment mEnvironment;
	private GestureDetector mGestureDetectorSkb;
	private OnGestureListener mGestureListenerSkb;
	private Handler mHandler;

	private LinearLayout mProgressBar;

	/**
	 * Replaced on the UI thread with the list read by the socket thread; cleared by a refresh and
	 * whenever the selection becomes null.
	 */
	private List<RunningAppInfo> listApps = new ArrayList<RunningAppInfo>();
	public GridAdapter adapter;
	/**
	 * One speech recognizer dialog shared by the three voice buttons; each button sets its engine
	 * and listener again before showing it.
	 */
	private RecognizerDialog isrDialog;
	/**
	 * Created on the main thread in onCreate, so runnables posted through it by the socket thread
	 * run on the main thread.
	 */
	private Handler handler;
	/**
	 * Socket state written by the listener thread: ss is created once and reused, and closing it
	 * in onDestroy is the only way that loop ends.
	 */
	private ServerSocket ss;
	private ObjectInputStream ois;
	private Socket server;
	private GridView gridview;

	/**
	 * Must run on the main thread: it re-sets the adapter's list, attaches the adapter to the grid
	 * again and hides the progress bar that a refresh shows.
	 */
	Runnable runnableUi = new Runnable() {
		@Override
		public void run() {
			adapter.setList(listApps);
			gridview.setAdapter(adapter);
			adapter.notifyDataSetChanged();
			mProgressBar.setVisibility(View.INVISIBLE);
		}
	};

	private FrameLayout helpContent;
	private ViewFlipper helpInfoFlipper;
	private ImageView helpSkip;
	private ImageView help_state_one, help_state_two, help_state_three,
			help_state_four;
	private boolean helpContentVisible = false;
	/**
	 * Swipe handling for the help pages: the horizontal travel between down and up must exceed 50
	 * px. A rightward swipe goes back a page, a leftward swipe goes forward, and a leftward swipe
	 * on the last page closes the overlay.
	 */
	private View.OnTouchListener mHelpContentTouchListener = new View.OnTouchListener() {
		// X position of the last ACTION_DOWN, compared against the ACTION_UP position.
		private float StartX = 0;

		@Override
		public boolean onTouch(View v, MotionEvent event) {
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				StartX = event.getX();
				break;
			case MotionEvent.ACTION_UP:
				// Example: down at x=100, up at x=170 gives 70 > 50, so the flipper goes back one
				// page unless the first page is already shown.
				if (event.getX() > StartX && event.getX() - StartX > 50) {
					if (helpInfoFlipper.isShown()) {
						// On the first page the break also skips the indicator update below,
						// leaving the dots unchanged.
						if (helpInfoFlipper.getCurrentView().getId() == R.id.help_info_image1) {
							break;
						}

						helpInfoFlipper.setInAnimation(KeyboardActivity.this,
								R.anim.left_right_in);
						helpInfoFlipper.setOutAnimation(KeyboardActivity.this,
								R.anim.left_right_out);
						helpInfoFlipper.showPrevious();
						helpSkip.setVisibility(View.VISIBLE);
					}
				} else if (event.getX() < StartX && StartX - event.getX() > 50) {
					if (helpInfoFlipper.isShown()) {
						// Child 3 is the fourth and last page; swiping past it closes the overlay,
						// rewinds to the first page and resets the dots.
						if (helpInfoFlipper.getDisplayedChild() == 3) {
							helpContent.setVisibility(View.GONE);
							helpSkip.setVisibility(View.VISIBLE);
							helpInfoFlipper.setDisplayedChild(0);
							showCurrentHelpInfo(R.id.help_info_image1);

							// The preference is cleared only once; calling onResume then runs the
							// network and device setup that onResume skipped while the overlay was
							// visible.
							if (helpContentVisible) {
								helpContentVisible = false;
								SharedPreferences sp = getSharedPreferences(
										"remotecontrol", getApplication()
												.MODE_PRIVATE);
								sp.edit()
										.putBoolean(SHOW_HELP_CONTENT,
												helpContentVisible).commit();
								onResume();
							}
							break;
						} else {
							helpInfoFlipper
									.setOutAnimation(KeyboardActivity.this,
											R.anim.right_left_out);
							helpInfoFlipper
									.setInAnimation(KeyboardActivity.this,
											R.anim.right_left_in);
							helpInfoFlipper.showNext();
							// On the last page the skip button is hidden, since a further leftward
							// swipe closes the overlay anyway.
							if (helpInfoFlipper.getCurrentView().getId() == R.id.help_info_image4) {
								helpSkip.setVisibility(View.GONE);
							}
						}
					}
				}
				// Also reached by swipes shorter than 50 px, which leave the page as it was.
				showCurrentHelpInfo(helpInfoFlipper.getCurrentView().getId());
				break;
			default:
				break;
			}
			// Returning true for every event keeps the flipper receiving the ACTION_UP that
			// follows each ACTION_DOWN.
			return true;
		}
	};

	/**
	 * The saved device is restored only on the first bind with the device service; later binds go
	 * to initSelectDevice instead.
	 */
	private boolean mLoadShareDevice = false;
	/**
	 * Index of the last in-activity tab (0 input, 1 ctrl, 2 voice, 3 app); onActivityResult and
	 * restoreContentView use it to bring that tab back.
	 */
	private int mTabIndex = 0;
	/**
	 * Mirrors the touch zone's mode so restoreContentView can apply it to the new TouchZone.
	 */
	private boolean mTouchMode = false;
	private PopupTip mPopupTip;
	/**
	 * Closes the popup tip; showTip schedules it 3000 ms after each message.
	 */
	private Runnable mColsePopupTip = new Runnable() {
		public void run() {
			mPopupTip.closeMsg();
		}
	};
	/**
	 * Each callback compares the changed device with mSelectDevice by equals; changes to other
	 * devices only log. An add or update of the selected device runs setDeviceSelectedData again,
	 * which also triggers an app-list refresh.
	 */
	private DeviceManager.onDeviceChangeListener mDeviceChangeListener = new DeviceManager.onDeviceChangeListener() {

		@Override
		public void DeviceUpdate(DeviceInfo deviceInfo) {
			LOG("device update:" + deviceInfo.getDeviceAddress());
			if (deviceInfo.equals(mSelectDevice)) {
				setDeviceSelectedData(deviceInfo);
			}
		}

		@Override
		public void DeviceRemove(DeviceInfo deviceInfo) {
			LOG("device remove:" + deviceInfo.getDeviceAddress());
			if (deviceInfo.equals(mSelectDevice)) {
				setDeviceSelectedData(null);
			}
		}

		@Override
		public void DeviceAdd(DeviceInfo deviceInfo) {
			LOG("device add:" + deviceInfo.getDeviceAddress());
			if (deviceInfo.equals(mSelectDevice)) {
				setDeviceSelectedData(deviceInfo);
			}
		}
	};
	private AlertDialog mDialog;
	/**
	 * Handed to mTabLayout through setUIHandler; maps each mode code to switchMode, or finishes
	 * the activity for MODE_EXIT.
	 */
	private Handler mUIHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case MODE_INPUT:
				switchMode(MODE_INPUT);
				break;
			case MODE_CTRL:
				switchMode(MODE_CTRL);
				break;
            case MODE_VOICE_CTRL:
                switchMode(MODE_VOICE_CTRL);
                break;
            case MODE_APP_CTRL:
                switchMode(MODE_APP_CTRL);
                break;
			case MODE_GAMECONTROL:

				switchMode(MODE_GAMECONTROL);
				break;
			case MODE_EXIT:
				finish();
				break;
			default:
				break;
			}
		}
	};

	/**
	 * Debug-only logging under TAG.
	 */
	private void LOG(String msg) {
		if (DEBUG) {
			Log.d(TAG, msg);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		// The gesture detector and InputModeSwitcher are built before onCreateInputView, which
		// passes both to mSkbContainer.
		super.onCreate(savedInstanceState);
		LOG("onCreate");
		setFullScreen();
		mGestureListenerSkb = new OnGestureListener(false);
		mGestureDetectorSkb = new GestureDetector(this, mGestureListenerSkb);
		mInputModeSwitcher = new InputModeSwitcher(this);

		// The layout must be set before onCreateInputView, which looks up every view in it.
		setContentView(R.layout.skb_main);
		onCreateInputView();

		// Environment gets the display scale, configuration and current input mode before
		// mSkbContainer reads them in updateInputMode.
		mEnvironment = Environment.getInstance();
		mEnvironment.setCurrentDipToPx(this);
		mEnvironment.onConfigurationChanged(getResources().getConfiguration(), this);
		mEnvironment.synchronizedRemoteMode(mInputModeSwitcher.getInputMode());
		mSkbContainer.updateInputMode();

		mDeviceSpinner.setOnClickListener(this);
		mTouchZone.setKeyboard(this);
		mScrollHZone.setKeyboard(this);
		mScrollVZone.setKeyboard(this);
		mOrientationZone.setKeyboard(this);
		mCtrlSKBBtn.setOnClickListener(this);
		mCtrlSwitchBtn.setOnClickListener(this);
		mRightClickBtn.setOnClickListener(this);
		mHomeClickBtn.setOnClickListener(this);
		mRecentAppBtn.setOnClickListener(this);
		mVoiceCtrStartBtn.setOnClickListener(this);
		mVoiceCtrCloseBtn.setOnClickListener(this);
		mVoiceCtrTVBtn.setOnClickListener(this);
		mReturnBtn.setOnClickListener(this);
		mHomeBtn.setOnClickListener(this);
		mRefreshBtn.setOnClickListener(this);
		mReturnVoiceBtn.setOnClickListener(this);
		mHomeVoiceBtn.setOnClickListener(this);
		// mHandler schedules the tip-closing runnable used by showTip.
		mHandler = new Handler();

		// Tapping an app tile posts its package name, taken from the GridHolder stored as the
		// tile's tag, with control type 5.
		gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
				final GridAdapter.GridHolder holder = (GridAdapter.GridHolder) view.getTag();
                VoiceResponseControlUtil.setControlType(5);
                VoiceResponseControlUtil.PostVoiceEvent(holder.pkgName);
			}
		});

		// Starts with no device: the helpers are cleared and the button shows the select prompt;
		// the adapter it clears was made in onCreateInputView.
		setDeviceSelectedData(null);

		mTabLayout.setUIHandler(mUIHandler);
		mTabRcInput.setOnClickListener(this);
		mTabRcCtrl.setOnClickListener(this);
		mTabVoiceCtrl.setOnClickListener(this);
		mTabAppCtrl.setOnClickListener(this);
		mTabRcGameControl.setOnClickListener(this);
		mTabRcExit.setOnClickListener(this);
		// showTip synchronizes on mPopupTip, so it must exist before any tip is shown.
		mPopupTip = new PopupTip(this, mDeviceSpinner);

		// While the overlay is visible, onResume returns before any network or device work.
		helpContentVisible = getSharedPreferences("remotecontrol",
				getApplication().MODE_PRIVATE).getBoolean(SHOW_HELP_CONTENT,
				true);
		if (helpContentVisible) {
			helpContent.setVisibility(View.VISIBLE);
			helpContent.requestFocus();
		} else {
			helpContent.setVisibility(View.GONE);
		}

		// Recognizer dialog created with its application id string.
		isrDialog = new RecognizerDialog(this, "appid=" + "YOUR_APP_ID");

		handler = new Handler();

		// receives the running app list sent by the controlled device
		new Thread() {
			// Each pass accepts one connection, reads one object, closes the connection and loops
			// to accept the next.
			public void run() {
				while (true) {
					try {
						if (ss == null) {
							// Listens on the fixed port 28838; the refresh request posts only this
							// phone's IP address.
							ss = new ServerSocket(28838);
						}
					} catch (IOException e1) {
						e1.printStackTrace();
						// the port is still held, as by an instance not yet destroyed: try again
						SystemClock.sleep(1000);
						// Once the activity is destroyed the retry loop ends instead of sleeping
						// forever.
						if (isDestroyed())
							break;
						continue;
					}

					try {
						// Blocks until a connection arrives; closing ss in onDestroy makes this
						// throw, which reaches the catch below.
						server = ss.accept();
						ois = new ObjectInputStream(server.getInputStream()) {
							@Override
							protected Class<?> resolveClass(ObjectStreamClass desc)
									throws IOException, ClassNotFoundException {
								// an app list holds nothing else
								if (!desc.getName().equals(ArrayList.class.getName())
										&& !desc.getName().equals(RunningAppInfo.class.getName()))
									throw new InvalidClassException(desc.getName(), "not in an app list");
								return super.resolveClass(desc);
							}
						};
						// The resolveClass filter turns any stream naming a class other than
						// ArrayList or RunningAppInfo into an InvalidClassException caught below,
						// before the unchecked cast is reached.
						final List<RunningAppInfo> apps = (List<RunningAppInfo>) ois.readObject();
						ois.close();
						server.close();
						// listApps is assigned and the grid updated on the main thread through
						// handler, not on this socket thread.
						handler.post(new Runnable() {
							public void run() {
								listApps = apps;
								runnableUi.run();
							}
						});
					} catch (Exception e) {
						e.printStackTrace();
						// Closes the failed connection; ois and server may be left from an earlier
						// pass, and closing them again does no harm.
						try {
							if (ois != null)
								ois.close();
							if (server != null)
								server.close();
						} catch (IOException e1) {
							e1.printStackTrace();
						}
						// only onDestroy's close ends the listening; a bad connection is dropped
						if (ss.isClosed())
							break;
					}
				}
			}
		}.start();
	}

	@Override
	protected void onResume() {
		LOG("onResume");
		super.onResume();
		// Device setup waits while the help overlay is showing; closing the overlay calls onResume
		// again.
		if ((helpContent != null) && (helpContent.getVisibility() == View.VISIBLE)) {
			return;
		}
		// Created once; on disconnect the selection is cleared, and the tip is shown only if a
		// device had been selected.
		if (mNetworkDetecting == null) {
			mNetworkDetecting = new NetworkDetecting(this);
			mNetworkDetecting.RegisterNetworkStateChangeListener();
			mNetworkDetecting.setNetworkChangeListener(new NetworkDetecting.NetworkStateChangeListener() {

				@Override
				public void NetworkChange(boolean IsConnect) {
					if (!IsConnect) {
						if (mSelectDevice != null) {
							showTip(getResources().getString(R.string.device_remove_msg));
						}
						setDeviceSelectedData(null);
					}
				}

			});
		}
		// With no network detected the selection is cleared and no manager is touched.
		if (mNetworkDetecting.detect()) {
			// First pass: create the manager and let onBindCompleted continue; if binding cannot
			// start, device selection begins directly.
			if (mWimoExternalManager == null) {
				LOG("create Wimo Manager");
				mWimoExternalManager = new WiMoExternalManager(this);
				mWimoExternalManager.setBindListener(new WiMoExternalManager.BindListener() {

					@Override
					public void onBindCompleted() {
						LOG("bind Wimo Service complete");
						// Gestures are turned off while this screen is in front; onPause turns
						// them back on.
						mWimoExternalManager.setGestureEnabled(KeyboardActivity.this, false);
						// If mWimoExternalManager reports a connection, the dialog asks the user
						// to stop it before a device is chosen; otherwise device selection starts.
						if (mWimoExternalManager.isWiMoConnected()) {
							showWimoDialog();
						} else {
							startSelectDevice();
						}
					}
				});
				if (mWimoExternalManager.startManager()) {
					LOG("bind Wimo Service success");
				} else {
					LOG("bind Wimo Service fail 1");
					startSelectDevice();
				}
			} else {
				// Later resumes: when the service is bound the same check runs at once, and when
				// it is not the manager is bound again.
				if (mWimoExternalManager.isConnectService()) {
					LOG("Wimo Service connected");
					mWimoExternalManager.setGestureEnabled(this, false);
					if (mWimoExternalManager.isWiMoConnected()) {
						showWimoDialog();
					} else {
						startSelectDevice();
					}
				} else {
					LOG("Wimo Service disconnected");
					if (mWimoExternalManager.startManager()) {
						LOG("bind Wimo Service success");
					} else {
						LOG("bind Wimo Service fail 2");
						startSelectDevice();
					}
				}
			}
		} else {
			setDeviceSelectedData(null);
		}
	}

	/**
	 * Looks up every view after setContentView and wires the keyboard container; onCreate and
	 * restoreContentView both call it, and it always returns null.
	 */
	public View onCreateInputView() {
		mSkbContainer = (SkbContainer) findViewById(R.id.skb_container);
		mDeviceSpinner = (Button) findViewById(R.id.deviceSpinner);
		mKeyboardZone = findViewById(R.id.skbZone);
		mTouchZone = (TouchZone) findViewById(R.id.touchZone);
		mTouchLayout = (LinearLayout) findViewById(R.id.touchLayout);
		mVoiceLayout = (LinearLayout) findViewById(R.id.voiceLayout);
		mAppLayout = (LinearLayout) findViewById(R.id.appLayout);
		mScrollHZone = (ScrollHZone) findViewById(R.id.scrollH);
		mScrollVZone = (ScrollVZone) findViewById(R.id.scrollV);
		mCtrlSKBBtn = findViewById(R.id.ctrlSKBBtn);
		mCtrlSwitchBtn = findViewById(R.id.ctrlSwitch);
		mRightClickBtn = findViewById(R.id.rightClickBtn);
		mHomeClickBtn = findViewById(R.id.ctrlhome);
		mRecentAppBtn = findViewById(R.id.ctrlRecentapp);
		mOrientationZone = (OrientationZone) findViewById(R.id.orientationZone);
		mSkbContainer.setActivity(this);
		mSkbContainer.setInputModeSwitcher(mInputModeSwitcher);
		mSkbContainer.setGestureDetector(mGestureDetectorSkb);
		mSkbContainer.toggleCandidateMode(true);
		mTabLayout = (Tablayout) findViewById(R.id.tablayout);
		headLinearLayout = (LinearLayout)findViewById(R.id.headLinearLayout);
		mTabRcInput = (TextView) findViewById(R.id.tab_rc_input);
		mTabRcCtrl = (TextView) findViewById(R.id.tab_rc_ctrl);
		mTabRcGameControl = (TextView) findViewById(R.id.tab_rc_gamecontrol);
		mTabRcExit = (TextView) findViewById(R.id.tab_rc_exit);
        mTabVoiceCtrl = (TextView) findViewById(R.id.tab_rc_voice_ctrl);
        mTabAppCtrl = (TextView) findViewById(R.id.tab_rc_app_ctrl);
		mVoiceCtrStartBtn = (Button) findViewById(R.id.voiceCtrStartBtn);
		mVoiceCtrCloseBtn = (Button) findViewById(R.id.voiceCtrCloseBtn);
		mVoiceCtrTVBtn = (Button) findViewById(R.id.voiceCtrTVBtn);
		mReturnBtn = (ImageButton) findViewById(R.id.returnBtn);
		mHomeBtn = (ImageButton) findViewById(R.id.homeBtn);
		mRefreshBtn = (Button) findViewById(R.id.refreshBtn);
		mReturnVoiceBtn = (ImageButton) findViewById(R.id.returnVoiceBtn);
		mHomeVoiceBtn = (ImageButton) findViewById(R.id.homeVoiceBtn);
		mProgressBar = (LinearLayout) this.findViewById(R.id.loading);
		gridview = (GridView) findViewById(R.id.AppsGridview);
        // The adapter is made once and reused, so a view tree rebuilt by restoreContentView shows
        // the same list.
        if(adapter == null) {
            adapter = new GridAdapter(this);
            List<RunningAppInfo> list = new ArrayList<RunningAppInfo>();
            adapter.setList(list);
        }
		gridview.setAdapter(adapter);

		loadHelpContent();

		return null;

	}

	/**
	 * Finds the help overlay views and wires the swipe listener and the skip button.
	 */
	private void loadHelpContent() {
		helpContent = (FrameLayout) findViewById(R.id.help_content);
		helpInfoFlipper = (ViewFlipper) findViewById(R.id.help_info_flipper);
		helpSkip = (ImageView) findViewById(R.id.help_info_skip);
		help_state_one = (ImageView) findViewById(R.id.help_info_state_one);
		help_state_two = (ImageView) findViewById(R.id.help_info_state_two);
		help_state_three = (ImageView) findViewById(R.id.help_info_state_three);
		help_state_four = (ImageView) findViewById(R.id.help_info_state_four);

		helpInfoFlipper.setOnTouchListener(mHelpContentTouchListener);

		helpSkip.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The skip button takes the same path as swiping past the last page: hide, rewind
				// to page one, and clear the preference once.
				helpContent.setVisibility(View.GONE);
				helpSkip.setVisibility(View.VISIBLE);
				helpInfoFlipper.setDisplayedChild(0);
				showCurrentHelpInfo(R.id.help_info_image1);

				if (helpContentVisible) {
					helpContentVisible = false;
					SharedPreferences sp = getSharedPreferences(
							"remotecontrol", getApplication().MODE_PRIVATE);
					sp.edit()
							.putBoolean(SHOW_HELP_CONTENT, helpContentVisible)
							.commit();
					onResume();
				}

			}
		});

		// The first page's dot starts highlighted.
		showCurrentHelpInfo(R.id.help_info_image1);
	}

	/**
	 * Highlights the dot for the given page view id and dims the other three; any other id leaves
	 * all four dots as they are.
	 */
	private void showCurrentHelpInfo(int caseid) {
		switch (caseid) {
		case R.id.help_info_image1:
			help_state_one.setImageResource(R.drawable.help_info_state_focus);
			help_state_two.setImageResource(R.drawable.help_info_state);
			help_state_three.setImageResource(R.drawable.help_info_state);
			help_state_four.setImageResource(R.drawable.help_info_state);
			break;
		case R.id.help_info_image2:
			help_state_one.setImageResource(R.drawable.help_info_state);
			help_state_two.setImageResource(R.drawable.help_info_state_focus);
			help_state_three.setImageResource(R.drawable.help_info_state);
			help_state_four.setImageResource(R.drawable.help_info_state);
			break;
		case R.id.help_info_image3:
			help_state_one.setImageResource(R.drawable.help_info_state);
			help_state_two.setImageResource(R.drawable.help_info_state);
			help_state_three.setImageResource(R.drawable.help_info_state_focus);
			help_state_four.setImageResource(R.drawable.help_info_state);
			break;
		case R.id.help_info_image4:
			help_state_one.setImageResource(R.drawable.help_info_state);
			help_state_two.setImageResource(R.drawable.help_info_state);
			help_state_three.setImageResource(R.drawable.help_info_state);
			help_state_four.setImageResource(R.drawable.help_info_state_focus);
			break;

		default:
			break;
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflates the menu that holds the help entry.
		getMenuInflater().inflate(R.menu.option_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Shows the overlay again without setting helpContentVisible, so closing it afterwards
		// neither rewrites the preference nor calls onResume.
		case R.id.menu_help: {
			if ((helpContent != null)
					&& (helpContent.getVisibility() != View.VISIBLE)) {
				helpContent.setVisibility(View.VISIBLE);
			}
		}
			break;
		default:
			break;
		}
		return false;
	}

	/**
	 * User-defined keys only change the local keyboard layout; all other keys are posted to the
	 * device, with caps set only when the input mode equals the single constant 304087040. A false
	 * return from the post shows the choose-device tip.
	 */
	public void responseSoftKeyEvent(SoftKey sKey, boolean isLongPress) {
		if (sKey == null) {
			return;
		}
		int keyCode = sKey.getKeyCode();
		if (sKey.isUserDefKey()) {
			mInputModeSwitcher.switchModeForUserKey(keyCode);
			mSkbContainer.updateInputMode();
		} else {
			boolean isCapsOn = false;
			if (mInputModeSwitcher.getInputMode() == 304087040) {
				isCapsOn = true;
			}

			LOG("key code:" + keyCode + " post at " + System.currentTimeMillis());
			if (!ResponseControlUtil.PostSoftKeyEvent(keyCode, isLongPress, isCapsOn)) {
				showTip(getResources().getString(R.string.choose_control_device));
			}
		}
	}

	/**
	 * Forwards a touch event together with the touch zone's width and height and the touch-mode
	 * flag; a false return shows the choose-device tip.
	 */
	public void responseMotionEvent(MotionEvent event,
			int touchzoneW, int touchzoneH, boolean isTouchMode) {

		if (!ResponseControlUtil.PostMotionEvent(event, isTouchMode,
				touchzoneW, touchzoneH)) {
			showTip(getResources().getString(R.string.choose_control_device));
		}
	}

	/**
	 * Forwards a scroll action with its orientation, offset and the zone's total length; a false
	 * return shows the choose-device tip.
	 */
	public void responseScrollControlRequest(final int orientation,
			final int totalLenght, final float offset, final int action) {

		if (!ResponseControlUtil.PostScrollEvent(orientation,
				offset, totalLenght, action)) {
			showTip(getResources().getString(R.string.choose_control_device));
		}
	}

	/**
	 * Shows either the touch layout or the orientation zone, never both, and records the choice so
	 * switchMode can restore it.
	 */
	public void responseCtrlSwitch(boolean mTouchable) {
		if (mTouchable) {
			mTouchLayout.setVisibility(View.VISIBLE);
			mOrientationZone.setVisibility(View.GONE);

			isShowOrientationZone = false;
		} else {
			mTouchLayout.setVisibility(View.GONE);
			mOrientationZone.setVisibility(View.VISIBLE);

			isShowOrientationZone = true;
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back asks for confirmation through the exit dialog instead of finishing at once.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitDialog();
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}


	@Override
	protected void onPause() {
		LOG("onPause");
		super.onPause();
		if (mWimoExternalManager != null) {
			mWimoExternalManager.setGestureEnabled(this, true);
		}
	}

	@Override
	protected void onDestroy() {
		LOG("onDestroy");
		if (mDeviceManager != null){
			mDeviceManager.StopManager();
			mDeviceManager = null;
		}
		if (mWimoExternalManager != null) {
			mWimoExternalManager.stopManager();
			mWimoExternalManager = null;
		}
		if (mNetworkDetecting != null) {
			mNetworkDetecting.UnRegisterNetworkStateChangeListener();
			mNetworkDetecting = null;
		}
		try {
			if (ss != null)
				ss.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		ResponseControlUtil.ColseControlRequest();

		SharedPreferences sp = getSharedPreferences("remotecontrol",
				getApplication().MODE_PRIVATE);
		sp.edit()
				.putString(
						SELECTED_DEVICE,
						mSelectDevice == null ? null : mSelectDevice
								.getDeviceAddress()).commit();
		sp.edit()
				.putString(
						SELECTED_DEVICE_NAME,
						mSelectDevice == null ? null : mSelectDevice
								.getDeviceName()).commit();

		super.onDestroy();
		System.gc();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		LOG("*****************onActivityResult************");
		if ((resultCode == RESULT_OK) && (requestCode == GAMECONTROL_REQUEST_CODE)) {
			int result = data.getIntExtra("result", -1);
			LOG("onActivityResult:" + result);
			if (result == 1) {
				showMessage(getResources().getString(R.string.network_error));
			} else if (result == 2) {
				showMessage(getResources().getString(R.string.device_error));
			}

			Environment env = Environment.getInstance();
			env.onConfigurationChanged(getResources().getConfiguration(), this);

			if (mSkbContainer != null) {
				mSkbContainer.dismissPopups();
			}

			if (mTabIndex == 0)
				onClick(mTabRcInput);
			if (mTabIndex == 1)
				onClick(mTabRcCtrl);
            if (mTabIndex == 2)
                onClick(mTabVoiceCtrl);
            if (mTabIndex == 3)
                onClick(mTabAppCtrl);
		}

	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.deviceSpinner:
			// The device button opens the selector only when a network is detected.
			if (mNetworkDetecting.detect()) {
				selectDevice(false);
			}
			break;
		case R.id.returnVoiceBtn:
			if (mSelectDevice == null) {
				showTip(getResources().getString(R.string.choose_control_device));
				return;
			}
			SoftKey backKey = new SoftKey();
			backKey.mKeyCode = KeyEvent.KEYCODE_BACK;
			responseSoftKeyEvent(backKey, false);
			break;
		case R.id.homeVoiceBtn:
			if (mSelectDevice == null) {
				showTip(getResources().getString(R.string.choose_control_device));
				return;
			}
			SoftKey homeKey2 = new SoftKey();
			homeKey2.mKeyCode = KeyEvent.KEYCODE_HOME;
			responseSoftKeyEvent(homeKey2, false);
			break;
		case R.id.voiceCtrStartBtn:
			if (mSelectDevice == null) {
				showTip(getResources().getString(R.string.choose_control_device));
				return;
			}
            // Each voice button sets its own control type (1, 3 or 2) before showing the shared
            // recognizer, and recoListener then posts the recognized text.
            VoiceResponseControlUtil.setControlType(1);
			isrDialog.setEngine("sms", null, null);
			isrDialog.setListener(recoListener);
			isrDialog.show();
			break;
		case R.id.voiceCtrTVBtn:
			if (mSelectDevice == null) {
				showTip(getResources().getString(R.string.choose_control_device));
				return;
			}
            VoiceResponseControlUtil.setControlType(3);
			isrDialog.setEngine("sms", null, null);
			isrDialog.setListener(recoListener);
			isrDialog.show();
			break;
		case R.id.voiceCtrCloseBtn:
			if (mSelectDevice == null) {
				showTip(getResources().getString(R.string.choose_control_device));
				return;
			}
            VoiceResponseControlUtil.setControlType(2);
			isrDialog.setEngine("sms", null, null);
			isrDialog.setListener(recoListener);
			isrDialog.show();
			break;
		case R.id.returnBtn:
			if (mSelectDevice == null) {
				showTip(getResources().getString(R.string.choose_control_device));
				return;
			}
			SoftKey backKey1 = new SoftKey();
			backKey1.mKeyCode = KeyEvent.KEYCODE_BACK;
			responseSoftKeyEvent(backKey1, false);
			break;
		case R.id.homeBtn:
			if (mSelectDevice == null) {
				showTip(getResources().getString(R.string.choose_control_device));
				return;
			}
			SoftKey homeKey1 = new SoftKey();
			homeKey1.mKeyCode = KeyEvent.KEYCODE_HOME;
			responseSoftKeyEvent(homeKey1, false);
			break;
		case R.id.refreshBtn:
			if (mSelectDevice == null) {
				showTip(getResources().getString(R.string.choose_control_device));
				return;
			}
			// Refresh empties the grid, posts this phone's IP with control type 4 and shows the
			// progress bar; runnableUi hides it when a list arrives. If no IP is found nothing is
			// posted, but the progress bar is still shown.
			listApps.clear();
            adapter.notifyDataSetChanged();
			String ip = getLocalIpAddress();
            if(ip != null) {
                VoiceResponseControlUtil.setControlType(4);
       			VoiceResponseControlUtil.PostVoiceEvent(ip);
            }
			mProgressBar.setVisibility(View.VISIBLE);
			break;

		case R.id.rightClickBtn: {
			SoftKey backKey2 = new SoftKey();
			backKey2.mKeyCode = KeyEvent.KEYCODE_BACK;
			responseSoftKeyEvent(backKey2, false);
			break;
		}

		case R.id.ctrlhome: {
            SoftKey homeKey = new SoftKey();
			homeKey.mKeyCode = KeyEvent.KEYCODE_HOME;
			responseSoftKeyEvent(homeKey, false);
			break;
        }
		
		case R.id.ctrlRecentapp: {
			SoftKey recentappKey = new SoftKey();
			// Posts the literal key code 239 directly.
			recentappKey.mKeyCode = 239;
			responseSoftKeyEvent(recentappKey, false);
			break;
        }

		case R.id.ctrlSwitch:
			// Toggles the touch zone's mode: the scroll zones show only when touch mode is off,
			// and the button icon is set to match each mode.
			if (mTouchZone.isTouchMode()) {
				mTouchMode = false;
				mTouchZone.SwitchToTouchMode(false);
				mScrollHZone.setVisibility(View.VISIBLE);
				mScrollVZone.setVisibility(View.VISIBLE);
				((ImageButton) mCtrlSwitchBtn)
						.setImageResource(R.drawable.touch_switch);
			} else {
				mTouchMode = true;
				mTouchZone.SwitchToTouchMode(true);
				mScrollHZone.setVisibility(View.GONE);
				mScrollVZone.setVisibility(View.GONE);
				((ImageButton) mCtrlSwitchBtn)
						.setImageResource(R.drawable.mouse_switch);
			}
			// With the orientation zone showing, the user key -88 is passed to mInputModeSwitcher
			// and the keyboard redrawn.
			if(isShowOrientationZone) {
				mInputModeSwitcher
				.switchModeForUserKey(-88);
				mSkbContainer.updateInputMode();
			}
			break;
		case R.id.ctrlSKBBtn: {
			// Toggles the soft keyboard and records the new state in isShowSoftKeyboard for
			// switchMode.
			int visble = mSkbContainer.getVisibility();
			mSkbContainer
					.setVisibility(visble == View.VISIBLE ? View.GONE
							: View.VISIBLE);
			isShowSoftKeyboard = (visble == View.VISIBLE ? false : true);
		}
			break;
		case R.id.tab_rc_input: {
			// Tabs only record mTabIndex and call startMove, which hands the tab view to
			// mTabLayout.doWork on a background thread; the mode is not changed here.
			mTabIndex = 0;
			startMove(v);
		}
			break;
		case R.id.tab_rc_ctrl: {
			mTabIndex = 1;
			startMove(v);
		}
			break;
        case R.id.tab_rc_voice_ctrl: {
            mTabIndex = 2;
            startMove(v);
        }
            break;
        case R.id.tab_rc_app_ctrl:
        {
            mTabIndex = 3;
            startMove(v);
        }
            break;
        // The game tab leaves mTabIndex unchanged, so onActivityResult clicks the previous tab
        // again when the game screen returns.
        case R.id.tab_rc_gamecontrol: {
            if (mSelectDevice == null) {
                showTip(getResources().getString(R.string.choose_control_device));
                return;
            }
            startMove(v);
        }
            break;
        case R.id.tab_rc_exit:
            startMove(v);
            break;

		default:
			break;
		}
	}

	/**
	 * The selector is built once, holding whatever mDeviceManager was at that moment. When it is
	 * dismissed while the service is connected and the device list is empty, the selection is
	 * cleared; choosing a device sets it.
	 */
	private void selectDevice(boolean clearDeviceCache) {
		if (mDeviceSelector == null) {
			mDeviceSelector = new DeviceSelector(this, mDeviceManager);
			mDeviceSelector
					.setOnDismissListener(new DialogInterface.OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							LOG("device selector dialog dismissed");
							if (mDeviceManager != null
									&& mDeviceManager.isConnectService()) {
								List<DeviceInfo> itemList = mDeviceManager
										.getDeviceList();
								if (itemList.size() == 0) {
									setDeviceSelectedData(null);
								}
							}
						}
					});

			mDeviceSelector
					.setSelectCallBack(new DeviceSelector.ISelectCallBack() {
						@Override
						public void returnDevice(DeviceInfo device) {
							setDeviceSelectedData(device);
						}
					});
		}
		mDeviceSelector.ClearDeviceCache(clearDeviceCache);
		mDeviceSelector.show();
	}

	/**
	 * Opens the selector only when no device is selected.
	 */
	private void initSelectDevice() {
		if (mSelectDevice == null) {
			selectDevice(true);
		}
	}

	/**
	 * Three paths: create the manager, register the change listener and bind, then continue in
	 * onBindCompleted; rebind an existing unbound manager; or act at once if it is bound. Acting
	 * means restoring the saved device the first time and calling initSelectDevice after that.
	 */
	private void startSelectDevice() {
		if (mDeviceManager == null) {
			LOG("create Device Manager");
			mDeviceManager = DeviceManager.getInstance(this);
			mDeviceManager.addDeviceChangeListener(mDeviceChangeListener);
			mDeviceManager.setBinderListener(new DeviceManager.BinderListener() {

				@Override
				public void onBindCompleted() {
					LOG("Bind Device Service complete");
					if (!mLoadShareDevice) {
						LoadSharedDevice();
						mLoadShareDevice = true;
					} else {
						initSelectDevice();
					}
				}
			});
			if (mDeviceManager.StartManager()) {
				LOG("bind Device Service success");
			} else {
				LOG("bind Device Service fail");
			}
		} else {
			if (!mDeviceManager.isConnectService()) {
				if (mDeviceManager.StartManager()) {
					LOG("bind Device Service success");
				} else {
					LOG("bind Device Service fail");
				}
			} else {
				if (!mLoadShareDevice) {
					LoadSharedDevice();
					mLoadShareDevice = true;
				} else {
					initSelectDevice();
				}
			}
		}
	}

	/**
	 * With no saved address the selector opens at once. Otherwise mSelectDevice is set straight
	 * away, isDeviceExist is checked on a worker thread, and the result is applied on the UI
	 * thread.
	 */
	private void LoadSharedDevice() {
		SharedPreferences sp = getSharedPreferences("remotecontrol",
				getApplication().MODE_PRIVATE);
		final DeviceInfo device = new DeviceInfo();
		final String deviceAddress = sp.getString(SELECTED_DEVICE, null);
		device.setDeviceAddress(deviceAddress);
		device.setDeviceName(sp.getString(SELECTED_DEVICE_NAME, null));
		LOG("has store device:" + device.getDeviceAddress());
		if (device.getDeviceAddress() == null) {
			selectDevice(true);
		} else {
			// Only the field is set here; the posting helpers get the device later through
			// setDeviceSelectedData, once it is confirmed to exist.
			mSelectDevice = device;
			new Thread(new Runnable() {
				@Override
				public void run() {
					if (!mDeviceManager.isDeviceExist(mSelectDevice)) {
						mSelectDevice = null;
						KeyboardActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								selectDevice(true);
							}
						});
					} else {
						KeyboardActivity.this.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								setDeviceSelectedData(device);
								mDeviceSpinner.setText(getString(
										R.string.control_device,
										device.getDeviceName()));
							}
						});
					}
				}
			}).start();
		}
	}

	/**
	 * Every path that changes the selection goes through here. Both helpers get the device and
	 * close any open request; null empties the grid and hides the progress bar, and a device
	 * starts a refresh.
	 */
	private void setDeviceSelectedData(DeviceInfo device) {
		mSelectDevice = device;
		ResponseControlUtil.setConnectDevice(device);
		ResponseControlUtil.ColseControlRequest();

        VoiceResponseControlUtil.setConnectDevice(device);
        VoiceResponseControlUtil.ColseControlRequest();

		String tipStr;
		if (device == null) {
			tipStr = getString(R.string.select_control_device);
			listApps.clear();
			adapter.setList(listApps);
			mProgressBar.setVisibility(View.INVISIBLE);
			adapter.notifyDataSetChanged();
		} else {
			tipStr = mSelectDevice.getDeviceName();
            // Depends on mSelectDevice being set above; with it still null, the refresh branch
            // would only show a tip and return.
            onClick(mRefreshBtn);
		}
		tipStr = String.format(getString(R.string.control_device), tipStr);
		mDeviceSpinner.setText(tipStr);
	}

	/**
	 * Switches among the in-activity modes or opens the game screen; asking for the current mode
	 * does nothing.
	 */
	private void switchMode(int toMode) {

		if (mMode == toMode)
			return;

		if (MODE_INPUT == toMode || MODE_CTRL == toMode || MODE_VOICE_CTRL == toMode  || MODE_APP_CTRL == toMode) {
			mKeyboardZone.setVisibility(View.VISIBLE);
			if (MODE_INPUT == toMode) {
				// Only input mode releases the orientation lock.
				setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
				mInputModeSwitcher.setAsRemoteInputMode();
			}
			if (MODE_CTRL == toMode) {
				mInputModeSwitcher.setAsRemoteCtrlMode();
			}
            if (MODE_VOICE_CTRL == toMode) {
                mInputModeSwitcher.setAsRemoteVoiceCtrlMode();
            }
            if (MODE_APP_CTRL == toMode) {
                mInputModeSwitcher.setAsRemoteAppCtrlMode();
            }
			mEnvironment.synchronizedRemoteMode(toMode);
			mSkbContainer.updateInputMode();

			// The branch is chosen by mInputModeSwitcher's state, not by toMode. When
			// isRemoteCtrlMode() is true, the current orientation-zone and keyboard visibility are
			// saved before only the keyboard is left showing; the final else branch restores them
			// and shows the control buttons.
			if (mInputModeSwitcher.isRemoteCtrlMode()) {
				isShowOrientationZone = mOrientationZone.getVisibility() == View.VISIBLE ? true
						: false;
				isShowSoftKeyboard = mSkbContainer.getVisibility() == View.VISIBLE ? true
						: false;
				mSkbContainer.setVisibility(View.VISIBLE);
				mTouchLayout.setVisibility(View.GONE);
				mOrientationZone.setVisibility(View.GONE);
				mRightClickBtn.setVisibility(View.GONE);
				mCtrlSKBBtn.setVisibility(View.GONE);
				mCtrlSwitchBtn.setVisibility(View.GONE);
				mHomeClickBtn.setVisibility(View.GONE);
				mRecentAppBtn.setVisibility(View.GONE);
                mVoiceLayout.setVisibility(View.GONE);
                mAppLayout.setVisibility(View.GONE);
            }else if (mInputModeSwitcher.isRemoteVoiceCtrlMode()) {
                mSkbContainer.setVisibility(View.GONE);
                mTouchLayout.setVisibility(View.GONE);
                mOrientationZone.setVisibility(View.GONE);
                mRightClickBtn.setVisibility(View.GONE);
                mCtrlSKBBtn.setVisibility(View.GONE);
                mCtrlSwitchBtn.setVisibility(View.GONE);
                mHomeClickBtn.setVisibility(View.GONE);
                mRecentAppBtn.setVisibility(View.GONE);
                mScrollHZone.setVisibility(View.GONE);
                mScrollVZone.setVisibility(View.GONE);
                // Height left for the layout is screen height minus tab bar and header, for
                // example 1280 - (96 + 80) = 1104 px.
                int height = mTabLayout.getHeight() + headLinearLayout.getHeight();
                mVoiceLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mEnvironment.getScreenHeight() - height));
                mVoiceLayout.setVisibility(View.VISIBLE);
                mAppLayout.setVisibility(View.GONE);
            }else if (mInputModeSwitcher.isRemoteAppCtrlMode()) {
				mSkbContainer.setVisibility(View.VISIBLE);
				mTouchLayout.setVisibility(View.GONE);
				mOrientationZone.setVisibility(View.GONE);
				mRightClickBtn.setVisibility(View.GONE);
				mCtrlSKBBtn.setVisibility(View.GONE);
				mCtrlSwitchBtn.setVisibility(View.GONE);
				mHomeClickBtn.setVisibility(View.GONE);
				mRecentAppBtn.setVisibility(View.GONE);
				mScrollHZone.setVisibility(View.GONE);
				mScrollVZone.setVisibility(View.GONE);
				mVoiceLayout.setVisibility(View.GONE);
				int height = mTabLayout.getHeight() + headLinearLayout.getHeight();
                mAppLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mEnvironment.getScreenHeight() - height));
				mAppLayout.setVisibility(View.VISIBLE);			
			}else {
				if (isShowOrientationZone) {
					mTouchLayout.setVisibility(View.GONE);
					mOrientationZone.setVisibility(View.VISIBLE);
				}else {
					mTouchLayout.setVisibility(View.VISIBLE);
					mOrientationZone.setVisibility(View.GONE);
				}
				mSkbContainer.setVisibility(isShowSoftKeyboard ? View.VISIBLE
						: View.GONE);
				mCtrlSKBBtn.setVisibility(View.VISIBLE);
				mCtrlSwitchBtn.setVisibility(View.VISIBLE);
				mRightClickBtn.setVisibility(View.VISIBLE);
				mHomeClickBtn.setVisibility(View.VISIBLE);
				mRecentAppBtn.setVisibility(View.VISIBLE);
                mVoiceLayout.setVisibility(View.GONE);
                mAppLayout.setVisibility(View.GONE);
			}
			
			// This step runs after every branch, so when touch mode is off the scroll zones become
			// visible even after the voice and app branches hid them.
			if (!mTouchZone.isTouchMode()) {
				mScrollHZone.setVisibility(View.VISIBLE);
				mScrollVZone.setVisibility(View.VISIBLE);
				((ImageButton) mCtrlSwitchBtn)
						.setImageResource(R.drawable.touch_switch);
			} else {
				mScrollHZone.setVisibility(View.GONE);
				mScrollVZone.setVisibility(View.GONE);
				((ImageButton) mCtrlSwitchBtn)
						.setImageResource(R.drawable.mouse_switch);
			}
			// mMode changes only here; starting the game screen leaves it as it was.
			mMode = toMode;
		} else if (MODE_GAMECONTROL == toMode) {
			Intent i = new Intent(this, GameControlActivity.class);
			startActivityForResult(i, GAMECONTROL_REQUEST_CODE);
		}
	}
	
	/**
	 * Takes the first non-loopback address of the first interface that has one. If that address is
	 * IPv6 (contains ':') or none is found, the Wi-Fi address from getLocalIp is used instead; for
	 * example "fe80::1%wlan0" falls back.
	 */
	public String getLocalIpAddress() {
		String ip = null;
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface
					.getNetworkInterfaces(); en.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf
						.getInetAddresses(); enumIpAddr.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					if (!inetAddress.isLoopbackAddress()) {
						ip = inetAddress.getHostAddress().toString();
						break;
					}
				}
				if (ip != null)
					break;
			}
		} catch (SocketException ex) {
			Log.d("", ex.toString());
		}
		if (ip == null || ip.indexOf(":") != -1) {
			ip = getLocalIp();
		}
		return ip;
	}

	/**
	 * WifiInfo reports the IPv4 address as an int, which ipIntToString turns into dotted text.
	 */
	private String getLocalIp(){
		WifiManager wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		WifiInfo wifiInfo = wifiManager.getConnectionInfo();
		int ipAddress = wifiInfo.getIpAddress();
		return ipIntToString(ipAddress);	
	}

	private String ipIntToString(int ip){     
		try {  
			byte[] bytes = new byte[4];  
			bytes[0] = (byte) (0xff & ip);  
			bytes[1] = (byte) ((0xff00 & ip) >> 8);  
			bytes[2] = (byte) ((0xff0000 & ip) >> 16);  
			// The mask constant is a negative int, so the shift sign-extends, but the cast to byte
			// keeps only the low 8 bits.
			bytes[3] = (byte) ((0xff000000 & ip) >> 24);  
			return Inet4Address.getByAddress(bytes).getHostAddress();  
		} catch (Exception e) {  
			return null;
		}  
	}  
	

	/**
	 * The whole view tree is rebuilt for the new configuration before Environment is updated and
	 * open popups are dismissed.
	 */
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		LOG("onCongfigChanged");
		restoreContentView();
		Environment env = Environment.getInstance();
		env.onConfigurationChanged(newConfig, this);
		super.onConfigurationChanged(newConfig);
		if (mSkbContainer != null) {
			mSkbContainer.dismissPopups();
		}

	}

	/**
	 * Walks the tree depth-first, detaching background drawable callbacks and then removing every
	 * child of each group.
	 */
	private void unbindDrawables(View view) {
		if (view == null) {
			return;
		}
		if (view.getBackground() != null) {
			view.getBackground().setCallback(null);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				unbindDrawables(((ViewGroup) view).getChildAt(i));
			}
			((ViewGroup) view).removeAllViews();
		}
	}

	/**
	 * Detaches the three largest subtrees before setContentView replaces them.
	 */
	private void recycle() {
		LOG("******recycle()******");
		unbindDrawables(mSkbContainer);
		unbindDrawables(mTabLayout);
		unbindDrawables(helpContent);
		System.gc();
	}

	/**
	 * Repeats onCreate's view wiring on a fresh layout, then reapplies the tab index, touch mode,
	 * current mode, device label and help visibility. The PopupTip is rebuilt because its anchor
	 * button is a new view.
	 */
	private void restoreContentView() {
		recycle();
		setContentView(R.layout.skb_main);
		onCreateInputView();
		mEnvironment = Environment.getInstance();
		mEnvironment.setCurrentDipToPx(this);
		mEnvironment.onConfigurationChanged(getResources().getConfiguration(), this);
		mEnvironment.synchronizedRemoteMode(mInputModeSwitcher.getInputMode());
		mSkbContainer.updateInputMode();
		mDeviceSpinner.setOnClickListener(this);
		mTouchZone.setKeyboard(this);
		mScrollHZone.setKeyboard(this);
		mScrollVZone.setKeyboard(this);
		mHomeClickBtn.setOnClickListener(this);
		mRecentAppBtn.setOnClickListener(this);
		mOrientationZone.setKeyboard(this);
		mCtrlSKBBtn.setOnClickListener(this);
		mCtrlSwitchBtn.setOnClickListener(this);
		mRightClickBtn.setOnClickListener(this);
		mTabLayout.setUIHandler(mUIHandler);
		mTabRcInput.setOnClickListener(this);
		mTabRcCtrl.setOnClickListener(this);
		mTabRcGameControl.setOnClickListener(this);
		mTabRcExit.setOnClickListener(this);
        mTabVoiceCtrl.setOnClickListener(this);
        mTabAppCtrl.setOnClickListener(this);
        mVoiceCtrStartBtn.setOnClickListener(this);
        mVoiceCtrCloseBtn.setOnClickListener(this);
        mVoiceCtrTVBtn.setOnClickListener(this);
        mReturnBtn.setOnClickListener(this);
		mHomeBtn.setOnClickListener(this);
		mRefreshBtn.setOnClickListener(this);
		mReturnVoiceBtn.setOnClickListener(this);
		mHomeVoiceBtn.setOnClickListener(this);

        gridview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view,
                                    int position, long id) {
                final GridAdapter.GridHolder holder = (GridAdapter.GridHolder) view.getTag();
                VoiceResponseControlUtil.setControlType(5);
                VoiceResponseControlUtil.PostVoiceEvent(holder.pkgName);
            }
        });

		if (mPopupTip != null) {
			mPopupTip.closeMsg();
		}
		mPopupTip = new PopupTip(this, mDeviceSpinner);
		mTabLayout.setIndex(mTabIndex);
		mTouchZone.setTouchMode(mTouchMode);
		// switchMode(curMode) passes the early-return check only because mMode is zeroed first.
		final int curMode = mMode;
		// reset so that switchMode re-applies the current mode
		mMode = 0;
		switchMode(curMode);

		if (mSelectDevice == null) {
			mDeviceSpinner.setText(R.string.select_control_device);
		} else {
			mDeviceSpinner.setText(getString(R.string.control_device,
					mSelectDevice.getDeviceName()));
		}
		if (helpContentVisible) {
			helpContent.setVisibility(View.VISIBLE);
			helpContent.requestFocus();
		} else {
			helpContent.setVisibility(View.GONE);
		}
	}

	private BgMoveThread mBgMoveThread;

	/**
	 * Any earlier animation thread is stopped first, so at most one BgMoveThread is running.
	 */
	private void startMove(View v) {
		stopThread();
		mBgMoveThread = new BgMoveThread(v);
		mBgMoveThread.start();
	}

	/**
	 * Sets mIsStop on mTabLayout, then join blocks the calling thread until that thread's doWork
	 * returns.
	 */
	private void stopThread() {
		if (mBgMoveThread != null) {
			try {
				mTabLayout.mIsStop = true;
				mBgMoveThread.join();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each call cancels the pending close and schedules a new one, so the last tip stays up for a
	 * full 3000 ms.
	 */
	private void showTip(String msg) {
		synchronized (mPopupTip) {
			mPopupTip.showMsg(msg);
			 mHandler.removeCallbacks(mColsePopupTip);
			 mHandler.postDelayed(mColsePopupTip, 3000);
		}
	}

	/**
	 * Short toast, used for game-screen errors.
	 */
	public void showMessage(String msg) {
		Toast toast = Toast.makeText(this, msg, Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Non-cancelable prompt. OK stops mWimoExternalManager three times, 300 ms apart, on the UI
	 * thread (about 900 ms), and then starts device selection; Cancel finishes the activity.
	 */
	private void showWimoDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		mDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.wimo_settings_title)
				.setMessage(R.string.wimo_settings_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								if (mWimoExternalManager != null
										&& mWimoExternalManager
												.isConnectService()) {
									int tryCount = 3;
									while (tryCount > 0) {
										tryCount--;
										try {
											mWimoExternalManager.stop();
											Thread.sleep(300);
										} catch (InterruptedException e) {
											e.printStackTrace();
										}
									}
								}
								startSelectDevice();
								dialog.cancel();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								KeyboardActivity.this.finish();
								dialog.cancel();
							}
						}).create();
		mDialog.setCancelable(false);
		mDialog.show();
	}

	/**
	 * Replaces any dialog still held in mDialog with the exit confirmation; OK finishes the
	 * activity.
	 */
	private void showExitDialog() {
		if (mDialog != null) {
			mDialog.dismiss();
			mDialog = null;
		}

		mDialog = new AlertDialog.Builder(this)
				.setTitle(R.string.exit_app_title)
				.setMessage(R.string.exit_app_msg)
				.setPositiveButton(android.R.string.ok,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								KeyboardActivity.this.finish();
								dialog.dismiss();
							}
						})
				.setNegativeButton(android.R.string.cancel,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).create();
		mDialog.show();
	}

	/**
	 * Called in onCreate before setContentView.
	 */
	protected void setFullScreen() {
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
	}

	/**
	 * Runs mTabLayout.doWork for one tab view off the main thread; stopThread joins it.
	 */
	class BgMoveThread extends Thread {
		private View mView;

		public BgMoveThread(View v) {
			mView = v;
		}

		public void run() {
			mTabLayout.doWork(mView);
		}
	}

	/**
	 * Classifies a drag as a left, right, up or down gesture from its speed in pixels per
	 * millisecond. onCreate builds it with false, so onDirectionGesture is never called, but the
	 * recognized flag is still returned to the detector.
	 */
	public class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
		/**
		 * A drag must move at least 60 px in x or 40 px in y before its speed is judged.
		 */
		private static final int MIN_X_FOR_DRAG = 60;
		private static final int MIN_Y_FOR_DRAG = 40;
		private static final float VELOCITY_THRESHOLD_X1 = 0.3f;
		private static final float VELOCITY_THRESHOLD_X2 = 0.7f;
		private static final float VELOCITY_THRESHOLD_Y1 = 0.2f;
		private static final float VELOCITY_THRESHOLD_Y2 = 0.45f;

		private boolean mGestureRecognized;
		private boolean mNotGesture;
		private long mTimeDown;
		private long mTimeLastOnScroll;
		private float mMinVelocityX = Float.MAX_VALUE;
		private float mMinVelocityY = Float.MAX_VALUE;
		private boolean mReponseGestures;

		public OnGestureListener(boolean reponseGestures) {
			mReponseGestures = reponseGestures;
		}

		@Override
		public boolean onDown(MotionEvent e) {
			// Per-touch state is reset on every down; returning false leaves the down unconsumed.
			mMinVelocityX = Integer.MAX_VALUE;
			mMinVelocityY = Integer.MAX_VALUE;
			mTimeDown = e.getEventTime();
			mTimeLastOnScroll = mTimeDown;
			mNotGesture = false;
			mGestureRecognized = false;
			return false;
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (mNotGesture) {
				return false;
			}
			if (mGestureRecognized) {
				return true;
			}

			// Below both distances the drag stays undecided and no state changes.
			if (Math.abs(e1.getX() - e2.getX()) < MIN_X_FOR_DRAG
					&& Math.abs(e1.getY() - e2.getY()) < MIN_Y_FOR_DRAG) {
				return false;
			}

			long timeNow = e2.getEventTime();
			long spanTotal = timeNow - mTimeDown;
			long spanThis = timeNow - mTimeLastOnScroll;
			// Zero time spans are raised to 1 ms so the divisions below stay finite.
			if (0 == spanTotal) {
				spanTotal = 1;
			}
			if (0 == spanThis) {
				spanThis = 1;
			}

			float vXTotal = (e2.getX() - e1.getX()) / spanTotal;
			float vYTotal = (e2.getY() - e1.getY()) / spanTotal;

			float vXThis = -distanceX / spanThis;
			float vYThis = -distanceY / spanThis;

			// the current movement must keep roughly the overall direction
			float kX = vXTotal * vXThis;
			float kY = vYTotal * vYThis;
			float k1 = kX + kY;
			float k2 = Math.abs(kX) + Math.abs(kY);

			// k1/k2 measures how far the latest step follows the overall direction. With total
			// (1.0, 0.2) and step (0.5, -0.5): kX=0.5, kY=-0.1, ratio 0.4/0.6 ≈ 0.67 < 0.8, so the
			// touch is dropped. If both products are 0 the ratio is NaN, the test is false, and
			// the check passes.
			if (k1 / k2 < 0.8) {
				mNotGesture = true;
				return false;
			}

			float absVXTotal = Math.abs(vXTotal);
			float absVYTotal = Math.abs(vYTotal);
			// The lowest speeds seen during this touch; once both fall under the first thresholds
			// the touch is rejected for good.
			if (absVXTotal < mMinVelocityX) {
				mMinVelocityX = absVXTotal;
			}
			if (absVYTotal < mMinVelocityY) {
				mMinVelocityY = absVYTotal;
			}

			if (mMinVelocityX < VELOCITY_THRESHOLD_X1
					&& mMinVelocityY < VELOCITY_THRESHOLD_Y1) {
				mNotGesture = true;
				return false;
			}

			// Example: 180 px right in 200 ms gives vX 0.9 > 0.7, with a small vY under 0.45, so
			// it is a RIGHT gesture; recognition then sticks for the rest of the touch.
			if (vXTotal > VELOCITY_THRESHOLD_X2
					&& absVYTotal < VELOCITY_THRESHOLD_Y2) {
				if (mReponseGestures) {
					onDirectionGesture(Gravity.RIGHT);
				}
				mGestureRecognized = true;
			} else if (vXTotal < -VELOCITY_THRESHOLD_X2
					&& absVYTotal < VELOCITY_THRESHOLD_Y2) {
				if (mReponseGestures) {
					onDirectionGesture(Gravity.LEFT);
				}
				mGestureRecognized = true;
			} else if (vYTotal > VELOCITY_THRESHOLD_Y2
					&& absVXTotal < VELOCITY_THRESHOLD_X2) {
				if (mReponseGestures) {
					onDirectionGesture(Gravity.BOTTOM);
				}
				mGestureRecognized = true;
			} else if (vYTotal < -VELOCITY_THRESHOLD_Y2
					&& absVXTotal < VELOCITY_THRESHOLD_X2) {
				if (mReponseGestures) {
					onDirectionGesture(Gravity.TOP);
				}
				mGestureRecognized = true;
			}

			mTimeLastOnScroll = timeNow;
			return mGestureRecognized;
		}

		@Override
		public boolean onFling(MotionEvent me1, MotionEvent me2,
				float velocityX, float velocityY) {
			// A fling counts as handled only if onScroll already recognized the gesture.
			return mGestureRecognized;
		}

		/**
		 * Empty hook for recognized directions.
		 */
		public void onDirectionGesture(int gravity) {
		}
	}

	/**
	 * Handles recognizer results. Each text has the full-width period removed and is trimmed, and
	 * an empty text stops the loop. Words for home are checked first, then words for back;
	 * anything else is posted with the control type set by the button that opened the dialog.
	 * onEnd takes no action, so a recognition error shows nothing.
	 */
	@SuppressLint("DefaultLocale") private RecognizerDialogListener recoListener = new RecognizerDialogListener() {
		@Override
		public void onEnd(SpeechError error) {
		}

		@Override
		public void onResults(ArrayList<RecognizerResult> results, boolean isLast) {
			for (RecognizerResult result : results) {

				String str = result.text;
				str = str.replace("。", "");
				str = str.trim();
				if (str.length() == 0)
					break;

				str = str.toLowerCase();
				// Matching is by substring with home checked first, so a phrase containing both
				// "home" and "back" sends HOME.
				if (str.indexOf("首页") != -1 || str.indexOf("主页") != -1 || str.indexOf("home") != -1) {
					SoftKey homeKey = new SoftKey();
					homeKey.mKeyCode = KeyEvent.KEYCODE_HOME;
					responseSoftKeyEvent(homeKey, false);
				}else if (str.indexOf("返回") != -1 || str.indexOf("back") != -1 || str.indexOf("return") != -1) {
					SoftKey backKey = new SoftKey();
					backKey.mKeyCode = KeyEvent.KEYCODE_BACK;
					responseSoftKeyEvent(backKey, false);
				}else {
                    VoiceResponseControlUtil.PostVoiceEvent(str);
                }
				// Every recognized text is shown as a toast, whatever action it triggered.
				Toast.makeText(KeyboardActivity.this, str, Toast.LENGTH_SHORT).show();
			}
		}
	};

}
