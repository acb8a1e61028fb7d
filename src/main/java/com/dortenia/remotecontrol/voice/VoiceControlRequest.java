package com.dortenia.remotecontrol.voice;

import com.dortenia.remotecontrol.protocol.RemoteControlRequest;
import com.dortenia.remotecontrol.protocol.UDPPacket;

import java.nio.charset.StandardCharsets;

/**
 * Payload is the text in UTF-8. The control type says what the text is: 1 start, 2 close, 3 TV
 * (spoken phrases), 4 the address to send the running-app list to, 5 the package to launch.
 */
public class VoiceControlRequest extends RemoteControlRequest {
	private String mVoiceStr;

	public VoiceControlRequest() {
	}

	public VoiceControlRequest(UDPPacket packet) {
		super(packet);
	}

	@Override
	protected byte[] encodeData() {
		return mVoiceStr == null ? new byte[0] : mVoiceStr.getBytes(StandardCharsets.UTF_8);
	}

	@Override
	protected void decodeData(byte[] data) {
		mVoiceStr = new String(data, StandardCharsets.UTF_8);
		super.decodeData(data);
	}

	public String getmVoiceStr() {
		return mVoiceStr;
	}

	public void setmVoiceStr(String voiceStr) {
		this.mVoiceStr = voiceStr;
	}
}
