/*
 * Captures handwriting from a USB HID signature pad, draws it into an off-screen bitmap and saves
 * it as an image file. openConnection finds and claims the pad, then workThread polls it through
 * mOperation. dateOperation turns each comma-separated report into a TouchEvent, and mHidHandler
 * applies it on its own thread through penDown, penMove and penUp, which build Paths that each
 * carry one pressure value. Each onDraw repaints all stored paths through writer. The pad's OK
 * press saves the image under mFileDir and resets everything, while Cancel only resets. connect
 * sets the pad type, which fixes bitmap size and bounds, and disconnect stops the polling loop.
 */
package com.zenvetia.signature.sdk;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.RectF;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import com.solbemex.HW_padOperation;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * CanvasView 
 * Signature canvas 
 *  
 */
public class CanvasView extends View {
	
	/**
	 * The same action string is used for the permission PendingIntent and its IntentFilter in
	 * openConnection, and mUsbReceiver matches it to tell a permission result apart from attach
	 * and detach broadcasts.
	 */
	public static final String ACTION = "com.zenvetia.signature.USB_PERMISSION";
	
	// Pen press button
	public static final int BUTTON_OK = 0;
	/**
	 * These values reach EventListener.onButtonEvent from mHidHandler; OK is sent only after
	 * saveImage returned true, Cancel always.
	 */
	public static final int BUTTON_CANCEL = 1;
	
	/** Stroke Style */
	public static final int STROKE_STYLE_PRESSURE = 0;
	/**
	 * With PRESSURE, setPenPressure multiplies mStrokeWidth by a stored path's pressure factor;
	 * any other value draws every path at mStrokeWidth unchanged.
	 */
	public static final int STROKE_STYLE_FIXED = 1;
	
	// Image Format
	public static final int IMAGE_FORMAT_BITMAP = 0;
	/**
	 * JPEG and BITMAP saves are drawn on white by writerPic, PNG saves on a transparent bitmap by
	 * writerPng.
	 */
	public static final int IMAGE_FORMAT_JPEG = 1;
	public static final int IMAGE_FORMAT_PNG = 2;
	
	// Device type
	public static final int L370 = 0;
	/**
	 * The pad type picks the bitmap size in the constructor, connect and saveImage, and the clamp
	 * limits in computeRect and resetRect.
	 */
	public static final int L500 = 1;
	public static final int L500P = 2;
	
	// Pen width level
	public static final int STROKE_PEN_WIDTH_LEVEL_1 = 1;
	/**
	 * setStrokeWidth maps levels 1 to 5 onto STROKE_WIDTH_LEVEL_1 to _5; any other level gets
	 * level 3.
	 */
	public static final int STROKE_PEN_WIDTH_LEVEL_2 = 2;
	public static final int STROKE_PEN_WIDTH_LEVEL_3 = 3;
	public static final int STROKE_PEN_WIDTH_LEVEL_4 = 4;
	public static final int STROKE_PEN_WIDTH_LEVEL_5 = 5;
	
	/** Stroke width level one */
	private final float STROKE_WIDTH_LEVEL_1 = 2.5f;
	
	/** Stroke width level two */
	private final float STROKE_WIDTH_LEVEL_2 = 3.5f;
	
	/** Stroke width level three  */
	private final float STROKE_WIDTH_LEVEL_3 = 5.0f;
	
	/** Stroke width level four */
	private final float STROKE_WIDTH_LEVEL_4 = 6.5f;
	
	/** Stroke width level five */
	private final float STROKE_WIDTH_LEVEL_5 = 7.5f;
	
	/** Pad sizes per device type */
	private final int L370_HW_PAD_WIDTH = 800;
	/**
	 * All widths are 800, only heights differ; computeRect clamps right and bottom to size minus
	 * one, e.g. 799 and 489 for L370.
	 */
	private final int L370_HW_PAD_HEIGHT = 490;
	
	private final int L500_HW_PAD_WIDTH = 800;
	private final int L500_HW_PAD_HEIGHT = 450;
	
	private final int L500P_HW_PAD_WIDTH = 800;
	private final int L500P_HW_PAD_HEIGHT = 420;
	
	/**
	 * Message.what codes for mHidHandler: TOUCH_EVENT carries a TouchEvent in obj, CLOSE_EVENT
	 * makes the handler call disconnect.
	 */
	private final int TOUCH_EVENT = 13;
	private final int CLOSE_EVENT = 999;
	
	/**
	 * openConnection only accepts a device whose vendor and product IDs equal these two values.
	 */
	private final int PID = 22290;
	private final int VID = 1155;

	/**
	 * Raw type codes from the first field of a pad report, compared in dateOperation; 0 is also
	 * the initial mPreTouchStatus.
	 */
	private final int TOUCH_DOWN = 0;
	private final int TOUCH_UP = 3;
	private final int TOUCH_CANCEL = 1;
	private final int TOUCH_OK = 2;
	
	/**
	 * Every LED, LCD, ID and data call goes through this object together with the currently open
	 * connection.
	 */
	private HW_padOperation mOperation;
	
