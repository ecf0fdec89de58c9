/*
 * Carries one decoded tablet report: either a pen sample with state, logical position and
 * pressure, or a key event with its id and state.
 */
package com.zenvetia.signature.veikk.sdk;

public class TabletData {
    public int dataType;
    public int penState;
    public int logicX;
    public int logicY;
    public double pressure;
    public int keyId;
    public int keyState;

    public static final int DataType_Pen = 1;
    public static final int DataType_Key = 2;

    public static final int PenState_Hover = 0xa0;
    public static final int PenState_Move = 0xa1;
    public static final int PenState_Leave = 0xc0;

    public static final int KeyState_Up = 0;
    public static final int KeyState_Down = 1;

    public static final int KeyId_Clear = 1;

    /**
     * Unknown report types keep this Leave state, since the parser sets penState only for pen and
     * key reports.
     */
    public TabletData() {
        penState = PenState_Leave;
    }
}
