/*
 * Turns each incoming UDP packet into a WimoControlRequest and acts only on control type 1281. It
 * relays the request's state to the app as a "com.dortenia.remotecontrol.action.WimoChange"
 * broadcast, and the broadcast's "videoInfo" bundle carries a command. State 1 sends command 1
 * with the stream URI and the video size, state 2 sends command 2 alone, and any other state or
 * type is dropped. Every broadcast goes through the Context given to the constructor.
 */
package com.dortenia.remotecontrol.protocol.impl;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.dortenia.remotecontrol.protocol.ControlSocket;
import com.dortenia.remotecontrol.protocol.UDPPacket;

public class WimoRequestListener implements ControlSocket.RequestListener{

	private Context mContext;
	
	public WimoRequestListener(Context context)
	{
		mContext = context;
	}
	
	@Override
	public void requestRecieved(UDPPacket packet) {
		WimoControlRequest request = new WimoControlRequest(packet);
		if(request.getControlType()==1281)
		{
			int state = request.getState();
			Log.d("wimoRequestListener","request recieved:"+state);
			switch (state) {
			case 1:
				int Version = request.getVersionCode();
				String remotehost = request.getRequestHost();
				int remotePort = request.getRemotePort();
				int localPort = request.getLocalPort();
				int videoWidth = request.getVideoWidth();
				int videoHeight = request.getVideoHeight();
				final String wimoUri = "udpwimo"+Version+"://"+remotehost+":"+localPort+":"+remotePort+":"+1;
				Bundle data = new Bundle();
				data.putInt("videoCmd", 1);
				data.putString("videoUri", wimoUri.trim());
				data.putInt("videoWidth", videoWidth);
				data.putInt("videoHeight", videoHeight);
				Intent i = new Intent();
				i.setAction("com.dortenia.remotecontrol.action.WimoChange");
				i.putExtra("videoInfo", data);
				mContext.sendBroadcast(i);
				break;
				
			case 2:
				Bundle data2 = new Bundle();
				data2.putInt("videoCmd", 2);
				Intent i2 = new Intent();
				i2.setAction("com.dortenia.remotecontrol.action.WimoChange");
				i2.putExtra("videoInfo", data2);
				mContext.sendBroadcast(i2);
				break;
				
			default:
				break;
			}
		}
	}

}
