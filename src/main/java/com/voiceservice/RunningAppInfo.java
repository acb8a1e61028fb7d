package com.voiceservice;

import java.io.Serializable;

/**
 * An app running on the controlled device. The device sends a List of these, Java-serialized,
 * so the class name and serialVersionUID are shared with it.
 */
public class RunningAppInfo implements Serializable {
	private static final long serialVersionUID = 1L;

	private String appName;
	private String pkgName;

	public RunningAppInfo(String appName, String pkgName) {
		this.appName = appName;
		this.pkgName = pkgName;
	}

	public String getAppName() {
		return appName;
	}

	public String getPkgName() {
		return pkgName;
	}
}
