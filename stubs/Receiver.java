/*
 * Stand-in for the desktop receiver, which this project does not have: it answers the find and each
 * audio datagram and writes the PCM to a WAV file.
 *
 * java stubs/Receiver.java PORT TYPE NAME OUT.wav
 */
import java.io.RandomAccessFile;
import java.net.*;
import java.nio.*;

public class Receiver {

    public static void main(String[] args) throws Exception {
        byte[] hello = (args[1] + " " + args[2]).getBytes();
        byte[] buffer = new byte[65536];
        int data = 0, packets = 0;
        try (DatagramSocket socket = new DatagramSocket(Integer.parseInt(args[0]));
             RandomAccessFile wav = new RandomAccessFile(args[3], "rw")) {
            wav.setLength(0);
            while(true){
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                socket.receive(packet);
                if(packet.getLength() >= 40){
                    String header = new String(buffer, 0, 40);
                    int rate = Integer.parseInt(header.substring(15, 20));
                    int bits = Integer.parseInt(header.substring(20, 25));
                    int channels = Integer.parseInt(header.substring(25, 30));
                    int samples = Integer.parseInt(header.substring(30, 35));
                    int frame = channels * bits / 8;
                    wav.seek(44 + data);
                    wav.write(buffer, 40, samples * frame);
                    data += samples * frame;
                    // Rewritten each time, so the file is whole whenever this stops.
                    ByteBuffer h = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN).put("RIFF".getBytes());
                    h.putInt(data + 36).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1);
                    h.putShort((short) channels).putInt(rate).putInt(rate * frame).putShort((short) frame);
                    h.putShort((short) bits).put("data".getBytes()).putInt(data);
                    wav.seek(0);
                    wav.write(h.array());
                    System.out.println("packet " + ++packets + ": " + samples + " samples at " + rate + " Hz");
                }
                socket.send(new DatagramPacket(hello, hello.length, packet.getSocketAddress()));
            }
        }
    }
}
