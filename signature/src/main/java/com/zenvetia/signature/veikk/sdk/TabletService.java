/*
 * Finds a USB tablet by vendor id, reads its model, serial and logical size from string
 * descriptors, then claims its third interface and polls the read endpoint on a background thread.
 * Each raw packet is decoded into a TabletData and posted through a Handler, so data listeners run
 * on the looper of the thread that built the service. The lookup methods only succeed once USB
 * permission is held; until then they request it and return failure, and the answer arrives later
 * as a broadcast. stopService sets the exit flag, drops the endpoints and connection, and waits
 * for the reader thread to end. Attach and detach broadcasts go straight to the status listener.
 */
package com.zenvetia.signature.veikk.sdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import androidx.annotation.NonNull;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Objects;

@SuppressLint("UnspecifiedRegisterReceiverFlag")
public class TabletService {
    private static final String TAG = "2024ZENVETIA";

    /**
     * Every lookup below picks devices by this vendor id alone, plus the interface count where a
     * connection is opened.
     */
    private static final short Device_USB_VID = (short) 0x2feb;
    private static final short Device_USB_PID = 0x0001;

    private static final int MSG_TYPE_DATA = 1;
    private static final int MSG_TYPE_STATUS = 2;

    /**
     * String descriptor indexes passed to getIndexString; availableTablet reads the logical size
     * from index 20 and the coordinate width flag from index 22.
     */
    private static final int USB_INDEX_STRING_PRODUCT = 2;
    private static final int USB_INDEX_STRING_SN = 3;
    private static final int USB_INDEX_STRING_CAPACITY = 20;
    private static final int USB_INDEX_STRING_CLASS = 22;

    /**
     * Values of the second byte of each input packet, which selects how parseTabletData decodes
     * it.
     */
    private static final int PROTOCOL_TYPE_PEN = 65;
    private static final int PROTOCOL_TYPE_KEY = 66;

    /**
     * Bits masked into the third byte of the pen mode command; BOTH is STANDARD | CUSTOM, 0x02 |
     * 0x04 = 0x06.
     */
    public static final int PEN_MODE_STANDARD = 0x02;
    public static final int PEN_MODE_CUSTOM = 0x04;
    public static final int PEN_MODE_BOTH = 0x06;

    /**
     * Checked by the worker thread on each loop pass and written from stopService on another
     * thread, hence volatile.
     */
    private volatile boolean mExitReadFlag = false;
    private Thread mWorkThread;
    /**
     * Set by startService from availableTablet before the worker starts; parseTabletData reads its
     * pointBytes for every packet.
     */
    private TabletContext mTabletContext;

    /**
     * The same action string names the permission PendingIntent and the receiver filter, which is
     * how the permission answer reaches mUsbReceiver.
     */
    private static final String ACTION_USB_PERMISSION = "android.permission.USB_PERMISSION";

    private Context mContext;
    private UsbManager mUsbMgr;
    private UsbInterface mInterFace;
    private UsbEndpoint mEpRead;
    private UsbEndpoint mEpWrite;
    private UsbDeviceConnection mUsbDeviceConn;

    private OnDataReceiveListener listener_data_receive;
    private OnStatusChangedListener listener_status_changed;

    public interface OnDataReceiveListener {
        void onDataReceive(TabletData data);
    }

    public interface OnStatusChangedListener {
        void OnStatusChanged(int status);
    }

    /**
     * Bound to the looper of the constructing thread, so that thread must have one; listeners are
     * read at delivery time, so removing one drops messages still queued.
     */
    private final Handler msg_handler = new Handler(Looper.myLooper()) {
        @Override
        public void handleMessage(@NonNull Message msg) {
            switch (msg.what) {
                case MSG_TYPE_DATA:
                    if (listener_data_receive != null) {
                        listener_data_receive.onDataReceive((TabletData) msg.obj);
                    }
                    break;
                case MSG_TYPE_STATUS:
                    if (listener_status_changed != null) {
                        listener_status_changed.OnStatusChanged((int) msg.obj);
                    }
                    break;
            }
        }
    };

    /**
     * The receiver for permission, attach and detach actions is registered only on API 26 and
     * later; on older versions none of these broadcasts reach this service.
     */
    public TabletService(Context aContext) {
        mContext = aContext;
        mUsbMgr = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);

