/*
 * Callbacks reporting when a receiver is added, removed or times out.
 */
package com.galdevo.galdevo;

public interface EZServiceEvent {
    public void serverDidConnect(ClientTcp c);
    public void serverDidDisconnect(ClientTcp c);
    public void serverDidTimeout(ClientTcp c);
}
