/*
 * Runs the sending side of a pathload bandwidth measurement as one background thread. run loops
 * forever: it opens a UDP data channel and a TCP control listener, accepts one receiver, sends it
 * a measured send latency, and optionally sends probe trains through sendTrain. It then repeatedly
 * receives a fleet's rate, packet size, stream length and packet interval, acknowledges RECV_FLEET
 * and sends the fleet through SendFleet. All channels and fleet parameters are static fields
 * shared among these methods and NetworkPrimitives, so sendTrain and SendFleet are valid only
 * after run has connected both channels. Any control-channel failure drops the receiver and
 * returns run to accepting a new one.
 */
package edu.melvatix.dasu.pathload;

import edu.melvatix.dasu.util.logging.Logging;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

public class PathloadSender extends Thread {

    // Control Ports
    protected static ServerSocketChannel tcpServerSocketChannel;
    /**
     * Control connection to the current receiver, replaced on every accept; sendTrain and
     * SendFleet send and receive their control messages on it.
     */
    protected static SocketChannel tcpSocketChannel;
    /**
     * Data channel, connected by run to the receiver's UDPRCV_PORT so that write can be used
     * without an address.
     */
    protected static DatagramChannel udpClientChannel;

    protected static InetAddress rcvUdpAddress = null;
    /**
     * Written into every fleet packet header; reset to 0 for each receiver and incremented after
     * each fleet sent.
     */
    protected static int fleetId = 0;

    // Constant values
    protected static int minSleepInterval = 0, minTimerIntr = 0;
    /**
     * Nanoseconds that SendFleet's busy-wait subtracts from the packet interval; measured once per
     * run.
     */
    protected static Long gettimeofday_latency;

    private static PathloadSender sInstance;

    /**
     * As a daemon thread it does not keep the JVM alive.
     */
    private PathloadSender(){
        super("PathloadManager");
        setDaemon(true);
    }

    @Override
    synchronized public void start(){
        super.start();
    }

    /**
     * Synchronized lazy creation, so concurrent callers all get the one instance.
     */
    public static synchronized PathloadSender getInstance(){
        if(sInstance == null){

            sInstance = new PathloadSender();
        }

        return sInstance;
    }

    /**
     * Returns the channel even if bind failed, left unbound, and null only if opening it failed;
     * run's retry loop tests isBound.
     */
    private static ServerSocketChannel openControlChannel() {
        ServerSocketChannel ssChannel = null;

        try {
            ssChannel = ServerSocketChannel.open();
            // Blocking mode makes accept in run wait for a receiver and sends control messages
            // through the stream path of NetworkPrimitives.
            ssChannel.configureBlocking(true);
            // Address reuse lets the port be bound again right after the previous channel is
            // closed in run's reopen cycle.
            ssChannel.socket().setReuseAddress(true);
            ssChannel.socket().bind(new InetSocketAddress(NetworkPrimitives.TCPSND_PORT));


            ServerSocket tcpServerSocket = ssChannel.socket();
            Logging.debug("PATHLOAD", "Address: "+tcpServerSocket.getInetAddress()+
                    ", Port: "+tcpServerSocket.getLocalPort()+
                    ", AddressReuse?: "+tcpServerSocket.getReuseAddress()+
                    ", BufferSize: "+tcpServerSocket.getLocalPort()+"\n");


        } catch (IOException e) {
            Logging.error("Could not bind to TCP port: "+NetworkPrimitives.TCPSND_PORT);
        }
        return ssChannel;
    }