        IntentFilter filter = new IntentFilter(ACTION_USB_PERMISSION);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        Log.i(TAG, "Build.VERSION.SDK_INT =" + Build.VERSION.SDK_INT);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            mContext.registerReceiver(mUsbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Looks only at the first device found with the vendor id and returns true when permission is
     * already held. Otherwise it asks for permission, which the user answers asynchronously, and
     * returns false, so the caller has to call again later.
     */
    public boolean checkPermission() {
        HashMap<String, UsbDevice> devList = mUsbMgr.getDeviceList();
        if (devList.isEmpty()) {
            return false;
        }
        for (UsbDevice device : devList.values()) {
            if (device.getVendorId() != Device_USB_VID) {
                continue;
            }
            if (!mUsbMgr.hasPermission(device)) {
                requestUSBPermission(device);
                return false;
            }
            return true;
        }
        return false;
    }

    /**
     * Opens each matching device with three interfaces, claims interface 2 and reads four string
     * descriptors with 30 ms pauses between requests, then closes it. Returns the first context
     * whose logical width is nonzero; returns null when there is no device, permission is missing,
     * or a descriptor read returns 0.
     */
    @SuppressLint("LongLogTag")
    public TabletContext availableTablet() {
        HashMap<String, UsbDevice> devList = mUsbMgr.getDeviceList();
        if (devList.isEmpty()) {
            return null;
        }
        TabletContext tc = new TabletContext();
        for (UsbDevice device : devList.values()) {
            if (device.getVendorId() != Device_USB_VID) {
                continue;
            }
            // Ids are kept as lowercase hex text without leading zeros, e.g. product id 0x000a
            // becomes "a".
            tc.pid = Integer.toHexString(device.getProductId());
            tc.vid = Integer.toHexString(device.getVendorId());
            if (!mUsbMgr.hasPermission(device)) {
                requestUSBPermission(device);
                return null;
            }
            if (device.getInterfaceCount() == 3) {
                UsbInterface interFace = device.getInterface(2);
                UsbDeviceConnection usbDeviceConn = mUsbMgr.openDevice(device);
                if (usbDeviceConn != null) {
                    if (usbDeviceConn.claimInterface(interFace, true)) {
                        Sleep(30);
                        byte[] cls = new byte[16];
                        if (getIndexString(usbDeviceConn, USB_INDEX_STRING_CLASS, cls, 16) == 0) {
                            return null;
                        }
                        // USB string descriptors begin with a length byte and a type byte, so two
                        // bytes are stripped; a nonzero third payload byte then means each
                        // coordinate is 3 bytes wide.
                        cls = Arrays.copyOfRange(cls, 2, cls.length);
                        int xy_bytes = (cls[2] != 0) ? 3 : 2;

                        Sleep(30);
                        byte[] model = new byte[32];
                        if (getIndexString(usbDeviceConn, USB_INDEX_STRING_PRODUCT, model, 32) == 0) {
                            return null;
                        }
                        model = Arrays.copyOfRange(model, 2, model.length);
                        // String descriptors hold UTF-16LE text; this keeps the low byte of each
                        // character and packs them to the front, e.g. 'A',0,'B',0,'C',0 becomes
                        // 'A','B','C',0,0,0.
                        for (int i = 1; i < model.length / 2; i++) {
                            model[i] = model[i * 2];
                            model[i * 2] = 0;
                        }
                        tc.model = new String(model);

                        Sleep(30);
                        byte[] sn = new byte[32];
                        if (getIndexString(usbDeviceConn, USB_INDEX_STRING_SN, sn, 32) == 0) {
                            return null;
                        }
                        // Same header strip and low-byte packing as for the model.
                        sn = Arrays.copyOfRange(sn, 2, sn.length);
                        for (int i = 1; i < sn.length / 2; i++) {
                            sn[i] = sn[i * 2];
                            sn[i * 2] = 0;
                        }
                        tc.sn = new String(sn);

                        Sleep(30);
                        byte[] capacity = new byte[32];
                        if (getIndexString(usbDeviceConn, USB_INDEX_STRING_CAPACITY, capacity, 32) == 0) {
                            return null;
                        }

                        capacity = Arrays.copyOfRange(capacity, 2, capacity.length);
                        // Sizes are little-endian: with 2-byte coordinates, payload
                        // 0x20,0x03,0xC2,0x01 gives width 0x0320 = 800 and height 0x01C2 = 450;
                        // with 3 bytes, width uses bytes 0 to 2 and height bytes 3 to 5.
                        if (xy_bytes == 2) {
                            tc.logicWidth = ((capacity[1] & 0xFF) << 8) | (capacity[0] & 0xFF);
                            tc.logicHeight = ((capacity[3] & 0xFF) << 8) | (capacity[2] & 0xFF);
                        } else {
                            tc.logicWidth = ((capacity[2] & 0xFF) << 16) | ((capacity[1] & 0xFF) << 8) | (capacity[0] & 0xFF);
                            tc.logicHeight = ((capacity[5] & 0xFF) << 16) | ((capacity[4] & 0xFF) << 8) | (capacity[3] & 0xFF);
                        }
                        // parseTabletData chooses its packet layout from this value.
                        tc.pointBytes = xy_bytes;

                        Sleep(30);
                        usbDeviceConn.releaseInterface(interFace);
                    }
                    usbDeviceConn.close();
                    // A width still at zero, as when the claim failed, sends the search on to the
                    // next device.
                    if (tc.logicWidth != 0) {
                        return tc;
                    }
                }
            }
        }
        return null;
    }

    public final TabletContext getCurrentTabletContext() {
        return mTabletContext;
    }

    public void setDataReceiveListener(OnDataReceiveListener listener) {
        listener_data_receive = listener;
    }

    public void removeDataReceiveListener() {
        listener_data_receive = null;
    }

    public void setStatusChangedListener(OnStatusChangedListener listener) {
        listener_status_changed = listener;
    }

    public void removeStatusChangedListener() {
        listener_status_changed = null;
    }

    /**
     * Calls availableTablet first, which opens and closes the device to read its context, then
     * scans again and opens the first matching device with three interfaces for streaming.
     * Endpoint 0 of interface 2 reads and endpoint 1 writes. Returns true once the worker thread
     * has started, false if no device could be opened and claimed.
     */
    @SuppressLint("LongLogTag")
    public boolean startService() {
        mTabletContext = availableTablet();
        if (mTabletContext == null) {
            return false;
        }

        HashMap<String, UsbDevice> devList = mUsbMgr.getDeviceList();
        if (devList.isEmpty()) {
            return false;
        }

        for (UsbDevice device : devList.values()) {
            if (device.getVendorId() != Device_USB_VID) {
                continue;
            }
            if (!mUsbMgr.hasPermission(device)) {
                requestUSBPermission(device);
                return false;
            }
            if (device.getInterfaceCount() == 3) {
                mInterFace = device.getInterface(2);
                mEpRead = mInterFace.getEndpoint(0);
                mEpWrite = mInterFace.getEndpoint(1);

                mUsbDeviceConn = mUsbMgr.openDevice(device);
                if (mUsbDeviceConn == null || !mUsbDeviceConn.claimInterface(mInterFace, true)) {
                    // If the device cannot be opened or claimed, the next device is tried; a
                    // connection that opened but failed to claim is closed and dropped.
                    if (mUsbDeviceConn != null) {
                        mUsbDeviceConn.close();
                        mUsbDeviceConn = null;
                    }
                    continue;
                }

                // Cleared before the thread starts, so that an earlier stopService does not end
                // the new run and a stopService that comes before the thread runs still ends it.
                mExitReadFlag = false;
                // Each read asks for one full packet of the endpoint's maximum size.
                int max_len = mEpRead.getMaxPacketSize();
                mWorkThread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        // Starting at Leave means an initial run of leave reports is dropped too.
                        int lastPenState = TabletData.PenState_Leave;

                        while (!mExitReadFlag) {
                            // readBytes returns null on a 50 ms timeout or once stopService has
                            // cleared the fields, so the loop keeps polling until it sees the
                            // flag.
                            byte[] data = readBytes(max_len);
                            if (data == null) {
                                continue;
                            }

                            TabletData td = parseTabletData(data);
                            if (td == null) {
                                continue;
                            }
                            Message msg = msg_handler.obtainMessage();
                            msg.what = MSG_TYPE_DATA;
                            msg.obj = td;
                            if (td.dataType == TabletData.DataType_Pen) {
                                // Skip repeated "leave" reports while the pen stays away
                                if (lastPenState != TabletData.PenState_Leave || td.penState != TabletData.PenState_Leave) {
                                    msg_handler.sendMessage(msg);
                                }
                                // Only pen states are tracked, e.g. Move, Leave, Leave, Hover
                                // posts Move, Leave, Hover; key reports in between leave this
                                // value unchanged.
                                lastPenState = td.penState;
                            } else {
                                msg_handler.sendMessage(msg);
                            }
                        }
                    }
                });
                mWorkThread.start();
                return true;
            }
        }
        if (mEpRead == null) {
            System.out.println("VKDebug:mEpRead == null");
        }
        return false;
    }

    /**
     * Sets the exit flag before dropping the endpoints and closing the connection, so the worker
     * stops at its next check. join blocks the caller until the worker exits; if the wait is
     * interrupted it is abandoned without notice.
     */
    @SuppressLint("LongLogTag")
    public void stopService() {
        mExitReadFlag = true;
        mEpRead = null;
        mEpWrite = null;
        if (mUsbDeviceConn != null) {
            if (mInterFace != null) {
                mUsbDeviceConn.releaseInterface(mInterFace);
                mInterFace = null;
            }
            mUsbDeviceConn.close();
            mUsbDeviceConn = null;
        }
        try {
            if (mWorkThread != null) {
                mWorkThread.join();
            }
        } catch (InterruptedException ignored) {
        }
    }

    /**
     * Keeps only the STANDARD and CUSTOM bits of mode in the third byte, e.g. mode 0x07 becomes
     * 0x06. Returns false when nothing was written, including before startService, since
     * writeBytes then returns 0.
     */
    @SuppressLint("LongLogTag")
    public boolean changePenMode(int mode) {
        byte[] cmd = new byte[8];
        cmd[0] = 9;
        cmd[1] = 1;
        cmd[2] |= mode & PEN_MODE_STANDARD;
        cmd[2] |= mode & PEN_MODE_CUSTOM;

        return writeBytes(cmd) > 0;
    }

    /**
     * The command is sent only while the connection and endpoints from startService are in place;
     * stopService clears both, after which this returns false.
     */
    public boolean clearSign() {
        if (mUsbDeviceConn != null && mEpRead != null) {
            byte[] cmd = new byte[8];
            cmd[0] = 9;
            cmd[1] = 15;
            cmd[2] = 1;

            return writeBytes(cmd) > 0;
        }
        return false;
    }

    /**
     * The PendingIntent broadcasts ACTION_USB_PERMISSION back to mUsbReceiver once the user
     * answers; a null device or manager is ignored.
     */
    @SuppressLint("LongLogTag")
    private void requestUSBPermission(UsbDevice device) {
        PendingIntent pi = PendingIntent.getBroadcast(mContext, 0, new Intent(ACTION_USB_PERMISSION), PendingIntent.FLAG_IMMUTABLE);
        Log.i(TAG, "requestUSBPermission mUsbMgr=" + mUsbMgr);
        Log.i(TAG, "requestUSBPermission device=" + device);
        if ((mUsbMgr != null) && (device != null))
            mUsbMgr.requestPermission(device, pi);
    }

    /**
     * Standard GET_DESCRIPTOR request for a string descriptor: value 0x300 | index selects a
     * string, 0x0409 is the language ID for US English, and the timeout is 100 ms. Returns the
     * byte count, a negative value on error, or 0 when the arguments are invalid.
     */
    private int getIndexString(UsbDeviceConnection usbDeviceConn, int index, byte[] buf, int length) {
        if (usbDeviceConn == null || index < 0 || index > 255 || buf == null || length <= 0 || length > 255) {
            return 0;
        }

        int type = UsbConstants.USB_TYPE_STANDARD | UsbConstants.USB_DIR_IN;
        int req = 6;
        int value = 0x300 | (index & 0xFF);
        int idx = 0x0409;
        return usbDeviceConn.controlTransfer(type, req, value, idx, buf, length, 100);
    }


    private byte[] readBytes(int length) {
        // Copies the fields into locals, so stopService clearing them between the null check and
        // the transfer cannot raise a NullPointerException here.
        UsbDeviceConnection usbDeviceConn = mUsbDeviceConn;
        UsbEndpoint epRead = mEpRead;
        if (usbDeviceConn == null || epRead == null) {
            return null;
        }
        byte[] buf = new byte[length];
        // A zero-byte, failed or timed-out transfer yields null rather than a buffer.
        int ret = usbDeviceConn.bulkTransfer(epRead, buf, length, 50);
        return ret > 0 ? buf : null;
    }

    /**
     * Returns the bulkTransfer byte count, a negative value on failure, or 0 when there is no
     * connection or write endpoint.
     */
    private int writeBytes(byte[] buf) {
        if (mUsbDeviceConn != null && mEpWrite != null) {
            return mUsbDeviceConn.bulkTransfer(mEpWrite, buf, buf.length, 50);
        }
        return 0;
    }

    /**
     * Decodes one packet: byte 1 is the report type and byte 2 the pen state, followed by
     * little-endian X, Y and pressure whose widths follow pointBytes. Packets shorter than 10
     * bytes are dropped.
     */
    private TabletData parseTabletData(@NonNull byte[] buf) {
        if (buf.length < 10) {
            return null;
        }
        int type = buf[1];
        TabletData td = new TabletData();

        // Any other type, or a pen report with pointBytes other than 2 or 3, returns a TabletData
        // with dataType 0 and penState Leave, which the read loop still posts.
        switch (type) {
            case PROTOCOL_TYPE_PEN:
                if (mTabletContext.pointBytes == 2) {
                    td.dataType = TabletData.DataType_Pen;
                    td.penState = buf[2] & 0xff;
                    // Example: bytes 3 and 4 of 0x34,0x12 give logicX 0x1234 = 4660; masking after
                    // the shift drops the sign extension of Java's signed byte.
                    td.logicX = ((buf[4] << 8) & 0xFF00) | (buf[3] & 0xFF);
                    td.logicY = ((buf[6] << 8) & 0xFF00) | (buf[5] & 0xFF);
                    int pressure = ((buf[8] << 8) & 0xFF00) | (buf[7] & 0xFF);
                    // Scales raw pressure so 8191 maps to 1.0, e.g. 4096 gives about 0.5.
                    td.pressure = pressure / 8191.0;
                } else if (mTabletContext.pointBytes == 3) {
                    td.dataType = TabletData.DataType_Pen;
                    td.penState = buf[2] & 0xff;
                    td.logicX = ((buf[5] << 16) & 0xFF0000) | ((buf[4] << 8) & 0xFF00) | (buf[3] & 0xFF);
                    // With 3-byte coordinates the pressure moves to bytes 9 and 10.
                    td.logicY = ((buf[8] << 16) & 0xFF0000) | ((buf[7] << 8) & 0xFF00) | (buf[6] & 0xFF);
                    int pressure = ((buf[10] << 8) & 0xFF00) | (buf[9] & 0xFF);
                    td.pressure = pressure / 8191.0;
                }
                break;
            case PROTOCOL_TYPE_KEY:
                td.penState = 0x00;
                td.dataType = TabletData.DataType_Key;
                // Byte 3 nonzero means pressed; keyId is one plus the lowest set bit of byte 4,
                // e.g. 0x06 gives keyId 2, and with no bits set keyId stays 0.
                td.keyState = (buf[3] != 0) ? TabletData.KeyState_Down : TabletData.KeyState_Up;
                int bits = buf[4];
                for (int i = 0; i < 8; i++) {
                    if ((bits & (1 << i)) != 0) {
                        td.keyId = i + 1;
                        break;
                    }
                }
                break;
        }
        return td;

    }

    /**
     * Interruption is printed and swallowed, so the pause may end early and the thread's interrupt
     * status stays cleared.
     */
    private void Sleep(int milliseconds) {
        try {
            Thread.sleep(milliseconds);
        } catch (InterruptedException e) {
            System.out.println("Thread.sleep exception");
        }
    }

    /**
     * Runs on the main thread of the registering context. An attach requests permission for the
     * new device and reports status 1, a detach reports status 0, both calling the status listener
     * directly rather than through msg_handler.
     */
    @SuppressLint("LongLogTag")
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        @SuppressLint("UnspecifiedImmutableFlag")
        @Override
        public void onReceive(Context context, @NonNull Intent intent) {
            String action = intent.getAction();
            Log.i(TAG, "onReceive action=" + action);
            switch (Objects.requireNonNull(action)) {
                case ACTION_USB_PERMISSION:
                    synchronized (this) {
                        UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                        if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true) && device != null) {
                            // A granted permission needs no further handling here.
                        }
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_ATTACHED:
                    UsbDevice device_attached = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                    requestUSBPermission(device_attached);

                    if (listener_status_changed != null) {
                        listener_status_changed.OnStatusChanged(1);
                    }
                    break;
                case UsbManager.ACTION_USB_DEVICE_DETACHED:
                    System.out.println("VKDebug:device detached!");
                    Log.i(TAG, "VKDebug:device detached!");

                    if (listener_status_changed != null) {
                        listener_status_changed.OnStatusChanged(0);
                    }
                    break;
            }
        }
    };
}
