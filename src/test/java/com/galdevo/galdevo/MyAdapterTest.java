/*
 * Checks MyAdapter's rows and its position lookup over a list it shares with the test.
 */
package com.galdevo.galdevo;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.*;

import java.net.InetAddress;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MyAdapterTest {

    @Test
    public void rowShowsNameAndIconForTypeAndStateAndPositionFindsListedClients() {
        String[] types = {"WINDOWS", "MAC", "LINUX"};
        int[] icons = {R.drawable.windows_client_gray, R.drawable.windows_client_green, R.drawable.mac_client_gray,
                R.drawable.mac_client_green, R.drawable.undef_client_gray, R.drawable.undef_client_green};
        ArrayList<ClientTcp> clients = new ArrayList<>();
        MyAdapter adapter = new MyAdapter(RuntimeEnvironment.getApplication(), R.layout.list_entry, clients);
        // i/2 picks WINDOWS, WINDOWS, MAC, MAC, LINUX, LINUX, and odd i are connected, so icons
        // alternate gray and green; LINUX shows the undef icons.
        for(int i = 0; i < 6; i++){
            // Added before getView, so the adapter reads the list it was given as that list grows.
            clients.add(new ClientTcp("n" + i, types[i / 2], InetAddress.getLoopbackAddress(), 1));
            clients.get(i).isConnected = i % 2 == 1;
            View row = adapter.getView(i, null, null);
            assertEquals("n" + i, ((TextView) row.findViewById(R.id.label)).getText().toString());
            assertEquals(icons[i], shadowOf(((ImageView) row.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        }
        assertEquals(5, adapter.getPositionOfClient(clients.get(5)));
        // Same name as the first row but a new object with another type and no address, so it is
        // not found and -1 comes back.
        assertEquals(-1, adapter.getPositionOfClient(new ClientTcp("n0", "MAC", null, 1)));
    }
}
