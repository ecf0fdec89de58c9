package com.zenvetia.signature.stubs;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbEndpoint;

import java.nio.charset.StandardCharsets;

/**
 * Stand-in for the USB HID signature pad (VID 1155, PID 22290, one HID interface 3/0/0 with an IN
 * and an OUT endpoint). It answers the vendor commands that the stand-in native library
 * (src/main/c/ZC_HW_pad.c) sends, and sends its pen and button reports: type, then x, y and
 * pressure in the pad's raw units, 16 bits little-endian each.
 */
public class HwPad extends PlayedDevice {
    private static final int PAD_SET = 0x40;
    private static final int PAD_GET = 0xC0;

    private static final int REQ_LED_ON = 1;
    private static final int REQ_LED_OFF = 2;
    private static final int REQ_LCD_CLEAR = 3;
    private static final int REQ_PAD_ID = 4;
    private static final int REQ_PAD_TYPE = 5;
    private static final int REQ_PEN_ID = 6;

    private final String mPadId;
    private final String mPadType;
    private final String mPenId;
    private volatile boolean mLedOn;
    private volatile int mLcdClears;

    public HwPad(String padId, String padType, String penId) {
        super(1155, 22290, padId, usbInterface(0, UsbConstants.USB_CLASS_HID, 0, 0,
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1),
                new UsbEndpoint(0x01, UsbConstants.USB_ENDPOINT_XFER_INT, 64, 1)));
        mPadId = padId;
        mPadType = padType;
        mPenId = penId;
    }

    /** The pen on the pad at raw (x, y) with a pressure: report type 0. */
    public void pen(int x, int y, int pressure) {
        report(0, x, y, pressure);
    }

    /** The pen lifted at raw (x, y): report type 3. */
    public void penUp(int x, int y) {
        report(3, x, y, 0);
    }

    /** The pad's Cancel button: report type 1. */
    public void cancel() {
        report(1, 0, 0, 0);
    }

    /** The pad's OK button: report type 2. */
    public void ok() {
        report(2, 0, 0, 0);
    }

    public boolean isLedOn() {
        return mLedOn;
    }

    /** How often the host has cleared the pad's LCD. */
    public int getLcdClears() {
        return mLcdClears;
    }

    private void report(int type, int x, int y, int pressure) {
        send(new byte[] {(byte) type, (byte) x, (byte) (x >> 8), (byte) y, (byte) (y >> 8),
                (byte) pressure, (byte) (pressure >> 8)});
    }

    @Override
    int control(int requestType, int request, int value, int index, byte[] buffer, int length) {
        if (requestType == PAD_SET) {
            switch (request) {
                case REQ_LED_ON:
                    mLedOn = true;
                    return 0;
                case REQ_LED_OFF:
                    mLedOn = false;
                    return 0;
                case REQ_LCD_CLEAR:
                    mLcdClears++;
                    return 0;
            }
        } else if (requestType == PAD_GET) {
            switch (request) {
                case REQ_PAD_ID:
                    return reply(mPadId.getBytes(StandardCharsets.US_ASCII), buffer, length);
                case REQ_PAD_TYPE:
                    return reply(mPadType.getBytes(StandardCharsets.US_ASCII), buffer, length);
                case REQ_PEN_ID:
                    return reply(mPenId.getBytes(StandardCharsets.US_ASCII), buffer, length);
            }
        }
        return -1;
    }
}
