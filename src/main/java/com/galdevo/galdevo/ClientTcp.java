package com.galdevo.galdevo;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketTimeoutException;

/**
 * A desktop receiver (typeMachine WINDOWS, MAC or other), reached through its own UDP socket.
 */
public class ClientTcp {

    InetAddress serverAddr;
    int port;
    boolean isConnected;
    String typeMachine;
    private String name;
    private DatagramSocket socket;

    public ClientTcp(String name, String typeMachine, InetAddress serverAddr, int port) {
        this.name = name;
        this.typeMachine = typeMachine;
        this.serverAddr = serverAddr;
        this.port = port;
    }

    public String getName() {
        return name;
    }

    public void sendData(DatagramPacket packet) throws IOException {
        if(socket == null){
            socket = new DatagramSocket();
            socket.setSoTimeout(6000);
        }
        socket.send(packet);
    }

    // The answer goes to a buffer of its own: the packet's buffer is sent to every client.
    public void receiveData(DatagramPacket packet) throws IOException, MyException {
        try {
            socket.receive(new DatagramPacket(new byte[64], 64));
        } catch(SocketTimeoutException e){
            throw new MyException(name + " did not answer");
        }
    }

    public void close() {
        if(socket != null){
            socket.close();
        }
    }
}
