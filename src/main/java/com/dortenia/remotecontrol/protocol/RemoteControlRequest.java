package com.dortenia.remotecontrol.protocol;

import android.util.Log;

import com.dortenia.remotecontrol.util.DataTypesConvert;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Base of every request sent to the controlled device. A datagram is an 8-byte header, the
 * control type in bytes 0-3 and the payload length in bytes 4-7, followed by the payload that
 * the subclass encodes.
 */
public abstract class RemoteControlRequest {
	private static final String TAG = "RemoteControlRequest";
	public static final int HEADER_LENGTH = 8;

	/**
	 * Sends leave the caller's thread (click and touch handlers run on the UI thread) and keep
	 * their order on this one.
	 */
	private static final ExecutorService SENDER = Executors.newSingleThreadExecutor();

	private int mControlType;
	private String mRequestHost;
	private DatagramSocket mSocket;

	public RemoteControlRequest() {
	}

	public RemoteControlRequest(UDPPacket packet) {
		byte[] bytes = packet.getData();
		mRequestHost = packet.getHost();
		mControlType = DataTypesConvert.changeByteToInt(bytes, 0, 3);
		int length = DataTypesConvert.changeByteToInt(bytes, 4, 7);
		decodeData(Arrays.copyOfRange(bytes, HEADER_LENGTH, HEADER_LENGTH + length));
	}

	protected abstract byte[] encodeData();

	/**
	 * The header is read by the constructor; subclasses read their fields and call this last.
	 */
	protected void decodeData(byte[] data) {
	}

	/**
	 * Copies src into dst[from..to], both ends inclusive.
	 */
	protected void fillData(byte[] dst, byte[] src, int from, int to) {
		System.arraycopy(src, 0, dst, from, to - from + 1);
	}

	public byte[] encode() {
		byte[] data = encodeData();
		byte[] bytes = new byte[HEADER_LENGTH + data.length];
		fillData(bytes, DataTypesConvert.int2byte(mControlType), 0, 3);
		fillData(bytes, DataTypesConvert.int2byte(data.length), 4, 7);
		fillData(bytes, data, HEADER_LENGTH, bytes.length - 1);
		return bytes;
	}

	/**
	 * Encodes now and sends the datagram to the request host on the sender thread.
	 */
	public boolean post(final int port) {
		if (mRequestHost == null) {
			return false;
		}
		final byte[] bytes = encode();
		final String host = mRequestHost;
		SENDER.execute(new Runnable() {
			@Override
			public void run() {
				try {
					if (mSocket == null) {
						mSocket = new DatagramSocket();
					}
					mSocket.send(new DatagramPacket(bytes, bytes.length, InetAddress.getByName(host), port));
				} catch (IOException e) {
					Log.d(TAG, "post to " + host + ":" + port + " failed: " + e);
				}
			}
		});
		return true;
	}

	public void close() {
		SENDER.execute(new Runnable() {
			@Override
			public void run() {
				if (mSocket != null) {
					mSocket.close();
					mSocket = null;
				}
			}
		});
	}

	public int getControlType() {
		return mControlType;
	}

	public void setControlType(int controlType) {
		mControlType = controlType;
	}

	public String getRequestHost() {
		return mRequestHost;
	}

	public void setRequestHost(String requestHost) {
		mRequestHost = requestHost;
	}
}
