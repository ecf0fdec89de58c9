package com.zenvetia.signature.stubs;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for a USB device on the Android host that Robolectric plays, as a person uses it: it is
 * plugged in and unplugged, its reports are queued for the host's bulk reads, and the system's
 * permission dialog can be answered for it. ShadowPadConnection passes the host's transfers on to
 * it; HwPad and PenTablet are the two pads.
 */
public abstract class PlayedDevice {
    private static final Map<String, PlayedDevice> PLUGGED = new HashMap<>();
    private static int sNextAddress = 1;

    private final UsbDevice mDevice;
    private final ArrayDeque<byte[]> mReports = new ArrayDeque<>();
    private final Set<ShadowPadConnection> mHolders = new HashSet<>();
    private int mWaitingReads;
    private boolean mUnplugged;

    protected PlayedDevice(int vendorId, int productId, final String serial, UsbInterface... interfaces) {
        UsbConfiguration configuration = new UsbConfiguration(1, "", 0x80, 50);
        configuration.setInterfaces(interfaces);
        String name = String.format("/dev/bus/usb/001/%03d", sNextAddress++);
        mDevice = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, serial, false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        // Gives the serial to any package without checking permission, unlike the
                        // system's reader on Android, which refuses an app that has no permission
                        // to the device.
                        return serial;
                    }
                });
    }

    protected static UsbInterface usbInterface(int id, int cls, int subclass, int protocol, UsbEndpoint... endpoints) {
        UsbInterface usbInterface = new UsbInterface(id, 0, null, cls, subclass, protocol);
        usbInterface.setEndpoints(endpoints);
        return usbInterface;
    }

    static PlayedDevice of(UsbDevice device) {
        synchronized (PLUGGED) {
            return device == null ? null : PLUGGED.get(device.getDeviceName());
        }
    }

    static void forgetAll() {
        synchronized (PLUGGED) {
            PLUGGED.clear();
        }
    }

    /** Plugs the device in, with or without the app's permission to open it. */
    public void plugIn(boolean hasPermission) {
        synchronized (PLUGGED) {
            PLUGGED.put(mDevice.getDeviceName(), this);
        }
        usbManager().addOrUpdateUsbDevice(mDevice, hasPermission);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_ATTACHED));
    }

    /** Pulls the cable: transfers fail from now on and the system sends the detach broadcast. */
    public void unplug() {
        synchronized (this) {
            mUnplugged = true;
            notifyAll();
        }
        usbManager().removeUsbDevice(mDevice);
        broadcast(new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED));
    }

    /** True while the app's request for permission waits in the system's dialog. */
    public boolean isPermissionRequested() {
        return ShadowPadUsbManager.permissionRequest(mDevice, false) != null;
    }

    /** Taps "allow" in the system's dialog: grants the permission and sends the app's PendingIntent. */
    public void allowPermission() throws PendingIntent.CanceledException {
        PendingIntent request = ShadowPadUsbManager.permissionRequest(mDevice, true);
        usbManager().addOrUpdateUsbDevice(mDevice, true);
        if (request != null) {
            request.send(RuntimeEnvironment.getApplication(), 0, new Intent()
                    .putExtra(UsbManager.EXTRA_DEVICE, mDevice)
                    .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        }
        ShadowLooper.idleMainLooper();
    }

    /**
     * Waits, up to five seconds, until the host has taken every queued report and reads again,
     * then runs what the host posted to the main looper.
     */
    public void waitForHost() {
        long end = System.currentTimeMillis() + 5000;
        synchronized (this) {
            while ((!mReports.isEmpty() || mWaitingReads == 0) && System.currentTimeMillis() < end) {
                try {
                    wait(20);
                } catch (InterruptedException e) {
                    break;
                }
            }
        }
        ShadowLooper.idleMainLooper();
    }

    /** True while the host holds an interface of the device on an open connection. */
    public synchronized boolean isHeld() {
        return !mHolders.isEmpty();
    }

    synchronized void hold(ShadowPadConnection connection, boolean held) {
        if (held) {
            mHolders.add(connection);
        } else {
            mHolders.remove(connection);
        }
        // Wakes the waiting reads, so that one on a connection just closed fails at once.
        notifyAll();
    }

    protected synchronized void send(byte[] report) {
        mReports.add(report);
        notifyAll();
    }

    synchronized boolean isUnplugged() {
        return mUnplugged;
    }

    /**
     * A bulk read: the next queued report, waiting up to the timeout; -1 on timeout or close. A
     * read on a closed connection takes no report: they stay for the open one.
     */
    synchronized int read(ShadowPadConnection connection, byte[] buffer, int length, int timeout) {
        long end = System.currentTimeMillis() + timeout;
        mWaitingReads++;
        try {
            while (mReports.isEmpty() || connection.isClosed()) {
                long left = end - System.currentTimeMillis();
                if (mUnplugged || connection.isClosed() || left <= 0) {
                    return -1;
                }
                notifyAll();
                wait(left);
            }
        } catch (InterruptedException e) {
            return -1;
        } finally {
            mWaitingReads--;
        }
        byte[] report = mReports.poll();
        int count = Math.min(length, report.length);
        System.arraycopy(report, 0, buffer, 0, count);
        return count;
    }

    /** A bulk write to the device's OUT endpoint; the byte count, or -1 when it takes none. */
    int write(byte[] buffer, int length) {
        return -1;
    }

    /** A control transfer, with the request type, request, value and index unsigned. */
    abstract int control(int requestType, int request, int value, int index, byte[] buffer, int length);

    /** Copies a reply into the host's buffer and returns the byte count. */
    static int reply(byte[] data, byte[] buffer, int length) {
        int count = Math.min(data.length, length);
        System.arraycopy(data, 0, buffer, 0, count);
        return count;
    }

    private static ShadowPadUsbManager usbManager() {
        return Shadow.extract(RuntimeEnvironment.getApplication().getSystemService(UsbManager.class));
    }

    private void broadcast(Intent intent) {
        RuntimeEnvironment.getApplication().sendBroadcast(intent.putExtra(UsbManager.EXTRA_DEVICE, mDevice));
        ShadowLooper.idleMainLooper();
    }
}
