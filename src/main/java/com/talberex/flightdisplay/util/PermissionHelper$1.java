package com.talberex.flightdisplay.util;

import android.os.Bundle;
import android.os.Parcel;
import android.os.ResultReceiver;

class PermissionHelper$1
        extends ResultReceiver {
    protected PermissionHelper$1() {
        super((Parcel) null);
    }

    @Override
    public final void onReceiveResult(int paramInt, Bundle paramBundle) {
        super.onReceiveResult(paramInt, paramBundle);
        int[] grantResults = paramBundle.getIntArray("grunt_result");
        String[] permissions = paramBundle.getStringArray("permission_array");

        // Execution never gets past this line, so the grant results and permission names read
        // above are never delivered anywhere.
        throw null;
    }
}
