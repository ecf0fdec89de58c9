/*
 * Draws a handwritten signature from a pen tablet and saves it as an image. A TabletService
 * delivers pen and key packets to the listener set up in initTabletService. Pen packets go through
 * drawSign, which scales tablet coordinates to the bitmap and feeds penDown, penMove and penUp to
 * build smoothed path segments, each stored with one pressure value in the parallel lists mPaths
 * and mPressures. onDraw repaints the whole bitmap from those lists through writer, and saveImage
 * renders them again onto a new bitmap, optionally cropped to the bounds kept in mMaxRect. connect
 * must run after the view has been laid out, since it sizes the bitmap from the view, and pen data
 * is dropped until a bitmap exists.
 */
package com.zenvetia.signature.veikk.sdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.zenvetia.signature.Define;
import com.zenvetia.signature.sdk.BitmapConverter;
import com.zenvetia.signature.sdk.PenDeviceInfo;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

public class TabletView extends View {
    private Context mContext;
    private TabletContext mTabletContext;
    private Paint mPaint;
    private Path mPath;
    /**
     * Last smoothed point of the open stroke, or -1 on both axes when no stroke is open; drawSign
     * uses this to ignore a lift with nothing to close.
     */
    private float mStartX;
    private float mStartY;

    private Canvas mCanvas;
    private Bitmap mCanvasBitmap;
    /**
     * Canvas over mCanvasBitmap, made lazily by writer and dropped by connect whenever it replaces
     * the bitmap, so the next writer call wraps the new one.
     */
    private Canvas mBitmapCanvas = null;

    private boolean mIsPenUp;
    /**
     * Finished stroke segments and the pressure each was drawn with; both lists are appended
     * together, so index i of one matches index i of the other.
     */
    private ArrayList<Path> mPaths = new ArrayList<Path>();
    private ArrayList<Float> mPressures = new ArrayList<Float>();
    /**
     * Scaled pressure of the open segment, at least 1 once a stroke has begun, used as the
     * multiplier for its stroke width.
     */
    private float mStartP;

    private int mBackgroundColor = Color.WHITE;
    private String mFileDir = "";
    private int mImageFormat = Define.IMAGE_FORMAT_JPEG;
    private int mStrokeStyle = Define.STROKE_STYLE_PRESSURE;

    private boolean mIsConnect;
    private TabletService mTabletService;

    private EventListener mEventListener;

    private boolean mIsFitBitmap = false;
    /**
     * Crop bounds for saving, grown by computeRect and reset by resetRect.
     */
    private Rect mMaxRect = new Rect();
    /**
     * Area posted for partial redraws; it only ever grows from its zero start, so it always
     * contains the view's top-left corner.
     */
    private final RectF mDirtyRect = new RectF();
    /**
     * Counts move packets so that only every third one posts a redraw.
     */
    private int gInvalidateCount = 0;

    /**
     * Both constructors set up the same state: no open stroke, not connected, a fresh paint, and a
     * tablet service that connect later starts through openConnection.
     */
    public TabletView(Context aContext) {
        super(aContext);
        mStartX = -1;
        mStartY = -1;
        mStartP = 0.0f;
        mIsPenUp = true;
        mIsConnect = false;
        mContext = aContext;
        initPaint();
        initTabletService(aContext);
    }

    public TabletView(Context aContext, AttributeSet attrs) {
        super(aContext, attrs);
        mStartX = -1;
        mStartY = -1;
        mStartP = 0.0f;
        mIsPenUp = true;
        mIsConnect = false;
        mContext = aContext;
        initPaint();
        initTabletService(aContext);
    }

    public void setOnEventListener(EventListener listener) {
        mEventListener = listener;
    }

