/*
 * Keeps each permission request's PendingIntent by device name, with no dialog and no result sent
 * until PlayedDevice.allowPermission.
 */
package com.zenvetia.signature.stubs;

import android.app.PendingIntent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the system's USB permission dialog: a Robolectric shadow of UsbManager that keeps
 * the PendingIntent of each requestPermission until PlayedDevice.allowPermission answers it.
 */
@Implements(UsbManager.class)
public class ShadowPadUsbManager extends ShadowUsbManager {
    private static final Map<String, PendingIntent> REQUESTS = new HashMap<>();

    @Implementation
    protected void requestPermission(UsbDevice device, PendingIntent pi) {
        synchronized (REQUESTS) {
            REQUESTS.put(device.getDeviceName(), pi);
        }
    }

    static PendingIntent permissionRequest(UsbDevice device, boolean take) {
        synchronized (REQUESTS) {
            return take ? REQUESTS.remove(device.getDeviceName()) : REQUESTS.get(device.getDeviceName());
        }
    }

    @Resetter
    public static void reset() {
        ShadowUsbManager.reset();
        synchronized (REQUESTS) {
            REQUESTS.clear();
        }
        PlayedDevice.forgetAll();
    }
}
