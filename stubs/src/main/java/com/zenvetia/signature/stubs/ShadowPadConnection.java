/*
 * Hands every claim, release and transfer to the PlayedDevice with the connection's device name,
 * so no kernel driver is involved.
 */
package com.zenvetia.signature.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowUsbDeviceConnection;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashSet;
import java.util.Set;

/**
 * Stand-in for the USB connection to a pad: a Robolectric shadow of UsbDeviceConnection that
 * passes the host's transfers on to the PlayedDevice the connection was opened on. Claiming and
 * releasing interfaces and closing work as on a device; transfers fail once it is closed.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowPadConnection extends ShadowUsbDeviceConnection {
    @RealObject
    private UsbDeviceConnection mConnection;
    private final Set<Integer> mClaimed = new HashSet<>();
    private volatile boolean mClosed;

    private PlayedDevice played() {
        UsbDevice usbDevice = ReflectionHelpers.getField(mConnection, "mDevice");
        return PlayedDevice.of(usbDevice);
    }

    /** The device, while this connection is open and the device plugged in. */
    private PlayedDevice device() {
        PlayedDevice device = played();
        return (mClosed || device == null || device.isUnplugged()) ? null : device;
    }

    boolean isClosed() {
        return mClosed;
    }

    /**
     * The force flag is ignored here, unlike Android, where true detaches a kernel driver that
     * holds the interface.
     */
    @Implementation
    protected synchronized boolean claimInterface(UsbInterface intf, boolean force) {
        PlayedDevice device = device();
        if (device == null) {
            return false;
        }
        mClaimed.add(intf.getId());
        device.hold(this, true);
        return true;
    }

    @Implementation
    protected synchronized boolean releaseInterface(UsbInterface intf) {
        PlayedDevice device = device();
        if (device == null || !mClaimed.remove(intf.getId())) {
            return false;
        }
        device.hold(this, !mClaimed.isEmpty());
        return true;
    }

    @Implementation
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
            int length, int timeout) {
        PlayedDevice device = device();
        return device == null ? -1
                : device.control(requestType & 0xFF, request & 0xFF, value & 0xFFFF, index & 0xFFFF, buffer, length);
    }

    /**
     * An IN read with nothing queued and a timeout of 0 fails at once here, while Android takes 0
     * as no timeout.
     */
    @Implementation
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        PlayedDevice device = device();
        if (device == null) {
            return -1;
        }
        if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
            return device.read(this, buffer, length, timeout);
        }
        return device.write(buffer, length);
    }

    @Implementation
    protected synchronized void close() {
        PlayedDevice device = played();
        mClosed = true;
        mClaimed.clear();
        if (device != null) {
            device.hold(this, false);
        }
    }
}
