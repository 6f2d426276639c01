package io.visualised.app;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;

public abstract /* synthetic */ class Places$$ExternalSyntheticApiModelOutline0 {
    /**
     * Typed device extra lookup, for use only on API 33 and newer where it exists.
     */
    public static /* synthetic */ Object getDeviceExtra(Intent intent) {
        return intent.getParcelableExtra("android.bluetooth.device.extra.DEVICE", BluetoothDevice.class);
    }
}