    /**
     * Replaces any existing service with a new one and routes its packets: pen packets are drawn,
     * the clear key clears on press and reports BUTTON_CANCEL on release, and any other key
     * reports BUTTON_OK on release only.
     */
    private void initTabletService(Context aContext) {
        if (mTabletService != null) {
            mTabletService.stopService();
        }
        mTabletService = new TabletService(aContext);
        mTabletService.setDataReceiveListener(new TabletService.OnDataReceiveListener() {
            @Override
            public void onDataReceive(TabletData data) {
                if (data.dataType == TabletData.DataType_Pen) {
                    drawSign(data);

                } else if (data.dataType == TabletData.DataType_Key) {
                    if (data.keyId == TabletData.KeyId_Clear) {
                        if (data.keyState == TabletData.KeyState_Down) {
                            clearSign();
                        } else {
                            if (mEventListener != null) {
                                mEventListener.onButtonEvent(Define.BUTTON_CANCEL);
                            }
                        }
                    } else {
                        if (data.keyState != TabletData.KeyState_Down) {
                            if (mEventListener != null) {
                                mEventListener.onButtonEvent(Define.BUTTON_OK);
                            }
                        }
                    }
                }
            }
        });
        mTabletService.setStatusChangedListener(new TabletService.OnStatusChangedListener() {
            @Override
            public void OnStatusChanged(int status) {
                // Any status other than 1 stops the service, while mTabletService keeps pointing
                // at it until disconnect clears it.
                if (status != 1)
                    mTabletService.stopService();
            }
        });
    }

    /**
     * Rebuilds the paint from mDefaultColor and mStrokeWidth; writer and the save renderers call
     * it first, so color or width changes take effect on the next render. The CornerPathEffect
     * radius of 200 rounds sharp corners in the path.
     */
    private void initPaint() {
        mPaint = new Paint();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setColor(mDefaultColor);
        mPaint.setStrokeWidth(mStrokeWidth);
        mPaint.setDither(true);
        mPaint.setStrokeJoin(Paint.Join.ROUND);
        mPaint.setStrokeCap(Paint.Cap.ROUND);
        mPaint.setAntiAlias(true);
        mPaint.setPathEffect(new CornerPathEffect(200));
    }

    /**
     * Supplies the logical tablet size that drawSign divides by; openConnection overwrites it with
     * the detected tablet.
     */
    public void setTabletContext(TabletContext aTabletContext) {
        mTabletContext = aTabletContext;
    }

    /**
     * Maps a packet's logical coordinates to bitmap pixels by their fraction of the tablet size:
     * with logicWidth 32000 and a bitmap 800 wide, logicX 16000 gives x 400. mTabletContext must
     * be set before move packets arrive, or the field access throws NullPointerException.
     */
    public void drawSign(TabletData td) {
        if (mContext == null || mCanvasBitmap == null)
            return;
        int w = mCanvasBitmap.getWidth();
        int h = mCanvasBitmap.getHeight();
        switch (td.penState) {
            case TabletData.PenState_Move: {
                short x = (short) ((td.logicX * 1.0f / mTabletContext.logicWidth) * w);
                short y = (short) ((td.logicY * 1.0f / mTabletContext.logicHeight) * h);
                // mIsPenUp is true between strokes, so the first move packet after a lift starts a
                // new path and the later ones extend it.
                if (mIsPenUp) {
                    penDown(x, y, td.pressure);
                    mIsPenUp = false;
                } else {
                    penMove(x, y, td.pressure);
                }
            }
            break;
            case TabletData.PenState_Leave: {
                // A lift only closes a stroke when one is open. Start coordinates are -1 when no
                // stroke is open, so a repeated leave packet adds no duplicate path.
                if (mStartX >= 0 && mStartY >= 0) {
                    penUp();
                    mIsPenUp = true;
                    mStartX = -1;
                    mStartY = -1;
                    invalidate();
                }
            }
            break;
        }
    }

    /**
     * Opens a stroke. Pressure is scaled by 10 and raised to at least 1, so 0.35 gives 3.5 and
     * 0.05 gives 1; the stroke width later multiplies by this value.
     */
    private void penDown(short x, short y, double pressure) {
        Log.i("2024_ZENVETIA", "drawSign down (" + x + "," + y + "," + pressure + ")");
        float fP = (float) pressure * 10;
        if (fP < 1) {
            fP = 1;
        }
        mStartX = x;
        mStartY = y;
        mStartP = fP;

        mPath = new Path();
        mPath.moveTo(x, y);

        computeRect(mStartX, mStartY);
    }

