/*
 * Shows registered receivers in a list view, one row per ClientTcp, with an icon for its machine
 * type and connection state and its name as the label. The adapter reads the ArrayList it was
 * given on every call, so changes to that list appear once the view is refreshed.
 */
package com.galdevo.galdevo;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

class MyAdapter extends ArrayAdapter<ClientTcp> {

    private ArrayList<ClientTcp> clients;

    public MyAdapter(Context context, int textViewResourceId, ArrayList<ClientTcp> objects) {
        super(context, textViewResourceId, objects);
        this.clients = objects;
    }

    /**
     * Uses indexOf, and so ClientTcp's equals; returns -1 when the client is not in the list.
     */
    public int getPositionOfClient(ClientTcp clientTcp) {
        return clients.indexOf(clientTcp);
    }

    @Override
    public int getCount() {
        return clients.size();
    }

    @Override
    public ClientTcp getItem(int position) {
        return clients.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        // Inflates only when no recycled row is offered; a recycled row has its icon and label
        // overwritten below.
        if(v == null){
            LayoutInflater vi;
            vi = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            v = vi.inflate(R.layout.list_entry, null);
        }
        ImageView img = v.findViewById(R.id.icon);
        // Any typeMachine other than WINDOWS or MAC gets the generic icon, and a null typeMachine
        // throws NullPointerException here.
        if(clients.get(position).typeMachine.equals("WINDOWS")){
            if(clients.get(position).isConnected)
                img.setImageResource(R.drawable.windows_client_green);
            else
                img.setImageResource(R.drawable.windows_client_gray);
        } else if(clients.get(position).typeMachine.equals("MAC")){
            if(clients.get(position).isConnected)
                img.setImageResource(R.drawable.mac_client_green);
            else
                img.setImageResource(R.drawable.mac_client_gray);
        } else {
            if(clients.get(position).isConnected)
                img.setImageResource(R.drawable.undef_client_green);
            else
                img.setImageResource(R.drawable.undef_client_gray);
        }
        TextView tv = v.findViewById(R.id.label);
        tv.setText(clients.get(position).getName());
        return v;
    }
}
