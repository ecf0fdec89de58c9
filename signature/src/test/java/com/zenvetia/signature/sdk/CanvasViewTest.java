package com.zenvetia.signature.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.view.View;

import com.zenvetia.signature.stubs.HwPad;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** CanvasView with the stand-in HW pad, as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class CanvasViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Activity activity;
    private HwPad pad;
    private CanvasView view;
    private final List<Integer> buttons = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pad = new HwPad("PAD-0042", "L500P", "PEN-7");
    }

    @After
    public void tearDown() {
        if (view != null) {
            // Releases the pad between tests; view is null when a test never created one.
            view.disconnect();
        }
    }

    /** Plugs the pad in with permission, creates the view and connects it for the model. */
    private void open(int model) {
        pad.plugIn(true);
        view = new CanvasView(activity);
        // Collects each button code reported by the view, in order.
        view.setOnEventListener(buttons::add);
        assertTrue(view.connect(model));
    }

    /** Raw pad units of a view pixel: the inverse of dateOperation's scaling. */
    private static int raw(int pixel, int offset) {
        // Exact inverse of the view's scaling: raw(100, 160) is 460, and (460 - 160) / 3 gives
        // pixel 100 back.
        return pixel * 3 + offset;
    }

    /**
     * A stroke of the given samples from (x0, y) to the right, 10 pixels apart, then pen up. It
     * starts with the pen hovering (no pressure), as between strokes on the pad.
     */
    private void stroke(int samples, int x0, int y, int pressure) {
        // Pressure 0 first, so the stroke starts hovering.
        pad.pen(raw(x0, 160), raw(y, 190), 0);
        for (int i = 0; i < samples; i++) {
            // The pressure varies a little along the stroke, as a hand's does.
            pad.pen(raw(x0 + 10 * i, 160), raw(y, 190), pressure + 4 * i);
        }
        pad.penUp(raw(x0 + 10 * (samples - 1), 160), raw(y, 190));
    }

    private static int darkPixels(Bitmap bitmap) {
        int dark = 0;
        for (int y = 0; y < bitmap.getHeight(); y++) {
            for (int x = 0; x < bitmap.getWidth(); x++) {
                int c = bitmap.getPixel(x, y);
                // Alpha above 128 skips the transparent pixels of a PNG, and the channel limits
                // count only near-black ink, so coloured ink or background is never counted.
                if (Color.alpha(c) > 128 && Color.red(c) < 100 && Color.green(c) < 100 && Color.blue(c) < 100) {
                    dark++;
                }
            }
        }
        return dark;
    }

    private Bitmap saved(int format, String name) {
        String path = new File(folder.getRoot(), name).getPath();
        assertTrue(view.saveImage(format, path));
        return BitmapFactory.decodeFile(path);
    }

    @Test
    public void openTurnsTheLedOnAndConnectsForTheModel() {
        open(CanvasView.L500P);
        assertTrue(pad.isLedOn());
        assertEquals(420, saved(CanvasView.IMAGE_FORMAT_PNG, "a.png").getHeight());
        // A model that it has no size for leaves the view nothing to draw.
        assertTrue(view.connect(3));
        // Connecting succeeds, and drawing must still not throw although there is nothing to draw.
        view.draw(new Canvas(Bitmap.createBitmap(800, 490, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void withoutPermissionItAsksAndOpensWhenGranted() throws Exception {
        pad.plugIn(false);
        view = new CanvasView(activity);
        assertTrue(pad.isPermissionRequested());
        // Without permission the view has no device to query, so the info is null until it is
        // granted.
        assertNull(view.queryDeviceInfo());
        pad.allowPermission();
        assertNotNull(view.queryDeviceInfo());
    }

    @Test
    public void okSavesTheSignatureClearsAndReportsOk() {
        open(CanvasView.L500P);
        view.setFilePath(folder.getRoot().getPath());
        stroke(8, 100, 250, 400);
        pad.ok();
        // Lifting the pen from OK sends an up right after it, which must not draw.
        pad.penUp(raw(300, 160), raw(300, 190));
        // Events reach the view asynchronously; asserting before this could see none of them.
        pad.waitForHost();

        assertEquals(List.of(CanvasView.BUTTON_OK), buttons);
        assertEquals(1, pad.getLcdClears());
        // OK writes ppsign.jpg into the directory set above.
        Bitmap file = BitmapFactory.decodeFile(new File(folder.getRoot(), "ppsign.jpg").getPath());
        assertEquals(800, file.getWidth());
        assertTrue(darkPixels(file) > 100);
        // OR-ing in the low four bits of each channel lets JPEG drift of up to 15 below white
        // still equal Color.WHITE; the alpha must already be 0xFF.
        assertEquals(Color.WHITE, file.getPixel(5, 5) | 0x0f0f0f);
        assertEquals(0, darkPixels(saved(CanvasView.IMAGE_FORMAT_PNG, "after.png")));

        // With clipping on and nothing signed, the whole page is saved.
        view.setClipStroke(true);
        // Clipping with no stroke since the last save falls back to the whole 800-wide page.
        pad.ok();
        pad.waitForHost();
        assertEquals(List.of(CanvasView.BUTTON_OK, CanvasView.BUTTON_OK), buttons);
        assertEquals(800, BitmapFactory.decodeFile(new File(folder.getRoot(), "ppsign.jpg").getPath()).getWidth());
    }

    @Test
    public void aFileThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        open(CanvasView.L370);
        File taken = folder.newFile("taken");
        // The path names an existing regular file, so the signature cannot be written and OK must
        // not be reported.
        view.setFilePath(taken.getPath());
        stroke(8, 100, 250, 400);
        pad.ok();
        pad.waitForHost();
        assertEquals(List.of(), buttons);
        for (int format = CanvasView.IMAGE_FORMAT_BITMAP; format <= CanvasView.IMAGE_FORMAT_PNG; format++) {
            // Nothing can be created under a regular file, so every format must fail; this loop
            // assumes the format constants run contiguously from BITMAP to PNG.
            assertFalse(view.saveImage(format, new File(taken, "a").getPath()));
        }
    }

    @Test
    public void cancelClearsAndReportsCancel() {
        open(CanvasView.L370);
        stroke(8, 100, 250, 400);
        pad.cancel();
        pad.waitForHost();

        assertEquals(List.of(CanvasView.BUTTON_CANCEL), buttons);
        assertEquals(0, darkPixels(saved(CanvasView.IMAGE_FORMAT_PNG, "a.png")));
    }

    @Test
    public void signingDrawsTheStrokeInItsColourOnTheBackground() {
        open(CanvasView.L370);
        view.setStrokeColor(Color.RED);
        view.setBackgroundColor(Color.YELLOW);
        // A zigzag that turns back at every sample, between y 100 and 300, its pressure changing
        // at each. Each move goes halfway from the last point toward the sample, so drawn in order
        // the stroke swings between about y 167 and 233; two samples of one side in a row, out of
        // order or lost, swing it out past y 150 or 250.
        for (int i = 0; i < 120; i++) {
            // Pressure cycles through 400 to 560 in steps of 40.
            pad.pen(raw(100 + 5 * i, 160), raw(i % 2 == 0 ? 100 : 300, 190), 400 + 40 * (i % 5));
        }
        pad.penUp(raw(695, 160), raw(300, 190));
        pad.waitForHost();

        Bitmap screen = Bitmap.createBitmap(800, 490, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        assertEquals(Color.YELLOW, screen.getPixel(5, 5));
        int red = 0;
        for (int y = 0; y < 490; y++) {
            for (int x = 150; x < 680; x++) {
                int c = screen.getPixel(x, y);
                red += c == Color.RED ? 1 : 0;
                // Every pixel outside the band y 150 to 250 must be background, so a lost or
                // reordered sample that swings the curve outward fails here; x 150 to 680 skips
                // the stroke's ends.
                assertTrue("ink at " + x + "," + y, c == Color.YELLOW || (y > 150 && y < 250));
            }
        }
        assertTrue(red > 1000);
    }

    @Test
    public void aStrokeAtASteadyPressureShowsAsItIsDrawnAndIsClippedWhole() {
        open(CanvasView.L370);
        pad.pen(raw(100, 160), raw(250, 190), 0);
        for (int i = 0; i < 8; i++) {
            // No pen up here, so the ink must show while the stroke is still open.
            pad.pen(raw(100 + 10 * i, 160), raw(250, 190), 400);
        }
        pad.waitForHost();
        Bitmap screen = Bitmap.createBitmap(800, 490, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        assertTrue(darkPixels(screen) > 100);

        pad.penUp(raw(170, 160), raw(250, 190));
        pad.waitForHost();
        view.setClipStroke(true);
        // The bounds of the whole stroke, from x 100 to about 160: not only of its first point.
        assertTrue(saved(CanvasView.IMAGE_FORMAT_PNG, "a.png").getWidth() > 60);
    }

    @Test
    public void pressureStyleWidensTheStrokeAndFixedStyleDoesNot() {
        open(CanvasView.L370);
        view.setStrokeWidth(CanvasView.STROKE_PEN_WIDTH_LEVEL_1);
        view.setStrokeStyle(CanvasView.STROKE_STYLE_FIXED);
        stroke(8, 100, 250, 1600);
        pad.waitForHost();
        int fixed = darkPixels(saved(CanvasView.IMAGE_FORMAT_PNG, "fixed.png"));

        view.doStrokeClear();
        view.setStrokeStyle(CanvasView.STROKE_STYLE_PRESSURE);
        stroke(8, 100, 250, 1600);
        pad.waitForHost();
        int pressure = darkPixels(saved(CanvasView.IMAGE_FORMAT_PNG, "pressure.png"));

        assertTrue(fixed > 0);
        // At pressures from 1600 up, pressure style must paint well over three times the ink of
        // the fixed width.
        assertTrue(pressure > 3 * fixed);
    }

    @Test
    public void saveImageWritesAGrayBitmapWholeOrClippedToTheStroke() throws Exception {
        open(CanvasView.L500);
        stroke(8, 100, 250, 400);
        pad.waitForHost();

        Bitmap whole = saved(CanvasView.IMAGE_FORMAT_BITMAP, "whole.bmp");
        byte[] file = Files.readAllBytes(new File(folder.getRoot(), "whole.bmp").toPath());
        // A BMP file starts with the ASCII bytes BM.
        assertEquals("BM", new String(file, 0, 2, StandardCharsets.US_ASCII));
        assertEquals(800, whole.getWidth());
        assertEquals(450, whole.getHeight());
        assertTrue(darkPixels(whole) > 100);
        assertEquals(Color.WHITE, whole.getPixel(5, 5));

        // Each save resets the bounds: the clip takes those of the strokes after it.
        stroke(8, 100, 250, 400);
        pad.waitForHost();
        view.setClipStroke(true);
        Bitmap clipped = saved(CanvasView.IMAGE_FORMAT_BITMAP, "clipped.bmp");
        // The bounds of the stroke from x 100 to 160, with a margin of 15 around them.
        assertTrue(clipped.getWidth() > 60 && clipped.getWidth() < 100);
        assertTrue(clipped.getHeight() < 40);
        assertTrue(darkPixels(clipped) > 100);
    }

    @Test
    public void queryDeviceInfoReadsThePadsIds() {
        open(CanvasView.L500P);
        PenDeviceInfo info = view.queryDeviceInfo();
        assertEquals("PEN-7", info.mPenID);
        assertEquals("PAD-0042", info.mPadID);
        assertEquals("L500P", info.mPadType);
    }

    @Test
    public void doStrokeClearClearsTheStrokesAndThePad() {
        open(CanvasView.L370);
        stroke(8, 100, 250, 400);
        pad.waitForHost();
        view.doStrokeClear();

        assertEquals(1, pad.getLcdClears());
        assertEquals(0, darkPixels(saved(CanvasView.IMAGE_FORMAT_PNG, "a.png")));
    }

    @Test
    public void disconnectTurnsTheLedOffAndCloses() {
        open(CanvasView.L370);
        view.disconnect();
        assertFalse(pad.isLedOn());
        assertNull(view.queryDeviceInfo());
    }

    @Test
    public void leavingTheWindowDisconnects() {
        open(CanvasView.L370);
        // Attaching and then replacing the view detaches it, which must disconnect and unregister
        // the detach receiver.
        activity.setContentView(view);
        activity.setContentView(new View(activity));
        assertFalse(pad.isLedOn());
        Intent detached = new Intent(UsbManager.ACTION_USB_DEVICE_DETACHED);
        assertFalse(shadowOf(activity.getApplication()).hasReceiverForIntent(detached));
        // Attaching again registers the receiver again.
        activity.setContentView(view);
        assertTrue(shadowOf(activity.getApplication()).hasReceiverForIntent(detached));
    }

    @Test
    public void unpluggingDisconnects() {
        open(CanvasView.L370);
        pad.unplug();
        assertNull(view.queryDeviceInfo());
    }

    @Test
    public void aStrokeIsDrawnFromItsFourthSample() {
        open(CanvasView.L370);
        stroke(3, 100, 250, 400);
        pad.waitForHost();
        // With three samples nothing is drawn yet, so the PNG stays transparent at a point the
        // fourth sample would cover.
        assertEquals(0, Color.alpha(saved(CanvasView.IMAGE_FORMAT_PNG, "three.png").getPixel(108, 250)));

        // The fourth sample draws a curve from the first point toward it: x 100 to 115.
        stroke(4, 100, 250, 400);
        pad.waitForHost();
        assertTrue(Color.alpha(saved(CanvasView.IMAGE_FORMAT_PNG, "four.png").getPixel(108, 250)) > 200);
    }

    @Test
    public void theL500PShiftsStrokesUpBy45() {
        open(CanvasView.L500P);
        stroke(8, 100, 200, 400);
        pad.waitForHost();

        Bitmap file = saved(CanvasView.IMAGE_FORMAT_PNG, "a.png");
        // Drawn at y 200 on the pad, the line lands at 155 and leaves 200 transparent.
        assertTrue(Color.alpha(file.getPixel(150, 155)) > 128);
        assertEquals(0, Color.alpha(file.getPixel(150, 200)));
    }
}
