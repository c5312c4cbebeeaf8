/*
 * Streams microphone audio as UDP packets to a set of registered receivers, while bound callers
 * manage that set. Callers bind, get LocalBinder from onBind, and call addServer and deleteServer.
 * The first add starts an AudioRecord and a sending thread, and the loop runs until the shared
 * client list is empty. Each pass reads one buffer of 16-bit mono PCM, puts a 40-byte ASCII header
 * in front of it and sends the result to every client, dropping a client whose exchange throws
 * MyException. onStartCommand moves the service into or out of the foreground, and onDestroy
 * closes all clients, waits for the thread and releases the recorder.
 */
package com.galdevo.galdevo;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Binder;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.widget.Toast;

import java.io.IOException;
import java.io.PrintWriter;
import java.net.DatagramPacket;
import java.util.concurrent.CopyOnWriteArrayList;

public class EZService extends Service {

    /**
     * Shared by binder calls and the sending thread. Copy-on-write lets the thread read the list
     * while other threads add or remove entries, but an index taken from size() can be gone by the
     * time get() runs.
     */
    CopyOnWriteArrayList<ClientTcp> clients = new CopyOnWriteArrayList<>();
    /**
     * Loop flag of the sending thread. start sets it; the thread itself clears it when the list
     * empties or a packet cannot be built. Because it is static, every instance of the service
     * shares it.
     */
    public static volatile boolean IS_SERVICE_RUNNING = false;
    private AudioRecord recorder;
    private Thread recordingThread;
    PrintWriter out;
    private EZServiceEvent serviceEvent;

    private int sampleRate = 44100;
    private int channelConfig = AudioFormat.CHANNEL_IN_MONO;
    private int audioFormat = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * Byte size of the recorder's buffer and of each read. With 16-bit mono data, a read of n
     * bytes holds n/2 samples.
     */
    int minBufSize = AudioRecord.getMinBufferSize(sampleRate, channelConfig, audioFormat);
    private long timeOut = 6000L;
    private final IBinder myBinder = new LocalBinder();

    @Override
    public IBinder onBind(Intent intent) {
        System.out.println("I am in Ibinder onBind method");
        return myBinder;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        System.out.println("I am in on create");
    }

    public void IsBoundable(){
        Toast.makeText(this,"I bind like butter", Toast.LENGTH_LONG).show();
    }

    /**
     * Writes a line only when a writer exists and checkError reports no error; checkError also
     * flushes the stream first.
     */
    public void sendMessage(String message){
        if((out != null) && !out.checkError()) {
            System.out.println("in sendMessage" + message);
            out.println(message);
            out.flush();
        }
    }

    //icon in the top left corner
    private int getNotificationIcon() {
        return R.drawable.ic_notification;
    }

    /**
     * Dispatches on the intent's action string, and other or missing actions do nothing. The null
     * check matters because START_STICKY lets the system restart the service with a null intent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);
        if (intent != null && intent.getAction() != null) {
            if (intent.getAction().equals("ACTION.START_ACTION")) {
                System.out.println("I am in on START_ACTION");
            } else if (intent.getAction().equals("ACTION.STARTFOREGROUND_ACTION")) {
                System.out.println("I am in on STARTFOREGROUND_ACTION");
                Intent notificationIntent = new Intent(this, ActivityFind.class);
                // Tapping the notification opens ActivityFind.
                PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);
                Notification notification = new NotificationCompat.Builder(this)
                        .setSmallIcon(getNotificationIcon())
                        .setColor(0xFF008000)
                        .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.mipmap.ic_launcher))
                        .setContentTitle("EZ Mic")
                        .setContentText("is running ...")
                        .setContentIntent(pendingIntent).build();
                // Foreground state ties the service to this notification; stopForeground(true) in
                // the two stop actions removes it again.
                startForeground(1337, notification);
            } else if (intent.getAction().equals("ACTION.STOPFOREGROUND_ACTION")) {
                System.out.println("I am in on STOPFOREGROUND_ACTION");
                stopForeground(true);
                stopSelf();
            } else if (intent.getAction().equals("ACTION.STOP_ACTION")) {
                System.out.println("I am in on STOP_ACTION");
                // Unlike STOPFOREGROUND_ACTION, this leaves the service running, only without the
                // notification.
                stopForeground(true);
            }
        }
        return Service.START_STICKY;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clients are removed directly, without deleteServer, so no disconnect callbacks fire.
        // Emptying the list is what makes the sending loop end, so the join below can return.
        for(int i = (clients.size() - 1); i >= 0; i--){
            try {
                clients.get(i).close();
                clients.remove(i);
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        try {
            // Waits for the sending thread to finish before the recorder is released.
            if(recordingThread !=null)
                recordingThread.join();
        }catch(InterruptedException e) {

        }
        if(recorder != null)
            recorder.release();
        recorder = null;
    }


    /**
     * Handed to bound callers. As an inner class it works directly on the service's client list,
     * recorder and thread, so each call runs on the caller's thread, except writeAudioDataToNet.
     */
    public class LocalBinder extends Binder implements EZServiceInterface {

