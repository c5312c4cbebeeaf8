/*
 * Drives ActivityFind against Host's in-process EZService and a fake receiver on the find port
 * that answers "MAC Studio". The fields are built in order: the Host routes bindService to its
 * binder before the activity's setup runs, and opened captures the actions sent during setup.
 * Helpers find the receiver over loopback and toggle the first row, waiting until the stream count
 * and the received audio match. The tests check the row's label and icon, the notification, the
 * actions sent on connect and disconnect, a timeout toast, and what leaving does with and without
 * a stream.
 */
package com.galdevo.galdevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.widget.*;

import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class ActivityFindTest {

    /**
     * Zeroed pcm of 2000 bytes; these tests look at actions and rows, not at the audio.
     */
    private final Host host = new Host(new byte[2000]);
    private final Host.Receiver receiver = host.receiver(ActivityFind.PORT, "MAC Studio");
    private final ActivityController<ActivityFind> screen = Robolectric.buildActivity(ActivityFind.class).setup();
    private final List<String> opened = host.deliver();
    private final ListView list = screen.get().findViewById(R.id.list);

    public ActivityFindTest() throws Exception {
    }

    @After
    public void tearDown() {
        host.close();
    }

    /**
     * Resource id the first row's icon was made from; gray means idle and green means streaming.
     */
    private int icon() {
        ImageView icon = list.getAdapter().getView(0, null, list).findViewById(R.id.icon);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private void find() throws Exception {
        ((EditText) screen.get().findViewById(R.id.address)).setText("127.0.0.1");
        screen.get().findViewById(R.id.find).performClick();
        host.waitFor(() -> list.getCount() == 1);
    }

    private List<String> tap(int streaming) throws Exception {
        list.performItemClick(null, 0, 0);
        // The receiver's count rises only on audio datagrams, so this also waits for the stream to
        // reach it; returns the actions started meanwhile.
        return host.waitFor(() -> host.binder.serverCount() == streaming && receiver.count > 0);
    }

    @Test
    public void openingStartsTheServiceFindListsTheReceiverAndLeavingEndsIt() throws Exception {
        assertEquals(Arrays.asList("ACTION.START_ACTION"), opened);
        find();
        TextView label = list.getAdapter().getView(0, null, list).findViewById(R.id.label);
        assertEquals("Studio", label.getText().toString());
        assertEquals(R.drawable.mac_client_gray, icon());
        screen.destroy();
        assertEquals(Arrays.asList("ACTION.STOPFOREGROUND_ACTION"), host.deliver());
        // With nothing streaming, the service stops itself on STOPFOREGROUND_ACTION.
        assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
    }

    @Test
    public void tapStreamsWithItsNotificationAndSecondTapStops() throws Exception {
        find();
        assertEquals(Arrays.asList("ACTION.STARTFOREGROUND_ACTION"), tap(1));
        assertEquals(R.drawable.mac_client_green, icon());
        ShadowService shadow = shadowOf(host.service.get());
        Notification n = shadow.getLastForegroundNotification();
        assertEquals(1337, shadow.getLastForegroundNotificationId());
        assertEquals("EZ Mic", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("is running ...", n.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(R.drawable.ic_notification, n.getSmallIcon().getResId());
        assertEquals(ActivityFind.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        // A fresh find keeps the green icon because the result is swapped for the service's
        // connected entry.
        find();
        assertEquals(R.drawable.mac_client_green, icon());
        assertEquals(Arrays.asList("ACTION.STOP_ACTION"), tap(0));
        assertEquals(R.drawable.mac_client_gray, icon());
        // Stopping the last stream leaves the foreground but keeps the service.
        assertTrue(shadow.isForegroundStopped() && !shadow.isStoppedBySelf());
    }

    @Test
    public void receiverThatStopsAnsweringIsGrayedAndNamed() throws Exception {
        find();
        tap(1);
        // Longer than the client's 6 s receive timeout, so the service drops this receiver.
        receiver.delay = 9000;
        host.waitFor(() -> host.binder.serverCount() == 0);
        // Runs the posted refresh so the toast exists.
        host.deliver();
        assertEquals(R.drawable.mac_client_gray, icon());
        assertEquals("Studio timed out", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void leavingWhileStreamingKeepsTheService() throws Exception {
        find();
        tap(1);
        screen.destroy();
        int sent = receiver.count;
        // Audio keeps arriving after the activity is gone, and no action is sent.
        assertEquals(Arrays.asList(), host.waitFor(() -> receiver.count > sent));
    }
}
