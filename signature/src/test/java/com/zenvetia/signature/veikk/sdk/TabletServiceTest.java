/*
 * Checks TabletService alone against a PenTablet in the Robolectric application. It covers reading
 * the tablet's descriptors, delivering pen reports once started, writing pen-mode and clear
 * commands, and reporting attach and detach statuses. Each test builds a fresh service and tablet,
 * and tearDown stops the service so no tablet stays held into the next test.
 */
package com.zenvetia.signature.veikk.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.zenvetia.signature.stubs.PenTablet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/** TabletService on its own, with the stand-in pen tablet. */
@RunWith(RobolectricTestRunner.class)
public class TabletServiceTest {
    private TabletService service;
    private PenTablet tablet;

    @Before
    public void setUp() {
        service = new TabletService(RuntimeEnvironment.getApplication());
        tablet = new PenTablet("E640", "SN-0001", 20000, 12000, 2);
    }

    @After
    public void tearDown() {
        service.stopService();
    }

    @Test
    public void availableTabletReadsTheTabletsDescriptors() {
        // Nothing is plugged in yet, so there is no tablet to describe.
        assertNull(service.availableTablet());
        tablet.plugIn(true);
        TabletContext context = service.availableTablet();
        assertEquals("2feb", context.vid);
        assertEquals("1", context.pid);
        assertEquals("E640", context.model.trim());
        assertEquals("SN-0001", context.sn.trim());
        assertEquals(20000, context.logicWidth);
        assertEquals(12000, context.logicHeight);
        assertEquals(2, context.pointBytes);
        // Reading the descriptors does not leave the device held.
        assertFalse(tablet.isHeld());
    }

    @Test
    public void startedServiceDeliversReportsAndOnlyTheFirstLeave() {
        tablet.plugIn(true);
        List<TabletData> received = new ArrayList<>();
        service.setDataReceiveListener(received::add);
        assertTrue(service.startService());
        tablet.touch(10000, 6000, 4096);
        tablet.leave(10000, 6000);
        tablet.leave(10000, 6000);
        // Three leaves in a row give a single Leave report, so the list holds the touch and one
        // leave.
        tablet.leave(10000, 6000);
        tablet.waitForHost();

        assertEquals(2, received.size());
        TabletData touch = received.get(0);
        assertEquals(TabletData.PenState_Move, touch.penState);
        assertEquals(10000, touch.logicX);
        assertEquals(6000, touch.logicY);
        // Raw pressure 4096 arrives as 0.5 of full scale, within 0.001.
        assertEquals(0.5, touch.pressure, 0.001);
        assertEquals(TabletData.PenState_Leave, received.get(1).penState);
    }

    @Test
    public void penModeAndClearSignAreWrittenToTheTablet() {
        tablet.plugIn(true);
        // A stop right after a start ends the new reader thread, which throws nothing.
        List<Throwable> thrown = Collections.synchronizedList(new ArrayList<>());
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // During the start-stop loop, any exception a reader thread throws is collected instead of
        // printed. The earlier handler is restored in finally so later tests keep it.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> thrown.add(e));
        try {
            for (int i = 0; i < 20; i++) {
                assertTrue(service.startService());
                service.stopService();
            }
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(Collections.emptyList(), thrown);
        // Twenty quick start-stop cycles must end with the device released.
        assertFalse(tablet.isHeld());

        assertTrue(service.startService());
        assertTrue(service.changePenMode(TabletService.PEN_MODE_BOTH));
        assertTrue(service.clearSign());
        // Commands are recorded in write order, with the pen-mode change first and the clear
        // second, each eight bytes long.
        assertArrayEquals(new byte[] {9, 1, 6, 0, 0, 0, 0, 0}, tablet.getCommands().get(0));
        assertArrayEquals(new byte[] {9, 15, 1, 0, 0, 0, 0, 0}, tablet.getCommands().get(1));

        service.stopService();
        assertFalse(tablet.isHeld());
        // After stopService, clearSign returns false.
        assertFalse(service.clearSign());
    }

    @Test
    public void attachAsksPermissionAndReportsOneDetachReportsZero() {
        List<Integer> statuses = new ArrayList<>();
        service.setStatusChangedListener(statuses::add);
        tablet.plugIn(false);
        // The service registered at construction, so plugging in without permission makes it
        // request permission, and its listener gets 1 for the attach and 0 for the unplug.
        assertTrue(tablet.isPermissionRequested());
        tablet.unplug();
        assertEquals(Arrays.asList(1, 0), statuses);
    }
}