	//	System
	private Context mContext;
	private UsbManager mUsbManager;
	private UsbDevice mUsbDevice;
	private UsbInterface mInterface;
	/**
	 * Volatile because the polling thread compares it on every loop pass while disconnect and the
	 * receiver close and null it on other threads.
	 */
	private volatile UsbDeviceConnection mDeviceConnection;
	private PendingIntent mPermissionIntent;
	
	/**
	 * Starts as L370, so the constructor always builds an 800x490 bitmap until connect picks
	 * another type.
	 */
	private int mPadType = 0;
	
	// Pen down state / move counter
	private int gPenDown = 0;

	/**
	 * Last down sample seen; -1 after each reset so the first comparison in the handler always
	 * counts as a move.
	 */
	private int xOld = -1;
	private int yOld = -1;
	private int pOld = 0;
	
	/**
	 * Last raw type seen by dateOperation; events are produced on a change of type, or for
	 * repeated type 0 samples with pressure.
	 */
	private int mPreTouchStatus = 0;
	
	/**
	 * Rebuilt by initPaint before every redraw and save, so its color and width come from
	 * mDefaultColor and mStrokeWidth at that moment.
	 */
	private Paint mPaint = null;

	/** Canvas bitmap */
	private Bitmap mCanvasBitmap = null;
	
	/** Canvas path */
	private Path mPath;
	
	/** Paths */
	private ArrayList<Path> mPaths = new ArrayList<Path>();
	
	/** Pressures */
	private ArrayList<Float> mPressures = new ArrayList<Float>();
	
	/** Start x */
	private float mStartX = 0;
	
	/** Start y */
	private float mStartY = 0;
	
	/** Start pressure */
	private float mStartP = 0;
	
	/** Default paint color */
	private int mDefaultColor = Color.BLACK;
	
	/** Stroke width */
	private float mStrokeWidth =STROKE_WIDTH_LEVEL_3;
	
	/** Invalidate count */
	private int gInvalidateCount = 0;
	/** Dirty rectangle */
	private final RectF mDirtyRect = new RectF();
	
	/** Stroke style fixed/pressure */
	private int mStrokeStyle = STROKE_STYLE_PRESSURE;
	
	/** Image format Bitmap/Jpeg/Png */
	private int mImageFormat = IMAGE_FORMAT_JPEG;
	
	/** Signature file directory */
	private String mFileDir = "/mnt/sdcard/zenvetia";
	
	/** Background color */
	private int mBackgroundColor = Color.WHITE;
	
	/** Maximum rectangle */
	private Rect mMaxRect = new Rect();
	
	/** Clip saved bitmap to the stroke bounds */
	private boolean mIsFitBitmap = false;
	
	/** Event listener  */
	private EventListener mEventListener;
	
	// handler
	private Handler mHidHandler;
	
	/** Is connect */
	private volatile boolean mIsConnect = false;
	
	/**
	 * Constructor
	 * 
	 * @param aContext
	 */
	public CanvasView(Context aContext) {
		// Delegates with no attributes and style 0, so all setup happens in the three-argument
		// constructor.
		this(aContext, null, 0);
	};
	
	/**
	 * Constructor
	 * 
	 * @param aContext
	 * @param aAttrs
	 */
	public CanvasView(Context aContext, AttributeSet aAttrs) {
		this(aContext, aAttrs, 0);
	};
	
	@Override
	protected void onAttachedToWindow(){
		super.onAttachedToWindow();
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		// Pairs with the unregister in onDetachedFromWindow; of these two actions the receiver
		// only reacts to detach.
		mContext.registerReceiver(mUsbReceiver, filter);
	}
	
	@Override
	protected void onDetachedFromWindow(){
		super.onDetachedFromWindow();
		// Disconnecting first stops the polling loop and turns off the LED while the connection is
		// still open.
		disconnect();
		mContext.unregisterReceiver(mUsbReceiver);
	}
	
