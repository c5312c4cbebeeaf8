/*
 * Stands in for the Android side of the app in tests: one created EZService whose binder both the
 * tests and bindService get, a mock microphone feeding fixed pcm, and UDP receivers on loopback.
 * deliver and waitFor pump the main looper and hand started intents to the service in order. Tests
 * call close after each run to stop the service and the receiver threads.
 */
package com.galdevo.galdevo;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.*;
import android.os.*;

import java.net.*;
import java.util.*;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Plays the Android host: EZService for bindService and startService, a mic giving pcm at the real
 * rate, and receivers.
 */
class Host {

    final Application app = RuntimeEnvironment.getApplication();
    final ServiceController<EZService> service = Robolectric.buildService(EZService.class).create();
    final EZServiceInterface binder = (EZServiceInterface) service.get().onBind(null);
    final List<Receiver> receivers = new ArrayList<>();

    Host(byte[] pcm) {
        // bindService from any activity then connects to this same binder, so the tests and
        // ActivityFind share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, EZService.class), (IBinder) binder);
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Copies the whole pcm whatever size is asked, so pcm must be no longer than a
                // read.
                System.arraycopy(pcm, 0, data, offset, pcm.length);
                // 88200 bytes per second is 44100 16-bit mono samples; 2000 bytes park about 22.7
                // ms.
                LockSupport.parkNanos(pcm.length * 1000000000L / 88200);
                return pcm.length;
            }
        });
    }

    // Robolectric lists bindService's intent, which has no action, as started too
    List<String> deliver() {
        // Runs posted UI work first, such as runOnUiThread bodies and service callbacks, so the
        // actions they start are queued.
        shadowOf(Looper.getMainLooper()).idle();
        List<String> actions = new ArrayList<>();
        for(Intent i; (i = shadowOf(app).getNextStartedService()) != null; ){
            if(i.getAction() != null){
                actions.add(i.getAction());
                // Each action runs in the order it was started, as onStartCommand would receive
                // it.
                service.withIntent(i).startCommand(0, 0);
            }
        }
        return actions;
    }

    List<String> waitFor(BooleanSupplier condition) throws InterruptedException {
        List<String> actions = deliver();
        for(int i = 0; !condition.getAsBoolean(); i++){
            // 200 polls of 50 ms give about 10 s before failing.
            assertTrue("timed out", i < 200);
            Thread.sleep(50);
            actions.addAll(deliver());
        }
        return actions;
    }

    // answers each datagram with hello, an audio one after delay ms
    Receiver receiver(int port, String hello) throws Exception {
        // Port 0 picks a free port; a fixed port such as the find port must be free.
        Receiver r = new Receiver(new DatagramSocket(port, InetAddress.getLoopbackAddress()), hello);
        receivers.add(r);
        r.start();
        return r;
    }

    void close() {
        service.destroy();
        // Closing a socket makes its pending receive throw, which ends the thread.
        receivers.forEach(r -> r.socket.close());
    }

    static class Receiver extends Thread {
        final DatagramSocket socket;
        final String hello;
        /**
         * Written by tests and read by the thread, hence volatile; count and last change only for
         * audio datagrams.
         */
        volatile int delay, count;
        volatile byte[] last;

        Receiver(DatagramSocket socket, String hello) {
            this.socket = socket;
            this.hello = hello;
        }

        @Override
        public void run() {
            try {
                while(true){
                    DatagramPacket p = new DatagramPacket(new byte[65536], 65536);
                    socket.receive(p);
                    // Datagrams at least as long as the 40-byte header count as audio; the 4-byte
                    // FIND gets only the reply.
                    if(p.getLength() >= 40){
                        last = Arrays.copyOf(p.getData(), p.getLength());
                        count++;
                        // The delay holds back the reply, so a delay over the client's 6 s timeout
                        // makes it time out.
                        Thread.sleep(delay);
                    }
                    // hello.length() counts chars, which equals the byte count for ASCII replies.
                    socket.send(new DatagramPacket(hello.getBytes(), hello.length(), p.getSocketAddress()));
                }
            } catch(Exception closed){
            }
        }
    }
}
