/*
 * Runs TabletView end to end with a PenTablet. It covers connecting and its pen-mode command,
 * scaling pen reports from the tablet's logic area to the 800 by 420 view, showing and clipping
 * strokes, the tablet's keys, device info, permission, and release on disconnect or unplug. setUp
 * lays the view out and records every button code the listener gets. tearDown disconnects so no
 * tablet stays held between tests.
 */
package com.zenvetia.signature.veikk.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.view.View;

import com.zenvetia.signature.Define;
import com.zenvetia.signature.sdk.PenDeviceInfo;
import com.zenvetia.signature.stubs.PenTablet;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** TabletView with the stand-in pen tablet, as an app uses it. */
@RunWith(RobolectricTestRunner.class)
public class TabletViewTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TabletView view;
    private final List<Integer> buttons = new ArrayList<>();

    @Before
    public void setUp() {
        view = new TabletView(RuntimeEnvironment.getApplication());
        view.setOnEventListener(buttons::add);
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 420);
    }

    @After
    public void tearDown() {
        view.disconnect();
    }

    /**
     * Plugs in a tablet with the given logic width, height and bytes per coordinate, grants
     * permission and connects the view for E640.
     */
    private PenTablet plugIn(int width, int height, int coordinateBytes) {
        PenTablet tablet = new PenTablet("E640", "SN-0001", width, height, coordinateBytes);
        tablet.plugIn(true);
        assertTrue(view.connect(Define.E640));
        return tablet;
    }

    /** Writes a stroke across the middle of the tablet and saves it as PNG. */
    private Bitmap signAndSave(PenTablet tablet, int width, int height) {
        for (int i = 0; i <= 10; i++) {
            // Eleven samples run from a quarter to three quarters of the width on the middle line,
            // with pressure from 2000 to 3000; on a 20000 by 12000 tablet that is x 5000 to 15000
            // at y 6000.
            tablet.touch(width / 4 + i * width / 20, height / 2, 2000 + 100 * i);
        }
        tablet.leave(width * 3 / 4, height / 2);
        // Waits until the view has handled every report before the image is saved.
        tablet.waitForHost();
        return saved("sign.png");
    }

    private Bitmap saved(String name) {
        String path = new File(folder.getRoot(), name).getPath();
        assertTrue(view.saveImage(Define.IMAGE_FORMAT_PNG, path));
        return BitmapFactory.decodeFile(path);
    }

    /** The stroke is scaled to the view: from x 200 to 600 at y 210. */
    private static void assertStrokeAcrossTheMiddle(Bitmap bitmap) {
        // At 800 by 420, logic x 5000 to 15000 of 20000 maps to view x 200 to 600, and y 6000 of
        // 12000 maps to 210. So x 400 lies on the stroke, y 150 is above it and x 100 is before
        // its start.
        assertTrue(Color.alpha(bitmap.getPixel(400, 210)) > 200);
        assertEquals(0, Color.alpha(bitmap.getPixel(400, 150)));
        assertEquals(0, Color.alpha(bitmap.getPixel(100, 210)));
    }

    @Test
    public void connectOpensTheTabletAndSetsPenMode4() {
        PenTablet tablet = plugIn(20000, 12000, 2);
        assertTrue(tablet.isHeld());
        // The first command connect writes to the tablet is this eight-byte pen-mode command.
        assertArrayEquals(new byte[] {9, 1, 4, 0, 0, 0, 0, 0}, tablet.getCommands().get(0));
        // A model that it has no canvas for takes no pen data.
        assertTrue(view.connect(11));
        // Nothing is asserted after this touch: it must simply be handled without an error.
        tablet.touch(10000, 6000, 2000);
        tablet.waitForHost();
    }

    @Test
    public void connectWithoutATabletFails() {
        assertFalse(view.connect(Define.E640));
    }

    @Test
    public void penReportsBecomeStrokesScaledToTheView() {
        PenTablet tablet = plugIn(20000, 12000, 2);
        assertStrokeAcrossTheMiddle(signAndSave(tablet, 20000, 12000));
    }

    @Test
    public void aTabletWithThreeByteCoordinatesIsScaledToo() {
        // Logic coordinates up to 200000 need three bytes each, and the proportions match the
        // two-byte case, so the same pixels are checked.
        PenTablet tablet = plugIn(200000, 120000, 3);
        assertStrokeAcrossTheMiddle(signAndSave(tablet, 200000, 120000));
    }

    @Test
    public void aStrokeAtASteadyPressureShowsAsItIsDrawnAndIsClippedWhole() {
        PenTablet tablet = plugIn(20000, 12000, 2);
        for (int i = 0; i <= 10; i++) {
            tablet.touch(5000 + i * 1000, 6000, 2000);
        }
        tablet.waitForHost();
        Bitmap screen = Bitmap.createBitmap(800, 420, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(screen));
        // Before any leave, x 300 (logic 7500) already shows dark ink on the screen.
        assertTrue(Color.red(screen.getPixel(300, 210)) < 100);

        tablet.leave(15000, 6000);
        tablet.waitForHost();
        view.setClipStroke(true);
        // The bounds of the whole stroke, from x 200 to about 600: not only of its first point.
        assertTrue(saved("clip.png").getWidth() > 350);
    }

    @Test
    public void theClearKeyClearsTheSignature() {
        PenTablet tablet = plugIn(20000, 12000, 2);
        signAndSave(tablet, 20000, 12000);
        // Pressing key bit 1 is enough to clear the stroke, with no release needed.
        tablet.key(1, true);
        tablet.waitForHost();
        assertEquals(0, Color.alpha(saved("cleared.png").getPixel(400, 210)));
    }

    @Test
    public void releasedKeysGiveOneForClearAndZeroForTheOthers() {
        PenTablet tablet = plugIn(20000, 12000, 2);
        // The key is the lowest bit set: 1 and 3 are Clear, 2 is another key.
        for (int bits : new int[] {1, 2, 3}) {
            // Each key is pressed and then released, and the three keys give exactly three codes.
            tablet.key(bits, true);
            tablet.key(bits, false);
        }
        tablet.waitForHost();
        assertEquals(Arrays.asList(1, 0, 1), buttons);
    }

    @Test
    public void queryDeviceInfoGivesPidVidAndModel() {
        plugIn(20000, 12000, 2);
        PenDeviceInfo info = view.queryDeviceInfo();
        assertEquals("1", info.mPenID);
        // The vid is reported as the pad ID and the pid as the pen ID.
        assertEquals("2feb", info.mPadID);
        assertEquals("E640", info.mPadType.trim());
    }

    @Test
    public void checkPermissionAsksWhenMissing() {
        PenTablet tablet = new PenTablet("E640", "SN-0001", 20000, 12000, 2);
        tablet.plugIn(false);
        // With permission missing, checkPermission returns false and requests it.
        assertFalse(view.checkPermission());
        assertTrue(tablet.isPermissionRequested());
    }

    @Test
    public void disconnectReleasesTheTabletAndALaterUnplugIsQuiet() {
        PenTablet tablet = plugIn(20000, 12000, 2);
        view.disconnect();
        assertFalse(tablet.isHeld());
        // The services that disconnect dropped must not act on the detach broadcast.
        tablet.unplug();
        // Unplugging after a disconnect must leave the device unheld.
        assertFalse(tablet.isHeld());
    }

    @Test
    public void unpluggingStopsTheService() {
        PenTablet tablet = plugIn(20000, 12000, 2);
        // Unplugging while connected releases the device without any disconnect call.
        tablet.unplug();
        assertFalse(tablet.isHeld());
    }
}
