/*
 * Sorts DeviceInfo objects by device name with a Chinese-locale Collator, turning the collator's
 * result into exactly -1, 0 or 1.
 */
package com.dortenia.remotecontrol.utils;

import com.dortenia.remotecontrol.common.DeviceInfo;

import java.text.Collator;
import java.util.Comparator;
import java.util.Locale;

//设备列表进行comparator
//根据名字
public class DeviceInfoComparator implements Comparator<DeviceInfo> {

	@Override
	public int compare(DeviceInfo device1, DeviceInfo device2) {
		Collator myCollator = Collator.getInstance(Locale.CHINA);
	
		// Collator order, not raw character codes, decides; names the collator treats as equal
		// give 0.
		if(myCollator.compare(device1.getDeviceName(), device2.getDeviceName()) < 0){
			return -1;
		}else if(myCollator.compare(device1.getDeviceName(), device2.getDeviceName()) == 0){
			return 0;
		}else{
			return 1;
		}
	}

}