    private static DatagramChannel openDataChannel(){
        DatagramChannel dChannel = null;

        try {
            dChannel = DatagramChannel.open();
            // The sizes are requests that the OS may adjust, which is why the actual send buffer
            // size is logged.
            dChannel.socket().setSendBufferSize(NetworkPrimitives.UDP_BUFFER_SZ);
            dChannel.socket().setReceiveBufferSize(NetworkPrimitives.UDP_BUFFER_SZ);
            Logging.warn("UDP buffer established!, "+"BufferSz: "+dChannel.socket().getSendBufferSize()+"\n");
            dChannel.socket().setReuseAddress(true);
        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return dChannel;
    }

    public void run() {

        // number of streams to use
        NetworkPrimitives.numStream = NetworkPrimitives.NUM_STREAM;

        // ======= ====================================
        //   Open TCP/UDPs
        // ================================
        gettimeofday_latency = NetworkPrimitives.getTimeOfDayLatency();

        tcpServerSocketChannel = openControlChannel();
        udpClientChannel = openDataChannel();

        while (true) {// checking for new clients

            // ======================= ====================================
            //   Initialization of Connection with the Receiver
            // ================================

            if(!NetworkPrimitives.quiet)
                Logging.warn("Waiting for receiver to establish control stream => ");

            try {
                // Reopen both channels before every run, retrying until they are usable
                do {
                    // Both channels are closed and reopened at the top of every round so that each
                    // receiver gets fresh sockets; the UDP channel must be disconnected because it
                    // is still connected to the previous receiver.
                    if(tcpServerSocketChannel.isOpen()){
                        tcpServerSocketChannel.close();
                        tcpServerSocketChannel = openControlChannel();
                    }

                    if(udpClientChannel.isOpen()){
                        udpClientChannel.disconnect();
                        udpClientChannel.close();
                        udpClientChannel = openDataChannel();
                    }

                    // Loops every 30 seconds until the UDP channel is open and the control port is
                    // bound.
                    if(!udpClientChannel.isOpen() || !tcpServerSocketChannel.socket().isBound()){
                        Logging.warn("Network problem... retrying in 30 secs...");
                        Thread.sleep(30000);
                    }
                } while (!udpClientChannel.isOpen()
                        || !tcpServerSocketChannel.socket().isBound());

                //the following method blocks until connections are accepted
                if (tcpSocketChannel != null)
                    tcpSocketChannel.close();
                // Blocks until a receiver connects; the previous receiver's connection is closed
                // first.
                tcpSocketChannel = tcpServerSocketChannel.accept();
                // Disables Nagle's algorithm so that short control messages are sent immediately.
                tcpSocketChannel.socket().setTcpNoDelay(true);

                if (!NetworkPrimitives.quiet)
                    Logging.warn("OK");

                // Getting / Printing Receiver Info
                InetSocketAddress remoteAddress = (InetSocketAddress) tcpSocketChannel.socket().getRemoteSocketAddress();

                if (remoteAddress.getAddress().toString().equals("/127.0.0.1"))
                    rcvUdpAddress = InetAddress.getLocalHost();
                else
                    rcvUdpAddress = remoteAddress.getAddress();

                if (!NetworkPrimitives.quiet ) {
                    Date localtm = new Date();
                    Logging.warn("Receiver " + rcvUdpAddress + " " +" starts measurements on " + localtm);
                }

                udpClientChannel.connect(new InetSocketAddress(rcvUdpAddress, NetworkPrimitives.UDPRCV_PORT));
                udpClientChannel.socket().setReuseAddress(true);

                // ==================== ======================================
                //   Estimating Receiver Latency and Send back to Receiver
                // ================================
                Long send_time = SendLatency();
                // Nanoseconds to microseconds; a failed measurement of -1 becomes 0 under long
                // division.
                send_time = send_time/1000L; // converting into micro sec
                Logging.warn("Send latency: "+send_time);

                //Send measured Latency to the receiver
                NetworkPrimitives.SendCtrMesg(tcpSocketChannel, send_time.toString()); // returns micro seconds

                // Receiving Train Length Message
                long retVal = NetworkPrimitives.RcvCtrMesg(tcpSocketChannel, 5000);
                // -1 covers timeout, I/O error and an empty read; otherwise the reply is tested
                // against SEND_TRAIN, and any other first reply is discarded and the fleet loop
                // starts directly.
                if(retVal == -1){
                    Logging.warn("error, receiver did not respond");
                    continue;
                }

                // Sending packet trains
                if (((retVal & NetworkPrimitives.CTR_CODE)>>30) == 1
                        && (retVal & 0x00FFFFFF) == NetworkPrimitives.SEND_TRAIN){ // Send Train Request

                    if(!NetworkPrimitives.quiet)
                        Logging.warn("Estimating ADR to initialize rate adjustment algorithm => ");

                    // A nonzero result means an unreachable port or a silent receiver, so the
                    // receiver is dropped.
                    if(sendTrain() != 0){
                        continue;
                    }
                    if(!NetworkPrimitives.quiet)
                        Logging.warn("Done");
                }

                // ======================= ====================================
                //   Sending fleets
                // ================================
                fleetId = 0;
                boolean done = false;

                while (!done) {

                    //Receiving transmission rate message
                    retVal = NetworkPrimitives.RcvCtrMesg(tcpSocketChannel, 5000);
                    // Fleet parameters arrive in fixed order: rate (or TERMINATE), packet size,
                    // stream length, interval, then RECV_FLEET; a failed read at any step leaves
                    // the loop and the outer loop waits for a new receiver.
                    if(retVal < 0){
                        break;
                    }

                    // TERMINATE is tested before storing the rate because the rate is a plain
                    // number on the same channel.
                    if (((retVal & NetworkPrimitives.CTR_CODE)>>30) == 1
                            && (retVal & 0x00FFFFFF) == NetworkPrimitives.TERMINATE){

                        if(!NetworkPrimitives.quiet)
                            Logging.warn("Terminating current run.\n");
                        // Ends the fleet loop; the outer loop then closes everything and accepts
                        // the next receiver.
                        done = true;
                        continue;
                    }

                    //Set the transmission rate
                    NetworkPrimitives.transmissionRate = retVal;

                    //Receiving PACKET_SZ message
                    retVal = NetworkPrimitives.RcvCtrMesg(tcpSocketChannel,60000);
                    if(retVal <= 0){
                        break;
                    }
                    // The packet must hold the 20 byte header and fit in one UDP datagram
                    if(retVal < 20 || retVal > NetworkPrimitives.max_pkt_sz){
                        // Sizes below 20 could not hold the header SendFleet copies into every
                        // packet, and sizes above max_pkt_sz exceed the packet limit used
                        // elsewhere.
                        Logging.warn("Invalid packet size: " + retVal);
                        break;
                    }

                    //Set the Packet size
                    NetworkPrimitives.cur_pkt_sz = (int) retVal;

                    //Receiving STREAM_LEN Message
                    retVal = NetworkPrimitives.RcvCtrMesg(tcpSocketChannel,60000);
                    if(retVal <= 0){
                        break;
                    }
                    //Set the streanLength
                    NetworkPrimitives.streamLen = (int) retVal;

                    //Receiving Time_INTERVAL Message
                    retVal = NetworkPrimitives.RcvCtrMesg(tcpSocketChannel,60000);
                    if(retVal <= 0){
                        break;
                    }
                    //Set the Time Interval.
                    NetworkPrimitives.timeInterval = retVal;

                    //Receiving RECV_FLEET Message
                    retVal = NetworkPrimitives.RcvCtrMesg(tcpSocketChannel,60000);
                    // Only a positive value is required here; the value itself is not checked
                    // against RECV_FLEET.
                    if(retVal <= 0){
                        break;
                    }

                    //Let Receiver know I got RECV_FLEET message.
                    Integer ctrCode = (NetworkPrimitives.RECV_FLEET) | (NetworkPrimitives.CTR_CODE);
                    // Acknowledges the fleet with RECV_FLEET | CTR_CODE before the first packet is
                    // sent.
                    NetworkPrimitives.SendCtrMesg(tcpSocketChannel,  ctrCode.toString());

                    // Send current fleet
                    if (SendFleet() != 0) {
                        // A nonzero result means a UDP write error or a missing stream reply, so
                        // the receiver is dropped.
                        break;
                    }

                    // Increment FleetId
                    fleetId++;

                } // end of while
            }


            catch (IOException e) {
                // Either exception abandons the current receiver; the outer loop reopens the
                // channels and waits again.
                Logging.warn("TCP.accept() / UDP.connect() Error!");
            } catch (InterruptedException e) {

                Logging.warn("Thread sleep problem!");
            }
        } // end of while

    } // end of run()


    // ======================= ====================================
    //                  Send Fleet
    // ================================
    public static int SendFleet() {

        // Sends numStream streams of streamLen UDP packets each, spacing packets by timeInterval
        // microseconds, and after each stream reports it on the control channel and waits for the
        // receiver's verdict. It returns 1 on a UDP write error or a missing reply and 0
        // otherwise, including after ABORT_FLEET.
        int pktCnt;
        Long t1 = 0l, t2 = 0l, tmp = 0l;
        int streamCnt = 0;

        pktCnt = 0;
        streamCnt = 0;
        // Filler bytes 0, 1, 2, … wrapping at 256; the first 20 are overwritten by each packet's
        // header.
        byte packBuf[] = new byte[NetworkPrimitives.cur_pkt_sz];

        // Prepare buffer
        for (int i = 0; i < NetworkPrimitives.cur_pkt_sz; i++)
            packBuf[i] = (byte) i;

        if(!NetworkPrimitives.quiet)
            Logging.warn("Sending fleet %d ", fleetId);

        while (streamCnt < NetworkPrimitives.numStream) {

            // start the stream
            if(!NetworkPrimitives.quiet)
                Logging.warn("#");

            // One direct buffer per stream, refilled for every packet.
            ByteBuffer buffer = ByteBuffer.allocateDirect(NetworkPrimitives.cur_pkt_sz);

            t1 = System.nanoTime();

            for (pktCnt = 0; pktCnt < NetworkPrimitives.streamLen; pktCnt++) {

                // Twenty byte header as described in the SLDP
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                DataOutputStream dos = new DataOutputStream(bos);

                try {
                    //Details can be found on PathLoad UDP protocol definition
                    dos.writeInt(fleetId); 	//fleet_id ~ 4byte
                    dos.writeInt(streamCnt); //stream_id ~ 4byte
                    dos.writeInt(pktCnt);	//packet_id ~ 4byte

                    // For the first packet this is the stream start time; later packets carry the
                    // release time of the previous packet's wait, since t1 is moved forward below.
                    dos.writeLong(t1); // timestamp ~ 8byte

                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                byte[] data = bos.toByteArray();

                // Only the 20 header bytes change per packet: three 4-byte ints then the 8-byte
                // time.
                for (int i = 0; i < 20; i++) {
                    packBuf[i] = data[i];
                }


                buffer.clear();
                buffer.put(packBuf);
                buffer.flip();

                try {
                    int numBytesWritten = 0;
                    numBytesWritten = udpClientChannel.write(buffer);
                    if (numBytesWritten == 0) {
                        Logging.warn("UDP write error!");
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    return 1; // abort
                }

                // Workout when to send next packet
                tmp = (System.nanoTime() - t1) / 1000; //microseconds
                // The last packet of a stream has no wait after it, so the stream's control
                // messages follow without delay.
                if (pktCnt < NetworkPrimitives.streamLen - 1) {
                    double tmRemaining = NetworkPrimitives.timeInterval - tmp;
                    // A coarse sleep is tried only when the remaining time exceeds
                    // minSleepInterval; the busy-wait below does the exact timing.
                    if (tmRemaining > minSleepInterval) {

                        int sleepTmUsec = (tmRemaining - tmRemaining % minTimerIntr - minTimerIntr) < 200
                                ? 2 * minTimerIntr : minTimerIntr; //in microseconds
                        // Integer division to milliseconds, e.g. 1500 µs gives a 1 ms sleep and
                        // anything under 1000 µs gives 0.
                        int sleepTime = sleepTmUsec / 1000; //in milliseconds
                        try {
                            Thread.sleep(sleepTime);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }

                    long diff;

                    t2 = System.nanoTime();
                    // diff shortens the target so the spin releases slightly before the full
                    // interval.
                    if (gettimeofday_latency > 0)
                        diff = gettimeofday_latency -1;
                    else
                        diff = 0;

                    // Busy-waits until the interval has elapsed since t1; with timeInterval 100
                    // and diff 0 it spins until 100 µs have passed.
                    while ((t2 - t1) / 1000 < (NetworkPrimitives.timeInterval - diff)) {
                        t2 = System.nanoTime();
                    }

                    // The next interval is measured from this release time, so the time spent in
                    // write counts against the interval.
                    t1 = t2;

                } // end if for send interval
            } // end of  for (pktCnt = 0; pktCnt < streamLen; pktCnt++)

            try {
                // Leaves a 20 ms gap between the stream's last packet and its FINISHED_STREAM
                // message.
                Thread.sleep(20);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }


            // after sending the stream notify the receiver
            Integer ctrCode = (NetworkPrimitives.FINISHED_STREAM ) | (NetworkPrimitives.CTR_CODE );
            // Two messages per stream: the finished code, then the stream index as a plain number.
            NetworkPrimitives.SendCtrMesg(tcpSocketChannel, ctrCode.toString());

            // send the stream id
            Integer streamIndex = Integer.valueOf(streamCnt);
            NetworkPrimitives.SendCtrMesg(tcpSocketChannel,streamIndex.toString());

            // The receiver's verdict on this stream; no reply within 5 s aborts the fleet.
            long retVal = NetworkPrimitives.RcvCtrMesg(tcpSocketChannel,5000);
            if (retVal == -1) {
                return 1; // abort
            }

            // CONTINUE_STREAM moves on to the next stream and ABORT_FLEET ends the fleet with 0;
            // any other reply leaves streamCnt unchanged, so the same stream is sent again.
            if (((retVal & NetworkPrimitives.CTR_CODE)>>30) == 1
                    && (retVal & 0x00FFFFFF) == NetworkPrimitives.CONTINUE_STREAM) {
                streamCnt++;
            } else if (((retVal & NetworkPrimitives.CTR_CODE)>>30) == 1
                    && (retVal & 0x00FFFFFF) == NetworkPrimitives.ABORT_FLEET) {
                Logging.warn("ABORTNG! last pktId " + pktCnt);
                return 0;
            }

            // Wait at least <N*T> before next stream.
            // where
            // N: number of packets in a stream,
            // T: Inter departure time.
            int streamDuration = (int) ((NetworkPrimitives.streamLen)*(NetworkPrimitives.timeInterval));
            int sleepTmUsec;

            // The gap before the next stream is nine stream durations measured from t1;
            // streamDuration is streamLen × timeInterval in microseconds.
            if ((t2 - t1) / 1000 < (streamDuration * 9)) {

                if ((t2 - t1) / 1000 - streamDuration * 9 > minSleepInterval) {
                    sleepTmUsec = (int) (NetworkPrimitives.timeInterval - tmp
                            - (NetworkPrimitives.timeInterval - tmp)
                            % minSleepInterval - minSleepInterval); // in microseconds
                    try {
                        Thread.sleep(sleepTmUsec);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    t2 = System.nanoTime();
                }
                // Spins until the gap has passed, e.g. 100 packets at 100 µs give 10000 µs and a
                // wait until 90000 µs after t1.
                while ((System.nanoTime() - t1) / 1000 < (streamDuration * 9))
                    ;
            }

            // Long streams end the fleet after one stream: 100 packets at 5000 µs already reach
            // 500000 µs.
            if (streamDuration >= 500000) {
                return 0;
            }

        } // end of while (streamCnt < numStream)

        return 0;
    }


    // ======================= ====================================
    //   Estimating Receiver Latency and Send back to Receiver
    // ================================
    public static Long SendLatency() {

        // Estimates the cost of sending one UDP packet by sending 50 max-size datagrams from one
        // local socket to another on port 9876 and timing only the send call. It returns the
        // middle sample in nanoseconds, or -1 if any socket step throws.
        long latency = -1L;
        DatagramSocket udpRcvSocket = null;
        DatagramSocket udpSndSocket = null;

        try {
            InetAddress IPAddress = InetAddress.getLocalHost();

            //Create new Port
            udpRcvSocket = new DatagramSocket(null);
            // Binds the probe receiver to port 9876 on the local host's address, the address every
            // probe packet is sent to.
            InetSocketAddress rcvAdd = new InetSocketAddress(IPAddress, 9876);
            udpRcvSocket.bind(rcvAdd);
            Logging.warn("Bound to UDP port "+udpRcvSocket.getLocalPort()+" at "+IPAddress);

            //Create new Port
            udpSndSocket = new DatagramSocket(null);

            //Create sending buffer
            byte packBuf[] = new byte[NetworkPrimitives.max_pkt_sz];

            //initialize sending buffer
            for (int i = 0; i < NetworkPrimitives.max_pkt_sz; i++)
                packBuf[i] = (byte) i;

            // Create sending packet
            DatagramPacket sendPacket = new DatagramPacket(packBuf, packBuf.length,IPAddress, 9876);

            //Create receiving buffer and packet
            byte receiveData[] = new byte[NetworkPrimitives.max_pkt_sz];
            DatagramPacket receivePacket = new DatagramPacket(receiveData, receiveData.length);

            ArrayList<Long> min_OSdelta = new ArrayList<Long> ();

            // The timed span ends before receive; receive only keeps each round in step with
            // delivered packets.
            for (int i = 0; i < 50; i++) {

                long first_time = System.nanoTime();
                udpSndSocket.send(sendPacket);
                long current_time = System.nanoTime();
                udpRcvSocket.receive(receivePacket);
                min_OSdelta.add(current_time - first_time);
            }

            Collections.sort(min_OSdelta);

            // Get median and find the median instead of average.
            latency = min_OSdelta.get(25);

            // Close sockets before sending send_time to sender.
            udpRcvSocket.close();

            Logging.warn("min_OSdelta: %s",min_OSdelta);

        } catch (SocketException e) {
            e.printStackTrace();
        } catch (UnknownHostException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Closes both sockets however the method ends; closing the already closed receive
            // socket has no effect.
            for (DatagramSocket socket : new DatagramSocket[]{udpRcvSocket, udpSndSocket}){
                if(socket != null)
                    socket.close();
            }
        }

        return latency;
    }

    /**
     * Sends up to five UDP packet trains of shrinking length, after each one sends FINISHED_TRAIN
     * and waits for the receiver's verdict. It returns 0 after a non-BAD_TRAIN reply or after five
     * bad trains, and 1 on a UDP write error or a missing reply.
     */
    private static int sendTrain() {

        int PACK_SIZE=NetworkPrimitives.max_pkt_sz;
        int trainId=0, packId, trainLen=0;
        byte packBuf[] = new byte[PACK_SIZE];
        Long retVal;

        // Create sending buffer
        // initialize sending buffer
        for (int i = 0; i < PACK_SIZE; i++)
            packBuf[i] = (byte) i;

        // start to send packet trains
        ByteBuffer buf = ByteBuffer.allocateDirect(PACK_SIZE);
        while (trainId < NetworkPrimitives.MAX_TRAIN) {

            // Lengths run 50, 35, 20, 5 for trains 0 to 3; after length 5 equals MAX_TRAIN, train
            // 4 uses 3.
            if(trainLen == NetworkPrimitives.MAX_TRAIN)
                trainLen =  3;
            else
                trainLen = NetworkPrimitives.TRAIN_LEN - trainId * 15;

            // The bound is inclusive, so each train has trainLen + 1 packets, e.g. 51 for the
            // first.
            for (packId = 0; packId <= trainLen; packId++) {
                // The first two bytes tag each packet with its train and packet index; the rest
                // stays filler.
                packBuf[0] = (byte) trainId;
                packBuf[1] = (byte) packId;

                buf.clear();
                buf.put(packBuf);
                buf.flip();
                try {
                    {
                        int numBytesWritten =0;
                        numBytesWritten = udpClientChannel.write(buf);
                        if (numBytesWritten == 0) {
                            Logging.warn("UDP write error!");
                        }
                    }
                } catch (IOException e) {
                    Logging.warn("UDP: Destination port unreachable!!!");
                    return 1;

                }

            }

            // send done msg
            try {
                // Waits 10 ms after the train before FINISHED_TRAIN is sent.
                Thread.sleep(10, 0);
            } catch (InterruptedException e1) {
                e1.printStackTrace();
            }
            Integer ctrCode = (NetworkPrimitives.FINISHED_TRAIN) | (NetworkPrimitives.CTR_CODE);
            NetworkPrimitives.SendCtrMesg(tcpSocketChannel, ctrCode.toString());

            // receive result
            retVal = NetworkPrimitives.RcvCtrMesg(tcpSocketChannel, 5000);
            if (retVal == null || retVal == -1) {
                Logging.warn("error, receiver did not respond");
                return 1;
            }

            // BAD_TRAIN moves on to the next, shorter train; any other reply is taken as good and
            // ends the train phase.
            if (((retVal & NetworkPrimitives.CTR_CODE)>>30) == 1
                    && (retVal & 0x00FFFFFF) == NetworkPrimitives.BAD_TRAIN) {
                if(!NetworkPrimitives.quiet) {
                    Logging.warn("Bad Train");
                }
                trainId++;
            }  else {
                Logging.warn("Good Train");
                return 0;
            }
        } // end of while

        // All five trains were bad; 0 is still returned, so run proceeds to the fleets.
        return 0;

    } // end sendTrain
}
