/*
 * Exercises TabletView's saving with no tablet attached. The view is laid out at 800 by 420,
 * connected for E640 so its canvas exists, given a 1000 by 1000 logic context and fed one stroke
 * of TabletData straight into drawSign. The tests check each format's background, the BMP header,
 * clipping to the stroke bounds and that an unwritable path gives false.
 */
package com.zenvetia.signature.veikk.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.view.View;

import com.zenvetia.signature.Define;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

/** A signature drawn through TabletView as the program draws it, saved in each format. */
@RunWith(RobolectricTestRunner.class)
public class TabletViewSaveTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private TabletView view;

    @Before
    public void setUp() {
        view = new TabletView(RuntimeEnvironment.getApplication());
        // Measure and layout give the view its 800 by 420 size, which saved checks every image
        // against.
        view.measure(View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(420, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 800, 420);
        // No tablet is plugged in: connect fails, but still allocates the canvas for the model.
        view.connect(Define.E640);
        TabletContext context = new TabletContext();
        context.logicWidth = 1000;
        context.logicHeight = 1000;
        // With a 1000 by 1000 logic area, a report scales to the view as x times 0.8 and y times
        // 0.42, so logic y 500 lands on view y 210.
        view.setTabletContext(context);
        for (int i = 0; i < 10; i++) {
            // Ten moves go from logic x 200 to 560 in steps of 40, which is view x 160 to 448,
            // with pressure rising from 0.3 to 0.48.
            view.drawSign(report(TabletData.PenState_Move, 200 + 40 * i, 500, 0.3 + 0.02 * i));
        }
        // The Leave report lifts the pen and closes the stroke.
        view.drawSign(report(TabletData.PenState_Leave, 0, 0, 0));
    }

    private static TabletData report(int state, int x, int y, double pressure) {
        TabletData data = new TabletData();
        data.dataType = TabletData.DataType_Pen;
        data.penState = state;
        data.logicX = x;
        data.logicY = y;
        data.pressure = pressure;
        return data;
    }

    private Bitmap saved(int format, String name) {
        String path = new File(folder.getRoot(), name).getPath();
        assertTrue(view.saveImage(format, path));
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        assertEquals(800, bitmap.getWidth());
        assertEquals(420, bitmap.getHeight());
        return bitmap;
    }

    /** The stroke runs from x 160 to 472 at y 210: dark there, the given background away from it. */
    private static void assertStrokeOn(Bitmap bitmap, int background) {
        int stroke = bitmap.getPixel(300, 210);
        // A stroke pixel is nearly opaque and dark in red.
        assertTrue(Color.alpha(stroke) > 200 && Color.red(stroke) < 100);
        // For white, OR-ing in 0x0f0f0f lifts any channel at 0xF0 or above to 0xFF, so a JPEG
        // pixel such as 0xFFF4F8F2 still equals white; a transparent background must match
        // exactly.
        assertEquals(background, bitmap.getPixel(300, 100) | (background == 0 ? 0 : 0x0f0f0f));
    }

    @Test
    public void bitmapIsAGrayBmpOnWhite() throws Exception {
        Bitmap bitmap = saved(Define.IMAGE_FORMAT_BITMAP, "sign.bmp");
        byte[] file = Files.readAllBytes(new File(folder.getRoot(), "sign.bmp").toPath());
        assertEquals('B', file[0]);
        assertEquals('M', file[1]);
        assertStrokeOn(bitmap, Color.WHITE);
    }

    @Test
    public void jpegIsOnWhite() {
        assertStrokeOn(saved(Define.IMAGE_FORMAT_JPEG, "sign.jpg"), Color.WHITE);
    }

    @Test
    public void pngIsOnTransparent() {
        assertStrokeOn(saved(Define.IMAGE_FORMAT_PNG, "sign.png"), Color.TRANSPARENT);
    }

    @Test
    public void clipStrokeSavesOnlyTheStrokeBounds() {
        view.setClipStroke(true);
        String path = new File(folder.getRoot(), "clip.png").getPath();
        assertTrue(view.saveImage(Define.IMAGE_FORMAT_PNG, path));
        Bitmap bitmap = BitmapFactory.decodeFile(path);
        // The bounds of the stroke from x 160 to about 416, with a margin of 15 around them.
        assertTrue(bitmap.getWidth() > 250 && bitmap.getWidth() < 320);
        // A single horizontal stroke plus its margin stays under 40 pixels high.
        assertTrue(bitmap.getHeight() < 40);
        // The save reset the bounds: saving again gives the whole image.
        saved(Define.IMAGE_FORMAT_PNG, "again.png");
    }

    @Test
    public void aFileThatCannotBeWrittenIsNotReportedAsSaved() throws Exception {
        File taken = folder.newFile("taken");
        // Tries every format constant from IMAGE_FORMAT_BITMAP up to IMAGE_FORMAT_PNG.
        for (int format = Define.IMAGE_FORMAT_BITMAP; format <= Define.IMAGE_FORMAT_PNG; format++) {
            // The parent of this path is a regular file, so nothing can be created under it and
            // each save must return false.
            assertFalse(view.saveImage(format, new File(taken, "sign").getPath()));
        }
    }
}
