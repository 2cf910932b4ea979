// Stand-in for the MSA OAID SDK (a vendor device-ID service that no registry serves). This host
// has no vendor ID service, so it answers "not supported" with an empty OAID, at once; a test may
// set what it answers through supported and oaid.
package com.bun.miitmdid.core;

import android.content.Context;

import com.bun.miitmdid.interfaces.IIdentifierListener;

public class MdidSdkHelper {
    public static boolean supported = false;
    public static String oaid = "";

    public static int InitSdk(Context context, boolean logEnabled, IIdentifierListener listener) {
        final String answer = oaid;
        listener.OnSupport(supported, () -> answer);
        return 0;
    }
}
