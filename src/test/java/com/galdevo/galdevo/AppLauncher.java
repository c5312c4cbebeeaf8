/*
 * Manual run against a real receiver at the address given by the address property: finds
 * receivers, streams a tone to each for the given number of seconds, then stops them and closes
 * the screen, printing each step.
 */
package com.galdevo.galdevo;

import android.widget.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

/**
 * The README's start (not run by the test command): finds, streams a 441 Hz tone, stops.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void run() throws Exception {
        byte[] tone = new byte[8820];
        // i counts bytes, so sample n = i/2 gives sin(2π·441·n/44100): 441 Hz at 44100 samples a
        // second, written as 4410 little-endian 16-bit samples, 0.1 s of sound.
        for(int i = 0; i < tone.length; i += 2){
            short sample = (short) (8000 * Math.sin(Math.PI * 441 * i / 44100));
            tone[i] = (byte) sample;
            tone[i + 1] = (byte) (sample >> 8);
        }
        Host host = new Host(tone);
        ActivityController<ActivityFind> screen = Robolectric.buildActivity(ActivityFind.class).setup();
        ((EditText) screen.get().findViewById(R.id.address)).setText(System.getProperty("address"));
        screen.get().findViewById(R.id.find).performClick();
        ListView list = screen.get().findViewById(R.id.list);
        host.waitFor(() -> list.getCount() > 0);
        long end = System.currentTimeMillis() + 1000 * Long.getLong("seconds");
        // end is fixed once, so only the first pass waits: rows are started, stream until end, are
        // clicked again to stop, and are then printed as stopped.
        for(String step : new String[] {"found", "streaming", "stopped"}){
            for(int i = 0; i < list.getCount(); i++){
                ClientTcp c = (ClientTcp) list.getItemAtPosition(i);
                System.out.println(step + ": " + c.getName() + " " + c.typeMachine + (c.isConnected ? " connected" : ""));
                if(!step.equals("stopped")){
                    list.performItemClick(null, i, 0);
                }
            }
            while(System.currentTimeMillis() < end){
                Thread.sleep(100);
                // Runs posted UI work and pending service actions while waiting.
                host.deliver();
            }
        }
        screen.destroy();
        System.out.println("screen closed: " + host.deliver());
    }
}
