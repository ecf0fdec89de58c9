/*
 * Runs one JUnit test under Robolectric that puts a CanvasView and a TabletView in one Activity
 * and connects them to an HwPad as L370 and a PenTablet as E640. It then signs a stroke and
 * presses OK on each device, reads both devices' info and disconnects. The HW pad view writes its
 * own image on OK, while the tablet image is written by the listener. main runs that test and
 * turns the JUnit result into the process exit code.
 */
package com.zenvetia.signature.example;

import android.app.Activity;
import android.widget.LinearLayout;

import com.zenvetia.signature.Define;
import com.zenvetia.signature.sdk.CanvasView;
import com.zenvetia.signature.sdk.PenDeviceInfo;
import com.zenvetia.signature.stubs.HwPad;
import com.zenvetia.signature.stubs.PenTablet;
import com.zenvetia.signature.veikk.sdk.TabletView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;

/**
 * Example app: one Activity with a CanvasView for the HW pad (L370) and a TabletView for the pen
 * tablet (E640), each signed on and saved with its OK button. Robolectric is its Android host,
 * and the pads are the stand-ins from stubs/; main starts it through Robolectric's runner.
 */
@RunWith(RobolectricTestRunner.class)
public class SignatureExample {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(SignatureExample.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        // The exit status is 0 only when every test passed and 1 otherwise, so a script can check
        // the run.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        HwPad pad = new HwPad("PAD-0001", "L370", "PEN-0001");
        PenTablet tablet = new PenTablet("E640", "SN-0001", 20000, 12000, 2);
        pad.plugIn(true);
        tablet.plugIn(true);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        LinearLayout layout = new LinearLayout(activity);
        layout.setOrientation(LinearLayout.VERTICAL);
        final CanvasView canvasView = new CanvasView(activity);
        final TabletView tabletView = new TabletView(activity);
        layout.addView(canvasView, new LinearLayout.LayoutParams(800, 490));
        layout.addView(tabletView, new LinearLayout.LayoutParams(800, 420));
        activity.setContentView(layout);
        // Runs the pending main-looper work so the content view is attached before the views
        // connect.
        ShadowLooper.idleMainLooper();

        File padDir = new File("target/signatures/hw-pad").getAbsoluteFile();
        final File tabletFile = new File("target/signatures/pen-tablet/sign.png").getAbsoluteFile();
        canvasView.setFilePath(padDir.getPath());
        tabletView.setFilePath(tabletFile.getParent());
        canvasView.setOnEventListener(button -> {
            if (button == CanvasView.BUTTON_OK) {
                // The view has already written ppsign.jpg under padDir on OK; the listener only
                // prints its path.
                System.out.println("HW pad OK: saved " + new File(padDir, "ppsign.jpg"));
            }
        });
        tabletView.setOnEventListener(button -> {
            if (button == Define.BUTTON_OK) {
                // TabletView saves nothing on OK by itself, so the listener writes the PNG to this
                // path.
                tabletView.saveImage(Define.IMAGE_FORMAT_PNG, tabletFile.getPath());
                System.out.println("Pen tablet OK: saved " + tabletFile);
            }
        });
        System.out.println("HW pad connected: " + canvasView.connect(CanvasView.L370));
        System.out.println("Pen tablet connected: " + tabletView.connect(Define.E640));

        // A short wave on each pad, then OK
        pad.pen(460, 940, 0);
        // After a hover sample at zero pressure, x runs from 460 to 1660 in steps of 60, y cycles
        // through 940, 1030, 1120 and 1210, and pressure rises from 300 to 700.
        for (int i = 0; i <= 20; i++) {
            pad.pen(460 + 60 * i, 940 + (i % 4) * 90, 300 + 20 * i);
        }
        pad.penUp(1660, 940);
        pad.ok();
        // Blocks until the host has handled the pad's events, so the OK save and listener have run
        // before the tablet is signed.
        pad.waitForHost();

        for (int i = 0; i <= 20; i++) {
            // x runs from 4000 to 16000 in steps of 600, ending where leave lifts the pen; y
            // cycles from 5000 to 6800, and pressure goes from 2000 to 4000.
            tablet.touch(4000 + 600 * i, 5000 + (i % 4) * 600, 2000 + 100 * i);
        }
        tablet.leave(16000, 5000);
        // Key bit 2 is pressed and released, and the listener saves only when the reported code
        // equals Define.BUTTON_OK.
        tablet.key(2, true);
        tablet.key(2, false);
        tablet.waitForHost();

        PenDeviceInfo padInfo = canvasView.queryDeviceInfo();
        System.out.println("HW pad: pad ID " + padInfo.mPadID + ", pad type " + padInfo.mPadType
                + ", pen ID " + padInfo.mPenID);
        PenDeviceInfo tabletInfo = tabletView.queryDeviceInfo();
        // For the tablet, the pad ID field holds its vid and the pen ID field its pid, and the
        // model comes padded, hence the trim.
        System.out.println("Pen tablet: vid " + tabletInfo.mPadID + ", pid " + tabletInfo.mPenID
                + ", model " + tabletInfo.mPadType.trim());

        canvasView.disconnect();
        tabletView.disconnect();
        System.out.println("Disconnected: HW pad LED " + (pad.isLedOn() ? "on" : "off")
                + ", pen tablet " + (tablet.isHeld() ? "held" : "released"));
    }
}
