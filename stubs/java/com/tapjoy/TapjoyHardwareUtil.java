// Stand-in for the Tapjoy SDK's TapjoyHardwareUtil, not the real library: gives the device's serial.
package com.tapjoy;

import android.os.Build;

public class TapjoyHardwareUtil {

	public String getSerial() {
		return Build.SERIAL;
	}
}
