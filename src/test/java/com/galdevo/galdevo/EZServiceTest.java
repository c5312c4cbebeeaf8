/*
 * Exercises EZService through the binder that Host exposes, with fake receivers on free loopback
 * ports that answer "OK". It checks the datagram layout each receiver gets and that binder lookups
 * and deletes match clients by host address rather than by name or port. It also checks that a
 * delete during a pending exchange followed by an add leaves a single stream, that an unanswering
 * receiver is dropped after its timeout, and what onDestroy, a null start intent and sendMessage
 * do.
 */
package com.galdevo.galdevo;

import static org.junit.Assert.*;

import android.media.AudioRecord;

import java.io.*;
import java.lang.reflect.Field;
import java.net.*;
import java.util.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EZServiceTest {

    /** Fewer bytes than a read asks for. */
    private final byte[] pcm = new byte[2000];
    private final Host host = new Host(pcm);
    private final List<Host.Receiver> receivers = host.receivers;
    /**
     * Loopback with port 1: it matches every receiver added below by host, though nothing listens
     * at its port.
     */
    private final ClientTcp other = new ClientTcp("other", "MAC", InetAddress.getLoopbackAddress(), 1);

    private ClientTcp add(String name) throws Exception {
        // Port 0 lets the system pick a free port, which the client then targets.
        ClientTcp c = new ClientTcp(name, "WINDOWS", other.serverAddr, host.receiver(0, "OK").socket.getLocalPort());
        host.binder.addServer(c);
        return c;
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void addServerStreamsHeaderAndPcmToEveryReceiver() throws Exception {
        new Random(1).nextBytes(pcm);
        ClientTcp a = add("a");
        ClientTcp b = add("b");
        host.waitFor(() -> receivers.get(0).count > 2 && receivers.get(1).count > 2);
        for(Host.Receiver r : receivers){
            // Read the way stubs/Receiver parses it, substring 15-20 gives rate 44100, 20-25 gives
            // 16 bits, 25-30 gives one channel and 30-35 gives 1000 samples; after the 40-byte
            // header come the 2000 pcm bytes, which are 1000 mono 16-bit samples.
            assertTrue(new String(r.last, 0, 40).matches("\\d{12}1004410000016000010100000002"));
            assertArrayEquals(pcm, Arrays.copyOfRange(r.last, 40, r.last.length));
        }
        assertTrue(a.isConnected && b.isConnected);
    }

    @Test
    public void binderCallsMatchByHostAndDeleteStopsRecording() throws Exception {
        final List<String> events = new ArrayList<>();
        host.binder.setCallbacks(new EZServiceEvent() {
            public void serverDidConnect(ClientTcp c) { events.add("connect " + c.getName()); }
            public void serverDidDisconnect(ClientTcp c) { events.add("disconnect " + c.getName()); }
            public void serverDidTimeout(ClientTcp c) { }
        });
        assertFalse(host.binder.isServerEnable(other));
        assertNull(host.binder.getServer(other));
        ClientTcp a = add("a");
        ClientTcp b = add("b");
        // other differs in name and port from both, yet it matches, and getServer returns b, the
        // latest added.
        assertTrue(host.binder.isServerEnable(other));
        assertSame(b, host.binder.getServer(other));
        assertEquals(2, host.binder.serverCount());
        // a answers late, so the delete comes while the recording thread waits for it
        receivers.get(0).delay = 300;
        int sent = receivers.get(0).count;
        host.waitFor(() -> receivers.get(0).count > sent);
        // Deletes every entry on other's host at once.
        host.binder.deleteServer(other);
        assertEquals(0, host.binder.serverCount());
        // Disconnects come newest first.
        assertEquals(Arrays.asList("connect a", "connect b", "disconnect b", "disconnect a"), events);
        host.waitFor(() -> !EZService.IS_SERVICE_RUNNING);
        assertFalse(a.isConnected || b.isConnected);
    }

    @Test
    public void addAfterDeleteDuringAnExchangeKeepsOneStream() throws Exception {
        add("a");
        receivers.get(0).delay = 300;
        host.waitFor(() -> receivers.get(0).count > 0);
        host.binder.deleteServer(other);
        // b is added while the old recording thread may still be waiting on a's late reply.
        add("b");
        Thread.sleep(1000);
        // one stream sends at most 44 reads of 1000 samples a second
        assertTrue(receivers.get(1).count <= 50);
    }

    @Test
    public void receiverTimingOutAfterAnEarlierOneIsDeletedIsRemoved() throws Exception {
        add("a");
        // nothing answers there, so the recording thread waits 6 s for it
        host.binder.addServer(new ClientTcp("b", "MAC", InetAddress.getByName("127.0.0.2"), 1));
        // The delete comes while the thread waits on b, which is at another host and so is not
        // deleted.
        Thread.sleep(500);
        host.binder.deleteServer(other);
        // This passes only once b's 6 s timeout removes it; waitFor allows about 10 s.
        host.waitFor(() -> host.binder.serverCount() == 0);
    }

    @Test(expected = SocketException.class)
    public void onDestroyClosesEveryReceiverAndEndsRecording() throws Exception {
        ClientTcp a = add("a");
        host.waitFor(() -> receivers.get(0).count > 0);
        // Reflection reads the private recorder to check that it was released.
        Field recorder = EZService.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        AudioRecord record = (AudioRecord) recorder.get(host.service.get());
        host.service.destroy();
        assertEquals(AudioRecord.STATE_UNINITIALIZED, record.getState());
        assertFalse(EZService.IS_SERVICE_RUNNING);
        assertEquals(0, host.binder.serverCount());
        // onDestroy closed a's socket, so sending throws the expected SocketException.
        a.sendData(new DatagramPacket(pcm, 1, other.serverAddr, 1));
    }

    @Test
    public void nullIntentIsBoundableAndSendMessage() {
        EZService service = host.service.get();
        // A null intent, as on a sticky restart, is accepted.
        assertEquals(EZService.START_STICKY, service.onStartCommand(null, 0, 1));
        service.IsBoundable();
        assertEquals("I bind like butter", ShadowToast.getTextOfLatestToast());
        // With no writer set, the message is dropped without error.
        service.sendMessage("dropped");
        StringWriter written = new StringWriter();
        service.out = new PrintWriter(written);
        service.sendMessage("hello");
        assertEquals("hello" + System.lineSeparator(), written.toString());
    }
}
