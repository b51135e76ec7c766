// Stand-in for the Tapjoy SDK's TapjoyConnect, not the real library: connects to nothing.
package com.tapjoy;

import android.content.Context;

public final class TapjoyConnect {

	public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
	}
}