    /**
     * Extends the open stroke with a quadratic curve whose control point is the previous point and
     * whose end is the midpoint to the new point, which smooths the line between packets. Example:
     * previous (100,100) and new (110,104) curve to (105,102), and that midpoint becomes the next
     * start.
     */
    private void penMove(short x, short y, double pressure) {
        // A packet landing exactly on the previous smoothed point adds nothing and is dropped; the
        // comparison is against the midpoint, not the last raw packet.
        if (mStartX == x && mStartY == y)
            return;
        Log.i("2024_ZENVETIA", "drawSign move (" + x + "," + y + "," + pressure + ")");

        float cX, cY;
        float fP = (float) pressure * 10;
        if (fP < 1) {
            fP = 1;
        }
        // A pressure change ends the current segment at the midpoint, stores it with its old
        // pressure, and starts a new path there, so each stored segment has a single width. Floats
        // are compared exactly, so any change at all splits the stroke.
        if (mStartP != fP) {
            cX = (x + mStartX) / 2;
            cY = (y + mStartY) / 2;
            mPath.quadTo(mStartX, mStartY, cX, cY);
            mStartX = cX;
            mStartY = cY;

            computeRect(mStartX, mStartY);

            mPaths.add(mPath);
            mPressures.add(mStartP);

            mPath = new Path();
            mPath.moveTo(mStartX, mStartY);

            mStartP = fP;
        } else {
            cX = (x + mStartX) / 2;
            cY = (y + mStartY) / 2;
            mPath.quadTo(mStartX, mStartY, cX, cY);
            mStartX = cX;
            mStartY = cY;

            computeRect(mStartX, mStartY);

            mStartP = fP;
        }

        // Only every third move posts a redraw, padded by the stroke width so round caps at the
        // edges are included; postInvalidate may be called from any thread.
        expandDirtyRect(mStartX, mStartY);
        gInvalidateCount++;
        if (gInvalidateCount % 3 == 0) {
            postInvalidate((int) (mDirtyRect.left - this.mStrokeWidth), (int) (mDirtyRect.top - this.mStrokeWidth),
                    (int) (mDirtyRect.right + this.mStrokeWidth), (int) (mDirtyRect.bottom + this.mStrokeWidth));
        }
    }

    /**
     * Grows mDirtyRect to include the point. The else branches rely on left not exceeding right
     * and top not exceeding bottom, which holds because the rect starts at zero size and only
     * grows.
     */
    private void expandDirtyRect(float aHistoricalX, float aHistoricalY) {

        if (aHistoricalX < mDirtyRect.left) {
            mDirtyRect.left = aHistoricalX;
        } else if (aHistoricalX > mDirtyRect.right) {
            mDirtyRect.right = aHistoricalX;
        }

        if (aHistoricalY < mDirtyRect.top) {
            mDirtyRect.top = aHistoricalY;
        } else if (aHistoricalY > mDirtyRect.bottom) {
            mDirtyRect.bottom = aHistoricalY;
        }
    }

    /**
     * Stores the open segment with its pressure; drawSign calls it only when a stroke is open, so
     * mPath is set.
     */
    private void penUp() {
        mPaths.add(mPath);
        mPressures.add(mStartP);
    }

    /**
     * Empties the stroke lists and repaints the displayed bitmap with the background through
     * penClear.
     */
    public void clearSign() {
        penClear();
        if (mCanvas != null) {
            mCanvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
            mCanvas = new Canvas(mCanvasBitmap);
            mCanvas.drawRect(new Rect(0, 0, mCanvasBitmap.getWidth(), mCanvasBitmap.getHeight()), mPaint);
            invalidate();
        }
    }

    @Override
    protected void onDraw(Canvas aCanvas) {
        super.onDraw(aCanvas);
        if (mCanvasBitmap != null) {
            aCanvas.drawBitmap(writer(mCanvasBitmap), 0, 0, null);
        }
    }

