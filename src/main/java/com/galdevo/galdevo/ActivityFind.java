/*
 * Lists desktop receivers found on the network and lets the user start or stop streaming to each
 * through EZService. onCreate starts the service with a start action and binds to it. Once bound,
 * this activity registers as the service's callbacks, so taps go to the service's add and delete
 * calls and its connect, disconnect and timeout events come back here. A find click sends a UDP
 * query from a background thread, then replaces the shared clients list on the UI thread; the
 * adapter shows that same list. The service goes to the foreground when the first stream connects
 * and stops recording when the stream count drops to zero.
 */
package com.galdevo.galdevo;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.ArrayList;

public class ActivityFind extends Activity implements EZServiceEvent, ServiceConnection,
        AdapterView.OnItemClickListener, View.OnClickListener {

    /**
     * Port the FIND query is sent to; the test's fake receiver listens here too.
     */
    public static final int PORT = 50005;

    /**
     * Backing list of the adapter; only the UI thread changes its contents, and each change is
     * followed by notifyDataSetChanged.
     */
    private ArrayList<ClientTcp> clients = new ArrayList<>();
    private MyAdapter adapter;
    /**
     * Set in onServiceConnected; onDestroy checks it for null because the bind may not have
     * completed.
     */
    private EZServiceInterface service;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_find);
        // The adapter holds the clients list itself, so later changes to it show after
        // notifyDataSetChanged.
        adapter = new MyAdapter(this, R.layout.list_entry, clients);
        ListView list = findViewById(R.id.list);
        list.setAdapter(adapter);
        list.setOnItemClickListener(this);
        findViewById(R.id.find).setOnClickListener(this);
        // This intent reaches the service's onStartCommand, while the bind below gives the binder
        // used for every later call.
        sendAction("ACTION.START_ACTION");
        bindService(new Intent(this, EZService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        service = (EZServiceInterface) binder;
        service.setCallbacks(this);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A tap toggles: if the service already holds an entry for this receiver it is deleted,
        // otherwise this client is added and streaming to it begins.
        ClientTcp c = adapter.getItem(position);
        if(service.getServer(c) != null){
            service.deleteServer(c);
        } else {
            service.addServer(c);
        }
    }

    @Override
    public void onClick(View v) {
        find(((EditText) findViewById(R.id.address)).getText().toString());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unbindService(this);
        // Leaving while a stream runs keeps the service in the foreground; with no stream, or when
        // the bind never completed, the service is asked to leave the foreground.
        if(service == null || service.serverCount() == 0){
            sendAction("ACTION.STOPFOREGROUND_ACTION");
        }
    }

    private void sendAction(String action) {
        startService(new Intent(this, EZService.class).setAction(action));
    }

    // Each answer holds a machine type and a name; the find ends after a second without one.
    private void find(final String address) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Collected off the UI thread and handed over whole, so clients is only touched on
                // the UI thread.
                final ArrayList<ClientTcp> found = new ArrayList<>();
                try (DatagramSocket socket = new DatagramSocket()) {
                    // Each receive waits at most one second; the resulting SocketTimeoutException,
                    // an IOException, is how the loop below ends.
                    socket.setSoTimeout(1000);
                    byte[] ask = "FIND".getBytes();
                    socket.send(new DatagramPacket(ask, ask.length, InetAddress.getByName(address), PORT));
                    while(true){
                        DatagramPacket answer = new DatagramPacket(new byte[256], 256);
                        socket.receive(answer);
                        // Split at the first space: the answer "MAC Studio" gives type "MAC" and
                        // name "Studio", and the reply's source address and port become the
                        // client's target.
                        String[] words = new String(answer.getData(), 0, answer.getLength()).split(" ", 2);
                        found.add(new ClientTcp(words[1], words[0], answer.getAddress(), answer.getPort()));
                    }
                } catch(IOException e){
                    System.out.println("find ended: " + e);
                }
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // Replaces the previous results, so a receiver that no longer answers
                        // drops out of the list.
                        clients.clear();
                        for(ClientTcp c : found){
                            // A receiver already streaming is listed as the service's own entry.
                            clients.add(service.isServerEnable(c) ? service.getServer(c) : c);
                        }
                        adapter.notifyDataSetChanged();
                    }
                });
            }
        }).start();
    }

    // The callbacks may come on the recording thread.
    private void refresh(final String toast) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(toast != null){
                    Toast.makeText(ActivityFind.this, toast, Toast.LENGTH_LONG).show();
                }
                adapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void serverDidConnect(ClientTcp c) {
        // The count already includes c, so 1 means this is the first stream and the service goes
        // to the foreground.
        if(service.serverCount() == 1){
            sendAction("ACTION.STARTFOREGROUND_ACTION");
        }
        refresh(null);
    }

    @Override
    public void serverDidDisconnect(ClientTcp c) {
        // Zero means the last stream is gone, so the service is told to stop recording.
        if(service.serverCount() == 0){
            sendAction("ACTION.STOP_ACTION");
        }
        refresh(null);
    }

    @Override
    public void serverDidTimeout(ClientTcp c) {
        // The toast names the receiver, for example "Studio timed out".
        refresh(getString(R.string.timed_out, c.getName()));
    }
}
