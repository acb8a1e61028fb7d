/*
 * Keeps the list of devices that answered the probe and reports additions, renames and removals to
 * its ServiceListener, and can check whether one chosen device still answers. Three threads meet
 * here: the socket's receive thread calls requestRecieved, the timer thread removes silent devices
 * and searches, and a caller may block in IsConnectedDeviceExist. mDevices is both the lock
 * guarding mDevices and mAnswered and the monitor for wait and notifyAll. start must succeed
 * before searchDevice, stop or the existence check, since they use the socket it opens. Listener
 * calls are made outside the lock.
 */
package com.dortenia.remotecontrol.common.impl;

import android.content.Context;
import android.util.Log;

import com.dortenia.remotecontrol.common.DeviceInfo;
import com.dortenia.remotecontrol.common.IDeviceService;
import com.dortenia.remotecontrol.protocol.ControlSocket;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.util.ResponseControlUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Finds devices over UDP. A search sends SEARCH_PROBE to the search address at SEARCH_PORT;
 * every device answers with its name in UTF-8 from its own address. While started it searches
 * every SEARCH_INTERVAL ms, and a device that did not answer since the last round is removed.
 */
public class DeviceService implements IDeviceService, ControlSocket.RequestListener {
	private static final String TAG = "DeviceService";

	public static final int SEARCH_PORT = 36454;
	public static final byte[] SEARCH_PROBE = "remotecontrol-search".getBytes(StandardCharsets.UTF_8);
	/**
	 * The "remotecontrol" preference that holds the address searches are sent to.
	 */
	public static final String SEARCH_ADDRESS = "search-address";
	private static final String DEFAULT_SEARCH_ADDRESS = "255.255.255.255";
	private static final long SEARCH_INTERVAL = 3000;
	private static final long EXIST_TIMEOUT = 1500;

	private Context mContext;
	private ServiceListener mListener;
	private ControlSocket mSocket;
	private Timer mTimer;
	private final List<DeviceInfo> mDevices = new ArrayList<DeviceInfo>();
	// hosts that answered since the last periodic search
	private final Set<String> mAnswered = new HashSet<String>();
	private DeviceInfo mConnectedDevice;

	public DeviceService(Context context, ServiceListener listener) {
		mContext = context;
		mListener = listener;
	}

	public boolean start() {
		try {
			// Port 0 lets the system choose a free local port, and answers return to it because
			// probes leave from this same socket.
			mSocket = new ControlSocket(0, this);
		} catch (IOException e) {
			Log.d(TAG, "cannot open the search socket: " + e);
			return false;
		}
		// Rounds begin one interval after start. A device last heard at t=1s survives the 3s
		// round, which clears the answered set, and is removed at the 6s round unless it answered
		// again in between. So a device disappears one to two intervals (3 to 6 s) after its last
		// answer.
		mTimer = new Timer(TAG, true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				// Removal runs before the new probe, so the answers to this probe count toward the
				// next round.
				removeSilentDevices();
				searchDevice();
			}
		}, SEARCH_INTERVAL, SEARCH_INTERVAL);
		return true;
	}

	public void stop() {
		mTimer.cancel();
		mSocket.close();
	}

	private void removeSilentDevices() {
		List<DeviceInfo> removed = new ArrayList<DeviceInfo>();
		synchronized (mDevices) {
			for (DeviceInfo device : mDevices) {
				if (!mAnswered.contains(device.getDeviceAddress())) {
					removed.add(device);
				}
			}
			mDevices.removeAll(removed);
			mAnswered.clear();
		}
		for (DeviceInfo device : removed) {
			mListener.onDeviceRemove(device);
		}
	}

	@Override
	public void searchDevice() {
		// The address is read on every search, so a changed preference takes effect at the next
		// round without a restart.
		String address = mContext.getSharedPreferences("remotecontrol", Context.MODE_PRIVATE)
				.getString(SEARCH_ADDRESS, DEFAULT_SEARCH_ADDRESS);
		mSocket.send(SEARCH_PROBE, address, SEARCH_PORT);
	}

	@Override
	public void clearCache() {
		// Only the list is emptied: mAnswered stays and no removal events are sent. Devices return
		// as additions when they answer again.
		synchronized (mDevices) {
			mDevices.clear();
		}
	}

	@Override
	public List<DeviceInfo> getCurrentList() {
		synchronized (mDevices) {
			// Returns a copy, so callers can iterate it while the receive thread changes the list.
			return new ArrayList<DeviceInfo>(mDevices);
		}
	}

	@Override
	public void setConnectedDevice(DeviceInfo connectedDevice) {
		mConnectedDevice = connectedDevice;
	}

	/**
	 * Asks the connected device itself, on its control port, and waits EXIST_TIMEOUT ms at most.
	 */
	@Override
	public boolean IsConnectedDeviceExist() {
		// With no device or no address there is nothing to probe, so the answer is false without
		// waiting.
		if (mConnectedDevice == null || mConnectedDevice.getDeviceAddress() == null) {
			return false;
		}
		String host = mConnectedDevice.getDeviceAddress();
		// The deadline is fixed before waiting. Wakeups from other hosts' answers, since notifyAll
		// runs on every packet, only shorten the remaining wait.
		long end = System.currentTimeMillis() + EXIST_TIMEOUT;
		synchronized (mDevices) {
			// Only an answer that arrives after this point counts. A host that does not answer is
			// also treated as silent by the next timer round.
			mAnswered.remove(host);
			mSocket.send(SEARCH_PROBE, host, ResponseControlUtil.CONTROL_PORT);
			long left;
			while (!mAnswered.contains(host) && (left = end - System.currentTimeMillis()) > 0) {
				try {
					// wait releases the lock so the receive thread can record the answer. An
					// interrupt counts as no answer.
					mDevices.wait(left);
				} catch (InterruptedException e) {
					return false;
				}
			}
			return mAnswered.contains(host);
		}
	}

	@Override
	public void requestRecieved(UDPPacket packet) {
		if (Arrays.equals(packet.getData(), SEARCH_PROBE)) {
			return;
		}
		DeviceInfo device = new DeviceInfo();
		device.setDeviceAddress(packet.getHost());
		device.setDeviceName(new String(packet.getData(), StandardCharsets.UTF_8));
		boolean added = false;
		boolean updated = false;
		synchronized (mDevices) {
			mAnswered.add(device.getDeviceAddress());
			// indexOf matches by address, so a known host with a new name replaces its entry as an
			// update. The same name changes nothing and fires no event.
			int index = mDevices.indexOf(device);
			if (index < 0) {
				mDevices.add(device);
				added = true;
			} else if (!device.getDeviceName().equals(mDevices.get(index).getDeviceName())) {
				mDevices.set(index, device);
				updated = true;
			}
			mDevices.notifyAll();
		}
		if (added) {
			mListener.onDeviceAdd(device);
		} else if (updated) {
			mListener.onDeviceUpdate(device);
		}
	}

	public interface ServiceListener {
		void onDeviceAdd(DeviceInfo device);

		void onDeviceUpdate(DeviceInfo device);

		void onDeviceRemove(DeviceInfo device);
	}
}
