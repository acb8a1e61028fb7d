package com.dortenia.remotecontrol.protocol;

/**
 * One received datagram: its bytes and the address of the host that sent it.
 */
public class UDPPacket {
	private byte[] mData;
	private String mHost;

	public UDPPacket(byte[] data, String host) {
		mData = data;
		mHost = host;
	}

	public byte[] getData() {
		return mData;
	}

	public String getHost() {
		return mHost;
	}
}