        public void setCallbacks(EZServiceEvent callbacks) {
            serviceEvent = callbacks;
        }

        /**
         * Matches by host address string only, so two entries for one host on different ports
         * count as the same server.
         */
        public boolean isServerEnable(ClientTcp c){
            for(int i = 0; i < clients.size(); i++){
                if(clients.get(i).serverAddr.getHostAddress().equals(c.serverAddr.getHostAddress())){
                  return true;
                }
            }
            return false;
        }

        /**
         * Only the step from zero clients to one starts recording. Later adds join the running
         * loop, which picks them up on its next pass.
         */
        public void addServer(ClientTcp c){
            if(clients.size() == 0){
                start();
            }
            clients.add(c);
            c.isConnected = true;
            if(serviceEvent != null) {
                serviceEvent.serverDidConnect(c);
            }
        }

        /**
         * Returns the registered entry for the host, the one at the highest index if several
         * match, or null.
         */
        public ClientTcp getServer(ClientTcp c){
            ClientTcp cli;
            for(int i = (clients.size() - 1); i >= 0; i--){
                cli = clients.get(i);
                if(cli.serverAddr.getHostAddress().equals(c.serverAddr.getHostAddress())){
                    return cli;
                }
            }
            return null;
        }

        public int serverCount(){
            return clients.size();
        }

        /**
         * Removes every entry with the host's address, marking each disconnected and reporting it,
         * and stops the recorder when none remain. The sending thread also calls it when a client
         * times out.
         */
        public synchronized void deleteServer(ClientTcp c){
            ClientTcp cli;
            for(int i = (clients.size() - 1); i >= 0; i--){
                cli = clients.get(i);
                if(cli.serverAddr.getHostAddress().equals(c.serverAddr.getHostAddress())){
                    cli.isConnected = false;
                    clients.remove(i);
                    if(serviceEvent != null) {
                        serviceEvent.serverDidDisconnect(cli);
                    }
                }
            }
            if(clients.size() == 0){
                stop();
            }
        }

