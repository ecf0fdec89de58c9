/*
 * Native methods, backed by the library loaded in the static block, take an open
 * UsbDeviceConnection and return nothing or a String. Private helpers send a four-byte command as
 * a USB control transfer, or bulk-read data from the IN endpoint. getEndpoint stores an
 * interface's IN and OUT endpoints in shared fields, so it must run before any bulk read.
 */
package com.solbemex;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

public class HW_padOperation {

	/* C function */
	public native void OpenLED_c(UsbDeviceConnection connection);

	public native void CloseLED_c(UsbDeviceConnection connection);

	public native void ClearLCD_c(UsbDeviceConnection connection);

	public native String GetZC_padID_c(UsbDeviceConnection connection);

	public native String GetZC_pad_type_c(UsbDeviceConnection connection);

	public native String GetZC_penID_c(UsbDeviceConnection connection);

	public native String GetHW_padData_c(UsbDeviceConnection connection);

	private void OpenLED(byte[] cmd, byte[] reply, UsbDeviceConnection connection) {
		// cmd needs at least four bytes, used as request type, request, value and index; the whole
		// reply buffer is requested, with a 2000 ms timeout.
		connection.controlTransfer(cmd[0], cmd[1], cmd[2], cmd[3], reply,
				reply.length, 2000);
	}

	private void CloseLED(byte[] cmd, byte[] reply, UsbDeviceConnection connection) {
		connection.controlTransfer(cmd[0], cmd[1], cmd[2], cmd[3], reply,
				reply.length, 2000);
	}

	private void ClearLCD(byte[] cmd, byte[] reply, UsbDeviceConnection connection) {
		connection.controlTransfer(cmd[0], cmd[1], cmd[2], cmd[3], reply,
				reply.length, 2000);
	}

	private void GetZC_penID(byte[] cmd, byte[] reply, UsbDeviceConnection connection) {
		connection.controlTransfer(cmd[0], cmd[1], cmd[2], cmd[3], reply,
				reply.length, 2000);

	}

	private void GetZC_padID(byte[] cmd, byte[] reply, UsbDeviceConnection connection) {
		connection.controlTransfer(cmd[0], cmd[1], cmd[2], cmd[3], reply,
				reply.length, 2000);
	}

	private void GetZC_pad_type(byte[] cmd, byte[] reply, UsbDeviceConnection connection) {
		connection.controlTransfer(cmd[0], cmd[1], cmd[2], cmd[3], reply,
				reply.length, 2000);
	}

	private void GetHW_padData(byte[] reply, UsbDeviceConnection connection) {
		// Reads from epIn, which stays null until getEndpoint has run.
		connection.bulkTransfer(epIn, reply, reply.length, 2000);
	}

	private UsbEndpoint epIn, epOut;

	public void getEndpoint(UsbDeviceConnection connection, UsbInterface intf) {
		UsbEndpoint ep;
		int cnt = intf.getEndpointCount();

		for (int i = 0; i < cnt; i++) {
			ep = intf.getEndpoint(i);
			// With several endpoints of one direction, the last one in index order is kept.
			if (ep.getDirection() == UsbConstants.USB_DIR_IN) {
				epIn = ep;
			} else if (ep.getDirection() == UsbConstants.USB_DIR_OUT) {
				epOut = ep;
			}
		}
	}

	static {
		// Runs once at class load, before any native method can be called.
		System.loadLibrary("ZC_HW_pad");
	}

}