    /**
     * Returns false for a negative pad type. Otherwise disconnect clears the strokes and drops the
     * service, so the service is always created anew here before openConnection starts it; the
     * crop bounds are reset once the result is known.
     */
    public boolean connect(int aPadType) {
        if (aPadType < 0) {
            return false;
        }

        disconnect();

        // The bitmap is rebuilt only when the pad type changes. Only E640 allocates one, and it
        // must be created once the view has a nonzero size, because createBitmap rejects a width
        // or height of 0.
        if (mPadType != aPadType) {
            if (mCanvasBitmap != null) {
                mCanvasBitmap.recycle();
                mCanvasBitmap = null;
            }
            mBitmapCanvas = null;

            mPadType = aPadType;
            // With a null bitmap, drawSign drops pen data and saveImage returns false.
            switch (mPadType) {
                case Define.E640:
                    mCanvasBitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
                    break;
            }
            invalidate();
        }
        if (mTabletService == null)
            initTabletService(mContext);

        if (mTabletService != null) {
            boolean opened = openConnection();
            resetRect();
            mIsConnect = opened;
            return opened;
        } else

        {
            return false;
        }
    }

    /**
     * Clears strokes and bounds, then stops and drops the service; without a service only the flag
     * changes, so strokes stay.
     */
    public void disconnect() {
        mIsConnect = false;
        if (mTabletService != null) {
            resetRect();
            penClear();
            mTabletService.stopService();
            mTabletService.removeStatusChangedListener();
            mTabletService = null;
        }
    }

    /**
     * When true, saveImage crops to mMaxRect, provided it is not empty.
     */
    public void setClipStroke(boolean aIsFitBitmap) {
        mIsFitBitmap = aIsFitBitmap;
    }

    /**
     * Clears strokes but not the crop bounds, which stay until the next resetRect in connect,
     * disconnect or saveImage.
     */
    public void doStrokeClear() {
        penClear();
    }

    /**
     * Creates the directory and any missing parents before storing the path; a failed mkdirs is
     * not reported.
     */
    public void setFilePath(String aFileDir) {
        File dir = new File(aFileDir);
        if (dir != null && !dir.exists()) {
            dir.mkdirs();
        }
        mFileDir = aFileDir;
    }

    /**
     * Creates the service on demand so permission can be checked before connecting.
     */
    public boolean checkPermission() {
        if (mTabletService == null)
            initTabletService(mContext);
        if (mTabletService != null) {
            return mTabletService.checkPermission();
        } else {
            return false;
        }
    }

