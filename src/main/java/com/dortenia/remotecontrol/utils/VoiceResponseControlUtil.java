/*
 * Keeps the connected device and one shared VoiceControlRequest, created on first use with that
 * device's address. Voice text and control type go to that request until ColseControlRequest
 * closes and drops it; with no device set, nothing is created or sent.
 */
package com.dortenia.remotecontrol.utils;

import com.dortenia.remotecontrol.common.DeviceInfo;
import com.dortenia.remotecontrol.voice.VoiceControlRequest;

//处理语音事件
public class VoiceResponseControlUtil {
	private static VoiceControlRequest mVoiiceControlRequest;
	private static DeviceInfo mConnectedDevice;
	
	public static void setConnectDevice(DeviceInfo deivce){
		mConnectedDevice = deivce;
	}
	
	public static DeviceInfo getConnectDevice(){
		return mConnectedDevice;
	}
	
	
	/**
	 * Returns false without sending when no device is set. The host is fixed when the request is
	 * created, so it only changes after the request is closed.
	 */
	public static boolean PostVoiceEvent(String content){
		if(mConnectedDevice != null){
			if(mVoiiceControlRequest == null){
				mVoiiceControlRequest = new VoiceControlRequest();
				mVoiiceControlRequest.setRequestHost(mConnectedDevice.getDeviceAddress());
			}
			mVoiiceControlRequest.setmVoiceStr(content);
			mVoiiceControlRequest.post(36456);
			return true;
		}else{
			return false;
		}
	}
	
	public static void setControlType(int type){
		if(mConnectedDevice != null){
			if(mVoiiceControlRequest == null){
				mVoiiceControlRequest = new VoiceControlRequest();
				mVoiiceControlRequest.setRequestHost(mConnectedDevice.getDeviceAddress());
			}
			mVoiiceControlRequest.setControlType(type);
		}
	}
	
	
	public static void ColseControlRequest(){
		if(mVoiiceControlRequest != null){
			mVoiiceControlRequest.close();
			mVoiiceControlRequest = null;
		}
	}

}
