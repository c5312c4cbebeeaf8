/*
 * Operations the service's binder offers for managing receivers, event callbacks and starting or
 * stopping audio capture.
 */
package com.galdevo.galdevo;

public interface EZServiceInterface {
    public void setCallbacks(EZServiceEvent callbacks);
    public boolean isServerEnable(ClientTcp c);
    public void addServer(ClientTcp c);
    public ClientTcp getServer(ClientTcp c);
    public int serverCount();
    public void deleteServer(ClientTcp c);
    public void start();
    public void stop();
}