	/**
	 * Constructor
	 * 
	 * @param aContext
	 * @param aAttrs
	 * @param aDefStyleAttr
	 */
	public CanvasView(Context aContext, AttributeSet aAttrs, int aDefStyleAttr) {
		super(aContext, aAttrs, aDefStyleAttr);
		mContext = aContext;
		mOperation = new HW_padOperation();
		// If permission is already granted this opens the pad and starts the polling thread before
		// mHidHandler exists; the thread checks for a null handler, so reports read meanwhile are
		// dropped.
		openConnection();
		initPaint();
		// Create LHandSignature bitmap default L370
		switch (mPadType) {
		case L370:
			mCanvasBitmap = Bitmap.createBitmap(L370_HW_PAD_WIDTH, L370_HW_PAD_HEIGHT,
					Config.ARGB_8888);
			break;
		case L500:
			mCanvasBitmap = Bitmap.createBitmap(L500_HW_PAD_WIDTH, L500_HW_PAD_HEIGHT,
					Config.ARGB_8888);
			break;
		case L500P:
			mCanvasBitmap = Bitmap.createBitmap(L500P_HW_PAD_WIDTH, L500P_HW_PAD_HEIGHT,
					Config.ARGB_8888);
			break;
		default:
			break;
		}
		
		// A path exists from the start so penClear and writer work before the first pen down.
		mPath = new Path();
		
		if (mDeviceConnection != null) {
			// Skipped when permission is still pending, since openConnection then returns without
			// a connection.
			mOperation.OpenLED_c(mDeviceConnection);
		}
		
		// Receive USB pad touch event
		mHidHandler = new Handler() {

			public void handleMessage(Message msg) {
				if (msg.what == TOUCH_EVENT) {
					TouchEvent touch = (TouchEvent) msg.obj;
					if (touch.mType == TOUCH_OK) {
						
						File dir = new File(mFileDir);
						if ((dir != null) && (!dir.exists())) {
							dir.mkdirs();
						}
						
						// Without the slash the base name would be glued to the folder name, e.g.
						// "dir" + "ppsign" gives "dirppsign" instead of "dir/ppsign".
						if ((mFileDir != null) && (!mFileDir.endsWith("/"))) {
							mFileDir = mFileDir + "/";
						}
						
						// The base name is fixed, so each save replaces the previous file of the
						// same format.
						String fileName = mFileDir + "ppsign";
						boolean saved = false;
						
						switch (mImageFormat) {
						case IMAGE_FORMAT_BITMAP:
							saved = saveImage(IMAGE_FORMAT_BITMAP, fileName + ".bmp");
							break;
						case IMAGE_FORMAT_JPEG:
							saved = saveImage(IMAGE_FORMAT_JPEG, fileName + ".jpg");
							break;
						case IMAGE_FORMAT_PNG:
							saved = saveImage(IMAGE_FORMAT_PNG, fileName + ".png");
							break;

						default:
							break;
						}
						// After a save, the bounds, strokes, stroke-state counters and pad LCD are
						// all reset. This way the next signature starts empty, both on screen and
						// on the device. OK is reported only when the file was written.
						resetRect();
						penClear();
						gPenDown = 0;
						xOld = -1;
						yOld = -1;
						mOperation.ClearLCD_c(mDeviceConnection);
						if (saved && (mEventListener != null)) {
							mEventListener.onButtonEvent(BUTTON_OK);
						}
					} else if (touch.mType == TOUCH_CANCEL) {
						// Unlike OK, Cancel leaves the pad's LCD as it is.
						resetRect();
						penClear();
						gPenDown = 0;
						xOld = -1;
						yOld = -1;
						if (mEventListener != null) {
							mEventListener.onButtonEvent(BUTTON_CANCEL);
						}
					} else {
						int x = touch.mX;
						int y = touch.mY;
						int p = touch.mP;
						
						// Applied after dateOperation's scaling, e.g. y 100 becomes 55.
						if (mPadType == L500P) {
							/** 500P offset */
							y = y - 45;
						}
						// An x of -1 ends the stroke just like an up event.
						if (x != -1) {
							if (touch.mType == TOUCH_UP) {
								// Negative coordinates from scaling are not drawn, e.g. raw x 100
								// gives (100-160)/3 = -20.
								if (x >= 0) {
									if ((xOld != x) || (yOld != y)) {
										penMove((short) x, (short) y, (short) p);
									}
								}
								gPenDown = 0;
								penUp();
							} else {
								// gPenDown 0 means lifted. The first down sample sets it to 1 and
								// starts a path; the next two only update xOld and yOld while
								// counting to 3, and drawing with penMove starts at the fourth
								// sample.
								if (gPenDown == 0) {
									gPenDown = 1;
									penDown((short) x, (short) y, (short) p);
								} else {
									if ((gPenDown > 2) && (x >= 0)) {
										if ((xOld != x) || (yOld != y)) {
											penMove((short) x, (short) y, (short) p);
										}
									}
									// Updated for every down sample, including skipped ones, so an
									// up event at the same position adds no segment.
									xOld = x;
									yOld = y;
									pOld = p;

									gPenDown++;
								}
							}
						} else {
							gPenDown = 0;
							penUp();
						}
					}
				} else if (msg.what == CLOSE_EVENT) {
					// disconnect also clears strokes and the drawn bitmap.
					disconnect();
				}
			}
		};
		
		IntentFilter filter = new IntentFilter(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(mUsbReceiver, filter);
	}
	
	/**
	 * Compute rectangle range 
	 * @param x
	 * @param y
	 */
	private void computeRect(float x, float y) {
		int margin = 15;
		
		if (x < mMaxRect.left) {
			mMaxRect.left = (int)x - margin;
		}
		
		if (x > mMaxRect.right) {
			mMaxRect.right = (int)x + margin;
		}
		
		if (y < mMaxRect.top) {
			mMaxRect.top = (int)y - margin;
		}
		
		if (y > mMaxRect.bottom) {
			mMaxRect.bottom = (int)y + margin;
		}
			
		// Margins can push past the image edge, e.g. x 5 gives left -10, clamped here to 0.
		mMaxRect.left = Math.max(mMaxRect.left, 0);
		mMaxRect.top = Math.max(mMaxRect.top, 0);
		
		switch (mPadType) {
		case L370:
			mMaxRect.right = Math.min(mMaxRect.right, (L370_HW_PAD_WIDTH - 1));
			mMaxRect.bottom = Math.min(mMaxRect.bottom, (L370_HW_PAD_HEIGHT -1));
			break;
		case L500:
			mMaxRect.right = Math.min(mMaxRect.right, (L500_HW_PAD_WIDTH - 1));
			mMaxRect.bottom = Math.min(mMaxRect.bottom, (L500_HW_PAD_HEIGHT -1));
			break;
		case L500P:
			mMaxRect.right = Math.min(mMaxRect.right, (L500P_HW_PAD_WIDTH - 1));
			mMaxRect.bottom = Math.min(mMaxRect.bottom, (L500P_HW_PAD_HEIGHT -1));
			break;
		default:
			break;
		}
	}
	
	/**
	 * Reset maxRect
	 */
	private void resetRect() {
		if (mMaxRect == null) {
			mMaxRect = new Rect();
		}
		
		if (mMaxRect != null) {
			switch (mPadType) {
			case L370:
				mMaxRect.left = L370_HW_PAD_WIDTH;
				mMaxRect.top = L370_HW_PAD_HEIGHT;
				break;
			case L500:
				mMaxRect.left = L500_HW_PAD_WIDTH;
				mMaxRect.top = L500_HW_PAD_HEIGHT;
				break;
			case L500P:
				mMaxRect.left = L500P_HW_PAD_WIDTH;
				mMaxRect.top = L500P_HW_PAD_HEIGHT;
				break;
			default:
				break;
			}
			
			mMaxRect.right = 0;
			mMaxRect.bottom = 0;
		}
	}
	
	/**
	 * @param listen
	 */
    public void setOnEventListener(EventListener listen) {
    	// The listener is called on mHidHandler's thread.
    	mEventListener = listen;
	}
    
    /**
     * Negative types fail at once. Otherwise the old connection is closed first, which also ends
     * its polling thread. A changed type recycles the bitmap and allocates one of the new size; a
     * type above 2 leaves mCanvasBitmap null, so nothing is drawn and saveImage returns false.
     * Returns true only when a connection is open afterwards.
     */
    public boolean connect(int aPadType) {
    	
    	if (aPadType < 0) {
    		return false;
    	}
    	
    	disconnect();
    	
    	if (mPadType != aPadType) {
    		// 1. 回收原先的bitmap
    		if (mCanvasBitmap != null) {
    			mCanvasBitmap.recycle();
    			mCanvasBitmap = null;
    		}
    		
    		// Dropped so writer wraps the new bitmap instead of drawing into the recycled one.
    		mBitmapCanvas = null;
    		
    		// 2. 根据新的机型重新申请bitmap
			mPadType = aPadType;
			switch (mPadType) {
			case L370:
				mCanvasBitmap = Bitmap.createBitmap(L370_HW_PAD_WIDTH, L370_HW_PAD_HEIGHT,
						Config.ARGB_8888);
				break;
			case L500:
				mCanvasBitmap = Bitmap.createBitmap(L500_HW_PAD_WIDTH, L500_HW_PAD_HEIGHT,
						Config.ARGB_8888);
				break;
			case L500P:
				mCanvasBitmap = Bitmap.createBitmap(L500P_HW_PAD_WIDTH, L500P_HW_PAD_HEIGHT,
						Config.ARGB_8888);
				break;
			default:
				break;
			}
			invalidate();
		}
    	
    	// disconnect has just nulled the connection, so the pad is reopened here; with permission
    	// granted this starts a new polling thread.
    	if (mDeviceConnection == null) {
    		openConnection();
    	}
    	
    	if (mDeviceConnection != null) {
    		mOperation.OpenLED_c(mDeviceConnection);
    		resetRect();
    		mIsConnect = true;
    		return true;
    	}
    	
    	return false;
    }

    public void disconnect() {
    	// Clearing the flag first ends the polling loop at its next check; nulling the connection
    	// below ends it too, since the thread compares its captured connection with the field.
    	mIsConnect = false;
		if (mDeviceConnection != null) {
			resetRect();
			penClear();
			/** Close LED */
			mOperation.CloseLED_c(mDeviceConnection);
			mDeviceConnection.close();
			mDeviceConnection = null;
		}
	}
	
    /**
     * Clear Pad
     */
    public void clearPad() {
    	// Does nothing when no pad is connected.
    	if (mDeviceConnection != null) {
    		mOperation.ClearLCD_c(mDeviceConnection);
    	}
    }
    
	/**
	 * Set file path
	 * 
	 * @param aFileDir
	 */
	public void setFilePath(String aFileDir) {
		// The folder is created now; the stored path gets its trailing slash only when OK saves.
		File dir = new File(aFileDir);
		if ((dir != null) && (!dir.exists())) {
			dir.mkdirs();
		}
		
		mFileDir = aFileDir;
	}
	
	/**
	 * Set clip stroke
	 * 
	 * @param aIsFitBitmap
	 */
	public void setClipStroke(boolean aIsFitBitmap) {
		// When true, saveImage crops to mMaxRect whenever that rect holds at least one point.
		mIsFitBitmap = aIsFitBitmap;
	}
	
	/**
	 * Query device info.
	 * 
	 * @return PenDeviceInfo
	 */
	public PenDeviceInfo queryDeviceInfo() {
		// Returns null without a connection. The pad type here is read from the device and is
		// separate from mPadType set by connect.
		PenDeviceInfo deviceInfo = null;
		if (mDeviceConnection != null) {
			deviceInfo = new PenDeviceInfo();
			deviceInfo.mPenID = mOperation.GetZC_penID_c(mDeviceConnection);
			deviceInfo.mPadID = mOperation.GetZC_padID_c(mDeviceConnection);
			deviceInfo.mPadType = mOperation.GetZC_pad_type_c(mDeviceConnection);
		}
		
		return deviceInfo;
	}
	
	/**
	 * Set stroke width by width level
	 * 
	 * @param aWidthLevel
	 */
	public void setStrokeWidth(int aWidthLevel) {
		// Preset so an unknown level falls back to 5.0; the new width shows at the next redraw,
		// since writer rebuilds the paint.
		mStrokeWidth = STROKE_WIDTH_LEVEL_3;
		switch (aWidthLevel) {
		case STROKE_PEN_WIDTH_LEVEL_1:
			mStrokeWidth = STROKE_WIDTH_LEVEL_1;
			break;
		case STROKE_PEN_WIDTH_LEVEL_2:
			mStrokeWidth = STROKE_WIDTH_LEVEL_2;
			break;
		case STROKE_PEN_WIDTH_LEVEL_3:
			mStrokeWidth = STROKE_WIDTH_LEVEL_3;
			break;
		case STROKE_PEN_WIDTH_LEVEL_4:
			mStrokeWidth = STROKE_WIDTH_LEVEL_4;
			break;
		case STROKE_PEN_WIDTH_LEVEL_5:
			mStrokeWidth = STROKE_WIDTH_LEVEL_5;
			break;
		default:
			break;
		}
	}
	
	/**
	 * Set stroke color
	 * 
	 * @param aColor
	 */
	public void setStrokeColor(int aColor) {
		// Because initPaint reads mDefaultColor on every redraw, the new color applies to all
		// strokes, including ones already drawn.
		mDefaultColor = aColor;
		if (mPaint != null) {
			mPaint.setColor(mDefaultColor);
		} else {
			initPaint();
		}
	}
	
	/**
	 * Set background color
	 * 
	 * @param aColor
	 */
	public void setBackgroundColor(int aColor) {
		// Does not call the View implementation; writer fills the bitmap with this color on each
		// draw. Saved JPEG and BITMAP files still use white.
		mBackgroundColor = aColor;
		invalidate();
	}
	
	/**
	 * Set stroke style
	 * 
	 * @param aStrokeStyle
	 * 			Fixed/Pressure
	 */
	public void setStrokeStyle(int aStrokeStyle) {
		mStrokeStyle = aStrokeStyle;
	}
	
	/**
	 * Save image format
	 * 
	 * @param aImageFormat
	 *            Bitmap/jpeg/png
	 */
	public void saveImageFormat(int aImageFormat) {
		// CLEAR mode wipes the bitmap to transparent before the fill. Strokes stay in mPaths and
		// come back the next time writer runs.
		mImageFormat = aImageFormat;
		
		if (mBitmapCanvas != null) {
			mBitmapCanvas.drawColor(mBackgroundColor, PorterDuff.Mode.CLEAR);
			mBitmapCanvas.drawColor(mBackgroundColor);
		}
	}
	
	/**
	 * Save all strokes as an image file
	 * 
	 * @param aImageFormat
	 * @param aFilePath
	 * @return
	 */
	public boolean saveImage(int aImageFormat, String aFilePath) {
		// Each branch repaints the stored strokes into a new bitmap of the pad size instead of
		// copying mCanvasBitmap, optionally crops to mMaxRect and recycles both copies. The crop
		// for rect (85,35,115,65) is 30x30 taken from (85,35). The rect is reset on every path
		// out, so a second save with no new strokes writes the whole image.
		if (mCanvasBitmap != null) {
			boolean saved = false;
			switch (aImageFormat) {
			case IMAGE_FORMAT_BITMAP:
			{
				Bitmap saveBitmap = null;
				switch (mPadType) {
				case L370:
					saveBitmap = writerPic(Bitmap.createBitmap(L370_HW_PAD_WIDTH,
							L370_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				case L500:
					saveBitmap = writerPic(Bitmap.createBitmap(L500_HW_PAD_WIDTH,
							L500_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				case L500P:
					saveBitmap = writerPic(Bitmap.createBitmap(L500P_HW_PAD_WIDTH,
							L500P_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				default:
					break;
				}
				
				// With clipping on, only the stroke bounds from computeRect are written, or the whole
				// image when none were measured. Both copies are recycled after writing.
				if ((saveBitmap != null)) {
					if (mIsFitBitmap && !mMaxRect.isEmpty()) {
						Bitmap fitBitmap = Bitmap.createBitmap(saveBitmap, mMaxRect.left,
								mMaxRect.top, mMaxRect.width(), mMaxRect.height());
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
				
				} break;
				
			case IMAGE_FORMAT_JPEG:
			{
				Bitmap saveBitmap = null;
				switch (mPadType) {
				case L370:
					saveBitmap = writerPic(Bitmap.createBitmap(L370_HW_PAD_WIDTH,
							L370_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				case L500:
					saveBitmap = writerPic(Bitmap.createBitmap(L500_HW_PAD_WIDTH,
							L500_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				case L500P:
					saveBitmap = writerPic(Bitmap.createBitmap(L500P_HW_PAD_WIDTH,
							L500P_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				default:
					break;
				}
				
				if ((saveBitmap != null)) {
					if (mIsFitBitmap && !mMaxRect.isEmpty()) {
						Bitmap fitBitmap = Bitmap.createBitmap(saveBitmap, mMaxRect.left,
								mMaxRect.top, mMaxRect.width(), mMaxRect.height());
						if (fitBitmap != null) {
							saved = saveJpeg(fitBitmap, aFilePath);
							fitBitmap.recycle();
							fitBitmap = null;
						}
					} else {
						saved = saveJpeg(saveBitmap, aFilePath);
					}
					saveBitmap.recycle();
					saveBitmap = null;
				}
				
			} break;
				
			case IMAGE_FORMAT_PNG:
			{
				// writerPng adds no fill, so the new ARGB_8888 bitmap keeps a transparent
				// background.
				Bitmap saveBitmap = null;
				switch (mPadType) {
				case L370:
					saveBitmap = writerPng(Bitmap.createBitmap(L370_HW_PAD_WIDTH,
							L370_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				case L500:
					saveBitmap = writerPng(Bitmap.createBitmap(L500_HW_PAD_WIDTH,
							L500_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				case L500P:
					saveBitmap = writerPng(Bitmap.createBitmap(L500P_HW_PAD_WIDTH,
							L500P_HW_PAD_HEIGHT, Config.ARGB_8888));
					break;
				default:
					break;
				}
				
				if ((saveBitmap != null)) {
					/** Save */
					if (mIsFitBitmap && !mMaxRect.isEmpty()) {
						Bitmap fitBitmap = Bitmap.createBitmap(saveBitmap, mMaxRect.left,
								mMaxRect.top, mMaxRect.width(), mMaxRect.height());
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
				
			} break;

			default:
				break;
			}
			resetRect();
			return saved;
		}
		
		resetRect();
		return false;
	}
	
	/**
	 * Draw all strokes on a white background
	 * 
	 * @param aBitmap
	 * @return
	 */
	private Bitmap writerPic(Bitmap aBitmap) {
		// Every path is drawn at its own pressure, not averaged with the next one as writer does
		// on screen. mPressures stays index-aligned with mPaths because penUp and penMove add to
		// both lists together.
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
	 * Draw all strokes on a transparent background
	 * 
	 * @param aBitmap
	 * @return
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
	 * Do stroke clear
	 */
	public void doStrokeClear() {
		// Clears strokes and the drawn bitmap, then the pad's LCD when connected.
		penClear();

		/** Clear signature window */
		clearPad();
	}
	
	/**
	 * Save image by bitmap
	 * 
	 * @param aBitmap
	 */
	private boolean saveBitmap(Bitmap aBitmap, String aFilePath) {
		// Writes the bytes from BitmapConverter.CreateGrayBitmapArray unchanged. A null array
		// still leaves an empty file and returns true.
		FileOutputStream fOut = null;
		try {
			fOut = new FileOutputStream(aFilePath);
			BitmapConverter converter = new BitmapConverter();
			// For gray scale color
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
				// fOut is not null here, since an IOException can only come from write, flush or
				// close after the stream was opened.
				fOut.close();
			} catch (IOException ignored) {
			}
		}
		return false;
	}
	
	/**
	 * Save as JPEG format
	 */
	@SuppressLint("WrongThread")
	private boolean saveJpeg(Bitmap aBitmap, String aFilePath) {
		try {
			FileOutputStream fOut = new FileOutputStream(aFilePath);
			// The result is compress's own success flag; if flush or close throws, false is
			// returned instead.
			boolean saved = aBitmap.compress(Bitmap.CompressFormat.JPEG,100, fOut);
			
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
	 * Save as png format
	 * 
	 * @param aBitmap
	 */
	@SuppressLint("WrongThread")
	private boolean savePng(Bitmap aBitmap, String aFilePath) {
		try {
			FileOutputStream fOut = new FileOutputStream(aFilePath);
			// PNG is lossless, so the quality argument of 100 has no effect.
			boolean saved = aBitmap.compress(Bitmap.CompressFormat.PNG,100, fOut);
			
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
	 * Set pen pressure
	 * 
	 * @param aPressure
	 */
	private void setPenPressure(float aPressure) {
		// Example: width 5.0 and pressure factor 0.5 give a 2.5 pixel line with PRESSURE style,
		// 5.0 with FIXED.
		if (mPaint != null) {
			if (mStrokeStyle == STROKE_STYLE_PRESSURE) {
				mPaint.setStrokeWidth(mStrokeWidth * aPressure);
			} else {
				mPaint.setStrokeWidth(mStrokeWidth);
			}
		}
	}
	
	@Override
	protected void onDraw(Canvas aCanvas) {
		super.onDraw(aCanvas);
		if (mCanvasBitmap != null) {
			// The bitmap is drawn unscaled at the top left, at the pad's pixel size whatever the
			// view size.
			aCanvas.drawBitmap(writer(mCanvasBitmap), 0, 0, null);
		}
	}
	
	private void penDown(short x, short y, short pressure) {
		// Raw pressure 200 gives 200/100/4 = 0.5; raw 0 would give zero width, so it is treated as
		// full width 1.
		float fP = (float) pressure / 100 / 4;
		if (fP == 0) {
			fP = 1;
		}
		mStartX = x;
		mStartY = y;
		mStartP = fP;
		mPath = new Path();
		mPath.moveTo(x, y);
		/** Compute MaxRect*/
		computeRect(mStartX, mStartY);
	}
	
	private void penUp() {
		// The path is stored even if it holds only a moveTo; a second penUp without a penDown
		// between stores the same Path object again.
		mPaths.add(mPath);
		mPressures.add(mStartP);
	}
	
	private void penClear() {
		mPath.reset();
		mPath = new Path();
		mPaths.clear();
		mPressures.clear();
		// clear repaints and invalidates only when the bitmap canvas exists, i.e. after the first
		// draw.
		clear();
	}
	
	private void clear() {
		if (mBitmapCanvas != null) {
			mBitmapCanvas.drawColor(mBackgroundColor, PorterDuff.Mode.CLEAR);
			mBitmapCanvas.drawColor(mBackgroundColor);
		} else {
			return;
		}
		
		invalidate();
	}
	
	private void penMove(short x, short y, short pressure) {
		// Each step draws a quadratic curve from the current point halfway towards the new sample.
		// From (0,0), a sample at (10,0) ends the curve at (5,0); a next sample at (20,0) ends it
		// at (12.5,0).
		float fP = (float) pressure / 100 / 4;
		if (fP == 0) {
			fP = 1;
		}
		
		if (mStartP == fP) {
			float cX = (x + mStartX) / 2;
			float cY = (y + mStartY) / 2;
			mPath.quadTo(mStartX, mStartY, cX, cY);
			mStartX = cX;
			mStartY = cY;
			computeRect(mStartX, mStartY);
			mStartP = fP;
		} else {
			float cX = (x + mStartX) / 2;
			float cY = (y + mStartY) / 2;
			mPath.quadTo(mStartX, mStartY, cX, cY);
			mStartX = cX;
			mStartY = cY;
			/** Compute MaxRect*/
			computeRect(mStartX, mStartY);
			mPaths.add(mPath);
			mPressures.add(mStartP);
			mPath = new Path();
			mPath.moveTo(mStartX, mStartY);
			mStartP = fP;
		}
		
		expandDirtyRect(mStartX, mStartY);
		
		gInvalidateCount++;
		// Invalidates on every third move only (counts 3, 6, 9), limited to the dirty rect grown
		// by the stroke width.
		if ((gInvalidateCount % 3) == 0) {
			postInvalidate((int) (mDirtyRect.left - mStrokeWidth),
					(int) (mDirtyRect.top - mStrokeWidth),
					(int) (mDirtyRect.right + mStrokeWidth),
					(int) (mDirtyRect.bottom + mStrokeWidth));
		}
	}
	
	/**
	 * Wraps mCanvasBitmap lazily in writer and is reused on later draws until connect drops it.
	 */
	private Canvas mBitmapCanvas = null;
	
	private Bitmap writer(Bitmap pic) {
		initPaint();
		if (mBitmapCanvas == null) {
			mBitmapCanvas = new Canvas(pic);
		}
		mBitmapCanvas.drawColor(mBackgroundColor);
		
		for(int i=0; i<mPaths.size(); i++){
			if (i<(mPaths.size()-1)) {
				// On screen a stored path is drawn at the mean of its pressure and the next one's,
				// e.g. 0.5 and 1.0 give 0.75; the last stored path uses its own value.
				float pressure = (mPressures.get(i)+mPressures.get(i+1))/2;
				setPenPressure(pressure);
			} else {
				setPenPressure(mPressures.get(i));
			}
			mBitmapCanvas.drawPath(mPaths.get(i), mPaint);
		}
		
		// The stroke that the pen is still drawing comes last, at its current width, once it has
		// a segment.
		setPenPressure(mStartP);
		if ((gPenDown > 0) && (new PathMeasure(mPath, false).getLength() > 0)) {
			mBitmapCanvas.drawPath(mPath, mPaint);
		}
		
		return pic;
	}
	
	private void initPaint() {
		mPaint = new Paint();
		mPaint.setStyle(Paint.Style.STROKE);
		mPaint.setColor(mDefaultColor);
		mPaint.setStrokeWidth(mStrokeWidth);
		mPaint.setDither(true);
		mPaint.setStrokeJoin(Paint.Join.ROUND);
		mPaint.setStrokeCap(Paint.Cap.ROUND);
		mPaint.setAntiAlias(true);
		// The large corner radius rounds the joins between the short quadratic segments.
		mPaint.setPathEffect(new CornerPathEffect(200));
	}
	
	/**
	 * Grows the rect on one side per axis; from its initial (0,0,0,0) a positive x only moves
	 * right.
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
	 * Scans attached devices for a matching ID whose first interface is HID with subclass and
	 * protocol 0. Without permission it registers for the ACTION result and requests it, leaving
	 * the connection null; mUsbReceiver then calls here again. With permission it opens and claims
	 * the interface, passes it to mOperation and starts the polling thread.
	 */
	private void openConnection() {
		if (mUsbManager == null) {
			mUsbManager = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		}
		
		HashMap<String, UsbDevice> deviceList = mUsbManager.getDeviceList();
		UsbDevice device = null;
		UsbInterface intf = null;
		
		if (!deviceList.isEmpty()) {
			for (UsbDevice usbDevice : deviceList.values()) {
				if (usbDevice.getVendorId() == VID &&
						usbDevice.getProductId() == PID) {
					// Only the first interface is checked
					if (usbDevice.getInterfaceCount() > 0) {
						intf = usbDevice.getInterface(0);
						if ((intf.getInterfaceClass() == UsbConstants.USB_CLASS_HID)
								&& intf.getInterfaceSubclass() == 0
								&& intf.getInterfaceProtocol() == 0) {
							mUsbDevice = usbDevice;
							if (!mUsbManager.hasPermission(mUsbDevice)) {
								IntentFilter filter = new IntentFilter(ACTION);
								mContext.registerReceiver(mUsbReceiver, filter);
								mPermissionIntent = PendingIntent.getBroadcast(
										mContext, 0,
										new Intent(ACTION), 0);
								mUsbManager.requestPermission(mUsbDevice, mPermissionIntent);
							} else {
								device = usbDevice;
								mDeviceConnection = mUsbManager.openDevice(device);
								
								// If the interface cannot be claimed, the connection is closed and
								// dropped, and the next device is tried.
								if (!mDeviceConnection.claimInterface(intf, true)) {
									mDeviceConnection.close();
									mDeviceConnection = null;
									continue;
								}
								mInterface = intf;
								mOperation.getEndpoint(mDeviceConnection, mInterface);
								workThread();
							}
						}
					}
				}
			}
		}
	}
	
	/**
	 * A granted permission result reopens the pad, which also starts polling; any detach broadcast
	 * disconnects whatever pad is open. Attach broadcasts are ignored.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context aContext, Intent aIntent) {
			String action = aIntent.getAction();

			if (ACTION.equals(action)) {
				// Locks the receiver object itself.
				synchronized (this) {
					UsbDevice usbDevice = aIntent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

					if (aIntent.getBooleanExtra(
							UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
						if (usbDevice != null) {
							if (mDeviceConnection == null) {
								openConnection();
							}
						}
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				disconnect();
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
			}
		}
	};
	
	public void workThread(){
		// The loop polls the pad until disconnect clears mIsConnect or the connection that the
		// thread was started for is closed or replaced, so only one thread reads the pad.
		// Touch events are handed to the handler instead of being drawn here, because drawing
		// state must only change on the thread that owns the handler.
		final UsbDeviceConnection connection = mDeviceConnection;
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Set inside the thread so polling also runs when the connection came from the
				// constructor or the permission callback rather than from connect.
				mIsConnect = true;
				while((connection == mDeviceConnection) && (mIsConnect)){
					String sRet = mOperation.GetHW_padData_c(connection);
					TouchEvent event = dateOperation(sRet);
					if ((event != null) && (mHidHandler != null)) {
						Message msg = mHidHandler.obtainMessage();
	                    msg.obj = event;
	                    msg.what = TOUCH_EVENT;
	                    mHidHandler.sendMessage(msg);
					}
				}
			}
		});
		
		thread.start();
	}
	
	/**
	 * Parses "type,x,y,pressure" reports. Coordinates are offset and divided by 3, e.g. raw x 460
	 * gives (460-160)/3 = 100 and raw y 340 gives (340-190)/3 = 50. A change of type to 0 hits the
	 * default case and yields nothing; the next type 0 report with pressure becomes a down event.
	 * Repeated type 3 reports also yield nothing.
	 */
	public TouchEvent dateOperation(String sRet){
		TouchEvent event = null;
		int type = 0;
		int x = 0;
		int y = 0;
		int p = 0;
		String[] sXY = sRet.split(",");
		type = Integer.parseInt(sXY[0]);
		x = ((Integer.parseInt(sXY[1])-160)/3);
		y = ((Integer.parseInt(sXY[2])-190)/3);
		p = Integer.parseInt(sXY[3]);
		
		if (mPreTouchStatus != type) {
			int preTouchStatus = mPreTouchStatus;
			mPreTouchStatus = type;
			switch(type) {
			// Raw types 1 and 2 stand for the Cancel and OK presses on the pad, the TOUCH_CANCEL and
			// TOUCH_OK values that the handler tests for.
			case TOUCH_CANCEL:
				event = new TouchEvent();
				event.mType = TOUCH_CANCEL;
				break;
			case TOUCH_OK:
				event = new TouchEvent();
				event.mType = TOUCH_OK;
				break;
			case TOUCH_UP:
				// An up that directly follows OK or Cancel is dropped, so releasing a button does
				// not end a stroke in the handler.
				if(TOUCH_CANCEL != preTouchStatus && TOUCH_OK != preTouchStatus){
					event = new TouchEvent();
					event.mType = TOUCH_UP;
					event.mX = x;
					event.mY = y;
					event.mP = p;
				}
				break;
			default:
				break;
			}
		} else if (mPreTouchStatus == 0 && p != 0) {
			event = new TouchEvent();
			event.mType = TOUCH_DOWN;
			event.mX = x;
			event.mY = y;
			event.mP = p;
		}
		return event;
	}
    
	/**
	 * Listener for event callback
	 */
	public interface EventListener {
    	
		/**
    	 * When the button press event
    	 * 
    	 * @param aButton OK/Cancel
    	 */
    	public void onButtonEvent(int aButton);
	}
	
}