    /**
     * Succeeds only if a tablet is found, the service starts, and pen mode 4 is accepted.
     */
    private boolean openConnection() {
        // The detected tablet replaces any context set through setTabletContext, and stays even if
        // starting the service fails.
        mTabletContext = mTabletService.availableTablet();
        if (mTabletContext != null) {
            if (mTabletService.startService()) {
                if (mTabletService.changePenMode(TabletService.PEN_MODE_CUSTOM)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Base stroke width, multiplied by pressure in pressure style.
     */
    private float mStrokeWidth = Define.STROKE_WIDTH_LEVEL_3;

    /**
     * Maps a width level to a width; an unknown level falls back to the level 3 width. The paint
     * picks it up on the next render, since each render rebuilds the paint.
     */
    public void setStrokeWidth(int aWidthLevel) {
        mStrokeWidth = Define.STROKE_WIDTH_LEVEL_3;
        switch (aWidthLevel) {
            case Define.STROKE_PEN_WIDTH_LEVEL_1:
                mStrokeWidth = Define.STROKE_WIDTH_LEVEL_1;
                break;
            case Define.STROKE_PEN_WIDTH_LEVEL_2:
                mStrokeWidth = Define.STROKE_WIDTH_LEVEL_2;
                break;
            case Define.STROKE_PEN_WIDTH_LEVEL_3:
                mStrokeWidth = Define.STROKE_WIDTH_LEVEL_3;
                break;
            case Define.STROKE_PEN_WIDTH_LEVEL_4:
                mStrokeWidth = Define.STROKE_WIDTH_LEVEL_4;
                break;
            case Define.STROKE_PEN_WIDTH_LEVEL_5:
                mStrokeWidth = Define.STROKE_WIDTH_LEVEL_5;
                break;
            default:
                break;
        }
    }

    /**
     * Records the format and wipes the displayed bitmap to the background; the stroke lists are
     * kept, so the next onDraw paints them back. saveImage uses its own argument, not
     * mImageFormat.
     */
    public void saveImageFormat(int aImageFormat) {
        mImageFormat = aImageFormat;
        if (mBitmapCanvas != null) {
            mBitmapCanvas.drawColor(mBackgroundColor, PorterDuff.Mode.CLEAR);
            mBitmapCanvas.drawColor(mBackgroundColor);
        }
    }

    private int mDefaultColor = Color.BLACK;

    /**
     * Sets the color for later renders; with no paint yet, initPaint builds one using the new
     * color.
     */
    public void setStrokeColor(int aColor) {
        mDefaultColor = aColor;
        if (mPaint != null) {
            mPaint.setColor(mDefaultColor);
        } else {
            initPaint();
        }
    }

    /**
     * Any value other than the pressure style draws every segment at the base width.
     */
    public void setStrokeStyle(int aStrokeStyle) {
        mStrokeStyle = aStrokeStyle;
    }

    /**
     * Returns null when there is no service or no tablet is found; otherwise copies the tablet's
     * ids and model into a new PenDeviceInfo.
     */
    public PenDeviceInfo queryDeviceInfo() {
        PenDeviceInfo deviceInfo = null;
        if (mTabletService != null) {
            TabletContext ctx = mTabletService.availableTablet();
            if (ctx != null) {
                deviceInfo = new PenDeviceInfo();
                deviceInfo.mPenID = ctx.pid;
                deviceInfo.mPadID = ctx.vid;
                deviceInfo.mPadType = ctx.model;
            }
        } else {
            return deviceInfo;
        }
        return deviceInfo;
    }

    /**
     * Each finished segment is drawn at the average of its own pressure and the next one's, and
     * the last at its own, so width changes step by half between segments; with pressures 2 and 4
     * the first is drawn at 3 times the base width. The save renderers use each segment's own
     * pressure instead.
     */
    private Bitmap writer(Bitmap pic) {
        initPaint();

        if (mBitmapCanvas == null) {
            mBitmapCanvas = new Canvas(pic);
        }
        mBitmapCanvas.drawColor(mBackgroundColor);
        for (int i = 0; i < mPaths.size(); i++) {
            if (i < mPaths.size() - 1) {
                float pressure = (mPressures.get(i) + mPressures.get(i + 1)) / 2;
                setPenPressure(pressure);
            } else {
                setPenPressure(mPressures.get(i));
            }
            mBitmapCanvas.drawPath(mPaths.get(i), mPaint);
        }
        // The open stroke comes last, at its current pressure, once it has a segment.
        setPenPressure(mStartP);
        // The && keeps PathMeasure from reading mPath before any stroke has created it.
        if (!mIsPenUp && new PathMeasure(mPath, false).getLength() > 0) {
            mBitmapCanvas.drawPath(mPath, mPaint);
        }
        return pic;
    }

    /**
     * Sets the paint width to base width times pressure: a base of 2 and pressure 3.5 give 7.
     * Stored pressures are at least 1, so stored segments never come out thinner than the base
     * width.
     */
    private void setPenPressure(float aPressure) {
        if (mPaint != null) {
            if (mStrokeStyle == Define.STROKE_STYLE_PRESSURE) {
                mPaint.setStrokeWidth(mStrokeWidth * aPressure);
            } else {
                mPaint.setStrokeWidth(mStrokeWidth);
            }
        }
    }

    /**
     * mMaxRect tracks the bounds of the signature, padded by a 15 pixel margin, for the clipped
     * save. The rect is then clamped to the view for the E640.
     */
    private void computeRect(float x, float y) {
        // Margin is added only when a side moves outward, and the check compares the raw point to
        // the padded side. Example: after a reset on an 800 by 600 view, the point (100,50) sets
        // left 85, right 115, top 35 and bottom 65.
        int margin = 15;

        if (x < mMaxRect.left) {
            mMaxRect.left = (int) x - margin;
        }

        if (x > mMaxRect.right) {
            mMaxRect.right = (int) x + margin;
        }

        if (y < mMaxRect.top) {
            mMaxRect.top = (int) y - margin;
        }

        if (y > mMaxRect.bottom) {
            mMaxRect.bottom = (int) y + margin;
        }

        mMaxRect.left = Math.max(mMaxRect.left, 0);
        mMaxRect.top = Math.max(mMaxRect.top, 0);
        switch (mPadType) {
            case Define.E640:
                mMaxRect.right = Math.min(mMaxRect.right, getWidth() - 1);
                mMaxRect.bottom = Math.min(mMaxRect.bottom, getHeight() - 1);
                break;
        }
    }

    /**
     * Inverts the rect for E640 so it is empty and the first point sets every side; for other pad
     * types left and top keep their old values.
     */
    private void resetRect() {
        if (mMaxRect == null) {
            mMaxRect = new Rect();
        }
        if (mMaxRect != null) {
            switch (mPadType) {
                case Define.E640:
                    mMaxRect.left = getWidth();
                    mMaxRect.top = getHeight();
                    break;
            }
            mMaxRect.right = 0;
            mMaxRect.bottom = 0;
        }
    }

    /**
     * The lists can only be non-empty once a stroke has created mPath, so skipping them when mPath
     * is null loses nothing. An open stroke is replaced by an empty path, which writer skips
     * because its length is 0.
     */
    private void penClear() {
        if (mPath != null) {
            mPath.reset();
            mPath = new Path();
            mPaths.clear();
            mPressures.clear();
        }
        clear();
    }

    /**
     * Wipes the displayed bitmap to transparent, then fills it with the background and requests a
     * redraw.
     */
    private void clear() {
        if (mBitmapCanvas != null) {
            mBitmapCanvas.drawColor(mBackgroundColor, PorterDuff.Mode.CLEAR);
            mBitmapCanvas.drawColor(mBackgroundColor);
            invalidate();
        }
    }

    /**
     * Format 1 saves JPEG, format 0 a gray bitmap from BitmapConverter, and format 2 PNG. JPEG and
     * the gray bitmap draw the strokes onto a fresh white bitmap, PNG onto a fresh transparent one,
     * not the displayed one. The bounds are reset afterwards in every case, including when there
     * is no bitmap.
     */
    public boolean saveImage(int aImageFormat, String aFilePath) {
        if (mCanvasBitmap != null) {
            // saved stays false when the pad type renders no bitmap or the format matches no case.
            boolean saved = false;
            switch (aImageFormat) {
                case Define.IMAGE_FORMAT_JPEG: {
                    Bitmap saveBitmap = null;
                    switch (mPadType) {
                        case Define.E640:
                            saveBitmap = writerPic(Bitmap.createBitmap(mCanvasBitmap.getWidth(), mCanvasBitmap.getHeight(), Bitmap.Config.ARGB_8888));
                            break;
                    }
                    if (saveBitmap != null) {
                        if (mIsFitBitmap && !mMaxRect.isEmpty()) {
                            // When clipping is on, the output is cropped to the tracked bounds. With
                            // none, as after a reset, the whole image is saved.
                            Bitmap fitBitmap = Bitmap.createBitmap(saveBitmap, mMaxRect.left, mMaxRect.top, mMaxRect.width(), mMaxRect.height());
                            if (fitBitmap != null) {
                                saved = saveJpeg(fitBitmap, aFilePath);
                                fitBitmap.recycle();
                                fitBitmap = null;
                            }
                        } else {
                            saved = saveJpeg(saveBitmap, aFilePath);
                        }
                        // The full-size render is recycled in both branches, after any cropped
                        // copy has been written and recycled.
                        saveBitmap.recycle();
                        saveBitmap = null;
                    }
                }
                break;
                case Define.IMAGE_FORMAT_BITMAP: {
                    Bitmap saveBitmap = null;
                    switch (mPadType) {
                        case Define.E640:
                            saveBitmap = writerPic(Bitmap.createBitmap(mCanvasBitmap.getWidth(), mCanvasBitmap.getHeight(), Bitmap.Config.ARGB_8888));
                            break;
                    }
                    if (saveBitmap != null) {
                        if (mIsFitBitmap && !mMaxRect.isEmpty()) {
                            Bitmap fitBitmap = Bitmap.createBitmap(saveBitmap, mMaxRect.left, mMaxRect.top, mMaxRect.width(), mMaxRect.height());
                            if (fitBitmap != null) {
                                saved = saveBitmap(fitBitmap, aFilePath);
                                fitBitmap.recycle();
                                fitBitmap = null;
                            }
                        } else {
                            saved = saveBitmap(saveBitmap, aFilePath);
                        }
                        saveBitmap.recycle();
                        saveBitmap = null;
                    }
                }
                break;
                case Define.IMAGE_FORMAT_PNG: {
                    Bitmap saveBitmap = null;
                    switch (mPadType) {
                        case Define.E640:
                            saveBitmap = writerPng(Bitmap.createBitmap(mCanvasBitmap.getWidth(), mCanvasBitmap.getHeight(), Bitmap.Config.ARGB_8888));
                            break;
                    }
                    if (saveBitmap != null) {
                        if (mIsFitBitmap && !mMaxRect.isEmpty()) {
                            Bitmap fitBitmap = Bitmap.createBitmap(saveBitmap, mMaxRect.left, mMaxRect.top, mMaxRect.width(), mMaxRect.height());
                            if (fitBitmap != null) {
                                saved = savePng(fitBitmap, aFilePath);
                                fitBitmap.recycle();
                                fitBitmap = null;
                            }
                        } else {
                            saved = savePng(saveBitmap, aFilePath);
                        }
                        saveBitmap.recycle();
                        saveBitmap = null;
                    }
                }
                break;
            }
            resetRect();
            return saved;
        }

        resetRect();
        return false;
    }

    /**
     * Writes the gray image bytes from BitmapConverter. A null array still yields true with an
     * empty file; a path that cannot be opened returns false.
     */
    private boolean saveBitmap(Bitmap aBitmap, String aFilePath) {
        FileOutputStream fOut = null;
        try {
            fOut = new FileOutputStream(aFilePath);
            BitmapConverter converter = new BitmapConverter();
            byte[] data = converter.CreateGrayBitmapArray(aBitmap);
            if (data != null) {
                fOut.write(data);
            }
            fOut.flush();
            fOut.close();
            return true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            try {
                fOut.close();
            } catch (IOException ignored) {
            }
        }
        return false;
    }

    /**
     * Bitmap.compress is marked for worker threads; the annotation silences that lint check, so it
     * runs on whatever thread calls saveImage. The result is compress's own success value unless
     * flushing or closing throws, which returns false.
     */
    @SuppressLint("WrongThread")
    private boolean saveJpeg(Bitmap aBitmap, String aFilePath) {
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(aFilePath);
            boolean saved = aBitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
            try {
                fOut.flush();
                fOut.close();
                return saved;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    @SuppressLint("WrongThread")
    private boolean savePng(Bitmap aBitmap, String aFilePath) {
        FileOutputStream fOut;
        try {
            fOut = new FileOutputStream(aFilePath);
            boolean saved = aBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
            try {
                fOut.flush();
                fOut.close();
                return saved;
            } catch (IOException e) {
                e.printStackTrace();
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Renders finished segments on white, each at its own pressure; the open stroke is left out,
     * so a save while the pen is down omits it.
     */
    private Bitmap writerPic(Bitmap aBitmap) {
        initPaint();
        Canvas canvas = new Canvas(aBitmap);
        if (canvas != null && mPaths != null) {
            canvas.drawColor(Color.WHITE);
            for (int i = 0; i < mPaths.size(); i++) {
                setPenPressure(mPressures.get(i));
                canvas.drawPath(mPaths.get(i), mPaint);
            }
        }
        return aBitmap;
    }

    /**
     * Draws the segments without filling first, so untouched pixels keep the new bitmap's
     * transparency.
     */
    private Bitmap writerPng(Bitmap aBitmap) {
        initPaint();
        Canvas canvas = new Canvas(aBitmap);
        if (canvas != null && mPaths != null) {
            for (int i = 0; i < mPaths.size(); i++) {
                setPenPressure(mPressures.get(i));
                canvas.drawPath(mPaths.get(i), mPaint);
            }
        }
        return aBitmap;
    }

    /**
     * Receives Define.BUTTON_OK or Define.BUTTON_CANCEL from tablet key releases.
     */
    public interface EventListener {
        public void onButtonEvent(int status);
    }

    /**
     * -1 differs from any pad type connect accepts, so the first connect always builds the bitmap.
     */
    private int mPadType = -1;
}
