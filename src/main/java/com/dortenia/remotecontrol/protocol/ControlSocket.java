package com.dortenia.remotecontrol.protocol;

import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;

/**
 * A UDP socket with its own receiving thread; every datagram that arrives is handed to the
 * RequestListener as a UDPPacket. It also sends datagrams, so answers come back to it.
 */
public class ControlSocket {
	private static final String TAG = "ControlSocket";

	private DatagramSocket mSocket;
	private RequestListener mListener;
	private Thread mReceiveThread;

	/**
	 * Binds to the given port on every address (0 picks a free port) and starts receiving.
	 */
	public ControlSocket(int port, RequestListener listener) throws IOException {
		mSocket = new DatagramSocket(port);
		mSocket.setBroadcast(true);
		mListener = listener;
		mReceiveThread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buffer = new byte[64 * 1024];
				while (!mSocket.isClosed()) {
					DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
					try {
						mSocket.receive(packet);
					} catch (IOException e) {
						break;
					}
					byte[] data = Arrays.copyOf(packet.getData(), packet.getLength());
					mListener.requestRecieved(new UDPPacket(data, packet.getAddress().getHostAddress()));
				}
			}
		}, TAG);
		mReceiveThread.setDaemon(true);
		mReceiveThread.start();
	}

	public void send(byte[] data, String host, int port) {
		try {
			mSocket.send(new DatagramPacket(data, data.length, InetAddress.getByName(host), port));
		} catch (IOException e) {
			Log.d(TAG, "send to " + host + ":" + port + " failed: " + e);
		}
	}

	public void close() {
		mSocket.close();
	}

	public interface RequestListener {
		void requestRecieved(UDPPacket packet);
	}
}
