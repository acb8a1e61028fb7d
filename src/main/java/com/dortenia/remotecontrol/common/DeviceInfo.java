package com.dortenia.remotecontrol.common;

/**
 * A controllable device found on the network. Two DeviceInfo are the same device when their
 * addresses are equal, whatever their names.
 */
public class DeviceInfo {
	private String mDeviceAddress;
	private String mDeviceName;
	// 0 means no icon
	private int mDeviceIconId;

	public DeviceInfo() {
	}

	public String getDeviceAddress() {
		return mDeviceAddress;
	}

	public void setDeviceAddress(String deviceAddress) {
		mDeviceAddress = deviceAddress;
	}

	public String getDeviceName() {
		return mDeviceName;
	}

	public void setDeviceName(String deviceName) {
		mDeviceName = deviceName;
	}

	public int getDeviceIconId() {
		return mDeviceIconId;
	}

	public void setDeviceIconId(int deviceIconId) {
		mDeviceIconId = deviceIconId;
	}

	@Override
	public boolean equals(Object o) {
		if (!(o instanceof DeviceInfo)) {
			return false;
		}
		String address = ((DeviceInfo) o).mDeviceAddress;
		return mDeviceAddress == null ? address == null : mDeviceAddress.equals(address);
	}

	@Override
	public int hashCode() {
		return mDeviceAddress == null ? 0 : mDeviceAddress.hashCode();
	}
}
