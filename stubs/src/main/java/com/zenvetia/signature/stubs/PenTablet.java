package com.zenvetia.signature.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the USB pen tablet (VID 0x2feb, PID 0x0001, three interfaces; the third has the
 * pen's IN endpoint 0 and the command OUT endpoint 1). It answers the string descriptor requests
 * that describe it (2 model, 3 serial, 20 logical size, 22 class bytes), sends pen reports (type
 * 65) and key reports (type 66), and keeps the commands the host writes to it.
 */
public class PenTablet extends PlayedDevice {
    private static final int REPORT_SIZE = 12;
    private static final int REPORT_ID = 9;
    private static final int TYPE_PEN = 65;
    private static final int TYPE_KEY = 66;
    private static final int STATE_TOUCH = 0xa1;
    private static final int STATE_LEAVE = 0xc0;

    private final String mModel;
    private final String mSerial;
    private final int mWidth;
    private final int mHeight;
    private final int mCoordinateBytes;
    private final List<byte[]> mCommands = new CopyOnWriteArrayList<>();

    /** A tablet with a logical width and height sent in 2 or 3 bytes a coordinate. */
    public PenTablet(String model, String serial, int width, int height, int coordinateBytes) {
        super(0x2feb, 0x0001, serial,
                usbInterface(0, UsbConstants.USB_CLASS_HID, 1, 2,
                        new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 8, 1)),
                usbInterface(1, UsbConstants.USB_CLASS_HID, 0, 0,
                        new UsbEndpoint(0x82, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)),
                usbInterface(2, UsbConstants.USB_CLASS_HID, 0, 0,
                        new UsbEndpoint(0x83, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 1),
                        new UsbEndpoint(0x04, UsbConstants.USB_ENDPOINT_XFER_INT, REPORT_SIZE, 1)));
        mModel = model;
        mSerial = serial;
        mWidth = width;
        mHeight = height;
        mCoordinateBytes = coordinateBytes;
    }

    /** The pen touching at logical (x, y) with a pressure from 0 to 8191. */
    public void touch(int x, int y, int pressure) {
        pen(STATE_TOUCH, x, y, pressure);
    }

    /** The pen leaving the tablet at logical (x, y). */
    public void leave(int x, int y) {
        pen(STATE_LEAVE, x, y, 0);
    }

    /** A key report: the key bits, pressed or released. */
    public void key(int bits, boolean down) {
        byte[] report = new byte[REPORT_SIZE];
        report[0] = REPORT_ID;
        report[1] = TYPE_KEY;
        report[3] = (byte) (down ? 1 : 0);
        report[4] = (byte) bits;
        send(report);
    }

    /** The commands the host wrote to the tablet, oldest first. */
    public List<byte[]> getCommands() {
        return mCommands;
    }

    private void pen(int state, int x, int y, int pressure) {
        byte[] report = new byte[REPORT_SIZE];
        report[0] = REPORT_ID;
        report[1] = TYPE_PEN;
        report[2] = (byte) state;
        int at = put(report, 3, x, mCoordinateBytes);
        at = put(report, at, y, mCoordinateBytes);
        put(report, at, pressure, 2);
        send(report);
    }

    /** Writes a value little-endian in count bytes and returns the index after it. */
    private static int put(byte[] data, int at, int value, int count) {
        for (int i = 0; i < count; i++) {
            data[at + i] = (byte) (value >> (8 * i));
        }
        return at + count;
    }

    /** A string descriptor: length, type 3, then the data. */
    private static byte[] descriptor(byte[] data) {
        byte[] descriptor = new byte[data.length + 2];
        descriptor[0] = (byte) descriptor.length;
        descriptor[1] = 3;
        System.arraycopy(data, 0, descriptor, 2, data.length);
        return descriptor;
    }

    @Override
    int write(byte[] buffer, int length) {
        mCommands.add(Arrays.copyOf(buffer, length));
        return length;
    }

    @Override
    int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType != 0x80 || request != 6 || (value >> 8) != 3) {
            return -1;
        }
        byte[] data;
        switch (value & 0xFF) {
            case 2:
                data = mModel.getBytes(StandardCharsets.UTF_16LE);
                break;
            case 3:
                data = mSerial.getBytes(StandardCharsets.UTF_16LE);
                break;
            case 20:
                data = new byte[2 * mCoordinateBytes];
                put(data, put(data, 0, mWidth, mCoordinateBytes), mHeight, mCoordinateBytes);
                break;
            case 22:
                data = new byte[] {0, 0, (byte) (mCoordinateBytes == 3 ? 1 : 0), 0};
                break;
            default:
                return -1;
        }
        return reply(descriptor(data), buffer, length);
    }
}
