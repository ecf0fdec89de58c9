package com.zenvetia.signature.sdk;

/**
 * A class stores basic device informations of Pads connected.
 */
public class PenDeviceInfo {
    /** Pad type name.*/
	public String mPadType;
    /** Pad ID. */
    public String mPadID;
    /** Pen ID. */
    public String mPenID;
	
}