        public void start() {
            try {
                // A thread of an earlier start ends once it finds no clients; two would split the reads.
                if(recordingThread != null)
                    recordingThread.join();
            } catch(InterruptedException e) {
            }
            // The recorder is kept across stop and reused; only onDestroy releases it and sets it
            // to null.
            if(recorder == null){
                recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate,
                        channelConfig, audioFormat, minBufSize);
            }
            recorder.startRecording();
            // Set before the thread starts, so the loop condition holds when the new thread first
            // checks it.
            IS_SERVICE_RUNNING = true;
            recordingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    writeAudioDataToNet();
                }
            }, "AudioRecorder Thread");
            recordingThread.start();
        }

        // Each packet: 40-byte ASCII header (timestamp, volume, format fields) followed by the PCM samples
        private void writeAudioDataToNet(){
            while(IS_SERVICE_RUNNING){
                byte[] buffer = new byte[minBufSize];
                int byte_readed = recorder.read(buffer,0,buffer.length);
                // A read that returns 0 skips the pass without sending anything.
                if(byte_readed == 0){
                    continue;
                }
                // Milliseconds modulo 10^9 leave at most 9 digits, so the 12-wide zero-padded
                // field always fits; a remainder of 123456 becomes 000000123456.
                long currentTimeStamp = (System.currentTimeMillis() % 1000000000L);
                // A 16-bit mono frame is two bytes: 3528 bytes read give 1764 frames, written as
                // 01764 at offset 30.
                int numFrame = byte_readed/2;
                byte[] timeStampFrom = String.format("%012d", currentTimeStamp).getBytes();
                byte[] volume = String.format("%03d", 100).getBytes();
                // Fixed literals matching the recorder setup; they do not follow audioFormat or
                // channelConfig if those change.
                byte[] mymFramesPerSecond = String.format("%05d", sampleRate).getBytes();
                byte[] mymBitsPerChannel = String.format("%05d", 16).getBytes();
                byte[] mymChannelsPerFrame = String.format("%05d", 1).getBytes(); //mono
                byte[] mynumSamples = String.format("%05d", numFrame).getBytes();
                byte[] myBytesPerFrame = String.format("%05d", 2).getBytes();
                // Header fields sit at these offsets: timestamp 0-11, volume 12-14, rate 15-19,
                // bits 20-24, channels 25-29, sample count 30-34, bytes per frame 35-39, so
                // 12+3+5*5 = 40. With 3528 bytes read, the packet is 3568 bytes.
                byte[] packetByte = new byte[byte_readed + 40];
                // AudioRecord reports errors as negative read results. Any negative result makes
                // packetByte shorter than 40 bytes, so a header copy throws and the loop ends.
                try {
                    System.arraycopy(timeStampFrom, 0, packetByte, 0, timeStampFrom.length);
                    System.arraycopy(volume, 0, packetByte, 12, volume.length);
                    System.arraycopy(mymFramesPerSecond, 0, packetByte, 15, mymFramesPerSecond.length);
                    System.arraycopy(mymBitsPerChannel, 0, packetByte, 20, mymBitsPerChannel.length);
                    System.arraycopy(mymChannelsPerFrame, 0, packetByte, 25, mymChannelsPerFrame.length);
                    System.arraycopy(mynumSamples, 0, packetByte, 30, mynumSamples.length);
                    System.arraycopy(myBytesPerFrame, 0, packetByte, 35, myBytesPerFrame.length);
                    System.arraycopy(buffer, 0, packetByte, 40, byte_readed);
                }catch(IndexOutOfBoundsException | ArrayStoreException e){
                    IS_SERVICE_RUNNING = false;
                    continue;
                }
                // Walks backwards so that deleteServer removing the current entry does not shift
                // the entries still to visit. An index made stale by another thread's removal
                // throws, and that entry is skipped for this pass.
                for(int i = (clients.size() - 1); i >= 0; i--){
                    ClientTcp client = null;
                    try {
                        client = clients.get(i);
                        DatagramPacket packet = new DatagramPacket(packetByte, packetByte.length,
                                client.serverAddr, client.port);
                        client.sendData(packet);
                        // Only when both the send and the receive succeed is the client marked
                        // connected again, unless deleteServer removed it meanwhile.
                        client.receiveData(packet);
                        client.isConnected = clients.contains(client);
                    } catch (IndexOutOfBoundsException indexoutofbound) {
                        System.out.println("indexoutofbound"+indexoutofbound.getMessage());
                    }
                    catch (IOException e)
                    {
                        // An IOException leaves the client registered; only MyException removes
                        // it.
                        System.out.println("IOException send"+e.getMessage());
                    }
                    catch (MyException e){
                        // Runs deleteServer on this thread, which reports serverDidDisconnect
                        // before serverDidTimeout and stops the recorder if this was the last
                        // client.
                        this.deleteServer(client);
                        if(serviceEvent != null){
                            serviceEvent.serverDidTimeout(client);
                        }
                    }
                }
                // Ending the loop here lets the thread call stop and finish, which is what the
                // joins in start and onDestroy wait for.
                if(clients.size() == 0){
                    IS_SERVICE_RUNNING = false;
                }
            }
            stop();
        }

        /**
         * Only halts capture. The sending loop ends on its own by finding the client list empty,
         * and the recorder stays for start to reuse.
         */
        public void stop() {
            recorder.stop();
        }
    }
}
