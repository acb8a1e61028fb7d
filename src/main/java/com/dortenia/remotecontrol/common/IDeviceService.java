/*
 * Declares operations to track a connected device, list known devices, search for devices and
 * clear a cache.
 */
package com.dortenia.remotecontrol.common;

import java.util.List;

public interface IDeviceService {	
	boolean IsConnectedDeviceExist();
	
	void setConnectedDevice(DeviceInfo connectedDevice);
	
	List<DeviceInfo> getCurrentList();

	void searchDevice();

	void clearCache();
}
