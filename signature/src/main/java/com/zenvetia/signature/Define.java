package com.zenvetia.signature;

/**
 * Shared constants for buttons, stroke styles, image formats, devices and pen widths; each group's
 * values are distinct only within that group.
 */
public class Define {
    //Power Sign button.
    public static final int BUTTON_OK = 0;
    public static final int BUTTON_CANCEL = 1;

    //Power Sign stroke style.
    public static final int STROKE_STYLE_PRESSURE = 0;
    public static final int STROKE_STYLE_FIXED = 1;

    //Power Sign image format.
    public static final int IMAGE_FORMAT_BITMAP = 0;
    public static final int IMAGE_FORMAT_JPEG = 1;
    public static final int IMAGE_FORMAT_PNG = 2;

    //Power Sign devices.
    public static final int L370 = 0x00;
    public static final int L500 = 0x01;
    public static final int L500P = 0x02;
    /**
     * Device codes are not contiguous; the code after L500P jumps to 0x0a, so a range check from
     * L370 to E640 would also accept unused values.
     */
    public static final int E640 = 0x0a;

    //Power Sign Stroke Pen Width out of 1 to 5 levels.
    public static final int STROKE_PEN_WIDTH_LEVEL_1 = 0x01;
    public static final int STROKE_PEN_WIDTH_LEVEL_2 = 0x02;
    public static final int STROKE_PEN_WIDTH_LEVEL_3 = 0x03;
    public static final int STROKE_PEN_WIDTH_LEVEL_4 = 0x04;
    public static final int STROKE_PEN_WIDTH_LEVEL_5 = 0x05;

    //Power Sign Stroke Pen Width out of 1 to 5 levels.
    public static final float STROKE_WIDTH_LEVEL_1 = 2.5f;
    public static final float STROKE_WIDTH_LEVEL_2 = 3.5f;
    public static final float STROKE_WIDTH_LEVEL_3 = 5.0f;
    public static final float STROKE_WIDTH_LEVEL_4 = 6.5f;
    public static final float STROKE_WIDTH_LEVEL_5 = 7.5f;

    // Device size
    public static final int L370_HW_PAD_WIDTH = 800;
    public static final int L370_HW_PAD_HEIGHT = 490;

    public static final int L500_HW_PAD_WIDTH = 800;
    public static final int L500_HW_PAD_HEIGHT = 450;

    public static final int L500P_HW_PAD_WIDTH = 800;
    public static final int L500P_HW_PAD_HEIGHT = 420;

    public static final int E640_HW_PAD_WIDTH = 800;
    public static final int E640_HW_PAD_HEIGHT = 420;
}
