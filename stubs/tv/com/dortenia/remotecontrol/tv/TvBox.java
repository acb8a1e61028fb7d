// Stand-in for the controlled TV box, for the tests and the start only; see README.
package com.dortenia.remotecontrol.tv;

import com.dortenia.remotecontrol.common.impl.DeviceService;
import com.dortenia.remotecontrol.protocol.UDPPacket;
import com.dortenia.remotecontrol.protocol.impl.GameKeyControlRequest;
import com.dortenia.remotecontrol.protocol.impl.JoyStickControlRequest;
import com.dortenia.remotecontrol.protocol.impl.MotionControlRequest;
import com.dortenia.remotecontrol.protocol.impl.ScrollControlRequest;
import com.dortenia.remotecontrol.protocol.impl.SensorControlRequest;
import com.dortenia.remotecontrol.protocol.impl.SoftKeyControlRequest;
import com.dortenia.remotecontrol.util.DataTypesConvert;
import com.dortenia.remotecontrol.util.ResponseControlUtil;
import com.dortenia.remotecontrol.voice.VoiceControlRequest;
import com.voiceservice.RunningAppInfo;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for the controlled TV box. It hears searches on every address (sharing the port with
 * other stand-ins), answers with its name from its own loopback address, takes control and voice
 * requests on that address, decodes them with the app's own classes and prints one line each. On
 * voice type 4 it sends its running-app list to port 28838 of the address the request names.
 *
 * java ... TvBox NAME ADDRESS [APP_NAME=PACKAGE ...]
 */
public class TvBox {
	public static final int APP_LIST_PORT = 28838;
	public static final int VOICE_PORT = 36456;

	private final String mName;
	private final List<RunningAppInfo> mApps;
	private final List<String> mLines = Collections.synchronizedList(new ArrayList<String>());
	private final DatagramSocket mSearchSocket;
	private final DatagramSocket mControlSocket;
	private final DatagramSocket mVoiceSocket;
	private final List<Thread> mThreads = new ArrayList<Thread>();

	public TvBox(String name, String address, List<RunningAppInfo> apps) throws IOException {
		mName = name;
		mApps = apps;
		mSearchSocket = new DatagramSocket(null);
		mSearchSocket.setReuseAddress(true);
		mSearchSocket.bind(new InetSocketAddress(DeviceService.SEARCH_PORT));
		InetAddress own = InetAddress.getByName(address);
		mControlSocket = new DatagramSocket(new InetSocketAddress(own, ResponseControlUtil.CONTROL_PORT));
		mVoiceSocket = new DatagramSocket(new InetSocketAddress(own, VOICE_PORT));
		listen(mSearchSocket);
		listen(mControlSocket);
		listen(mVoiceSocket);
	}

	public static void main(String[] args) throws IOException {
		List<RunningAppInfo> apps = new ArrayList<RunningAppInfo>();
		for (int i = 2; i < args.length; i++) {
			String[] app = args[i].split("=", 2);
			apps.add(new RunningAppInfo(app[0], app[1]));
		}
		new TvBox(args[0], args[1], apps);
		System.out.println("TV " + args[0] + " on " + args[1]);
	}

	/**
	 * Every line printed so far.
	 */
	public List<String> lines() {
		synchronized (mLines) {
			return new ArrayList<String>(mLines);
		}
	}

	/**
	 * Returns once the sockets are released, so the address can be taken again at once.
	 */
	public void close() throws InterruptedException {
		mSearchSocket.close();
		mControlSocket.close();
		mVoiceSocket.close();
		for (Thread thread : mThreads) {
			thread.join();
		}
	}

	private void listen(final DatagramSocket socket) {
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[64 * 1024];
				while (!socket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						socket.receive(packet);
						received(socket, packet);
					} catch (Exception e) {
						if (!socket.isClosed()) {
							print("bad request: " + e);
						}
					}
				}
			}
		}, "TV " + mName);
		thread.setDaemon(true);
		thread.start();
		mThreads.add(thread);
	}

	private void received(DatagramSocket socket, DatagramPacket packet) throws IOException {
		byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
		if (Arrays.equals(data, DeviceService.SEARCH_PROBE)) {
			byte[] name = mName.getBytes(StandardCharsets.UTF_8);
			mControlSocket.send(new DatagramPacket(name, name.length, packet.getSocketAddress()));
			return;
		}
		UDPPacket udp = new UDPPacket(data, packet.getAddress().getHostAddress());
		if (socket == mVoiceSocket) {
			voice(new VoiceControlRequest(udp));
		} else if (socket == mControlSocket) {
			print(control(udp));
		}
	}

	private String control(UDPPacket udp) {
		switch (DataTypesConvert.changeByteToInt(udp.getData(), 0, 3)) {
		case 513: {
			SoftKeyControlRequest r = new SoftKeyControlRequest(udp);
			return "key code=" + r.getKeyCode() + " longPress=" + r.isLongPress() + " caps=" + r.isCapsOn();
		}
		case 514: {
			MotionControlRequest r = new MotionControlRequest(udp);
			StringBuilder s = new StringBuilder("motion action=" + r.getAction() + " touchMode=" + r.isTouchMode()
					+ " zone=" + r.getZoneWidth() + "x" + r.getZoneHeight() + " pointers=");
			for (int i = 0; i < r.getPointerIds().length; i++) {
				s.append(" ").append(r.getPointerIds()[i]).append(":(").append(r.getX()[i]).append(",").append(r.getY()[i]).append(")");
			}
			return s.toString();
		}
		case 515: {
			ScrollControlRequest r = new ScrollControlRequest(udp);
			return "scroll orientation=" + r.getOrientation() + " offset=" + r.getOffset() + " bar=" + r.getBarLength()
					+ " action=" + r.getAction();
		}
		case 770: {
			GameKeyControlRequest r = new GameKeyControlRequest(udp);
			return "gamekey code=" + r.getKeyCode() + " action=" + r.getAction();
		}
		case 771: {
			JoyStickControlRequest r = new JoyStickControlRequest(udp);
			StringBuilder s = new StringBuilder("joystick action=" + r.getAction() + " pointers=");
			for (int i = 0; i < r.getWidgetIds().length; i++) {
				s.append(" widget ").append(r.getWidgetIds()[i]).append(" pointer ").append(r.getPointerIds()[i])
						.append(" (").append(r.getX()[i]).append(",").append(r.getY()[i]).append(") size ").append(r.getSize()[i]);
			}
			return s.toString();
		}
		case 772: {
			SensorControlRequest r = new SensorControlRequest(udp);
			return "sensor type=" + r.getSensorType() + " command=" + r.getCommand() + " values=" + Arrays.toString(r.getValues());
		}
		default:
			return "unknown request type " + DataTypesConvert.changeByteToInt(udp.getData(), 0, 3);
		}
	}

	private void voice(VoiceControlRequest request) throws IOException {
		print("voice type=" + request.getControlType() + " text=" + request.getmVoiceStr());
		if (request.getControlType() == 4) {
			Socket socket = new Socket(request.getmVoiceStr(), APP_LIST_PORT);
			try {
				ObjectOutputStream out = new ObjectOutputStream(socket.getOutputStream());
				out.writeObject(new ArrayList<RunningAppInfo>(mApps));
				out.flush();
			} finally {
				socket.close();
			}
			print("sent " + mApps.size() + " apps to " + request.getmVoiceStr());
		} else if (request.getControlType() == 5) {
			print("launch " + request.getmVoiceStr());
		}
	}

	private void print(String line) {
		String text = "TV " + mName + ": " + line;
		mLines.add(text);
		System.out.println(text);
	}
}
