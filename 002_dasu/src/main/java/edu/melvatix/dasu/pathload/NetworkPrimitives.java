/*
 * Holds the constants and mutable static state shared by the pathload sender, plus the helpers
 * that carry control messages over the TCP control channel. A control message is a decimal number
 * written as text and terminated by ':'. RcvCtrMesg splits whatever one read returns into the
 * inPackets queue and hands back one number per call, so several messages arriving together are
 * consumed in order over successive calls. run in PathloadSender writes the fleet parameters here
 * from received messages, and SendFleet reads them while pacing packets.
 */
package edu.melvatix.dasu.pathload;

import edu.melvatix.dasu.util.logging.Logging;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.SocketChannel;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CharsetEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NetworkPrimitives {

    // ========================================================================
    //                              CONSTANTS
    // ========================================================================
    protected final static int TIMEOUT = 10000;
    /**
     * The sender listens for the receiver's control connection on TCPSND_PORT and sends UDP data
     * to UDPRCV_PORT on the receiver's address.
     */
    protected final static int TCPSND_PORT = 55002;
    protected final static int UDPRCV_PORT = 55001;
    /**
     * Requested send and receive buffer size, in bytes, for the UDP data channel.
     */
    protected final static int UDP_BUFFER_SZ = 400000;
    protected static boolean quiet = false;
    /**
     * Upper bound for a fleet packet size, and the size of each train packet, latency probe and
     * control-message buffer.
     */
    protected static int  max_pkt_sz = 1472;

    /**
     * Stays -1 until run stores the packet size received from the peer; SendFleet allocates its
     * packet buffers from this value.
     */
    protected static Integer cur_pkt_sz = -1;
    /**
     * These fleet parameters are overwritten by run for every fleet from the receiver's messages;
     * timeInterval is the gap between packets in microseconds and streamLen the packets per
     * stream.
     */
    protected static long transmissionRate;
    protected static Integer streamLen;
    protected static Long minTimeInterval;
    protected static Long timeInterval;
    protected static Long sndTimeInterval;
    /**
     * Set to NUM_STREAM by run and used by SendFleet as the number of streams per fleet.
     */
    protected static int numStream;


    protected static final int SCALE_FACTOR = 2;
    // used for measuring
    protected static final int MIN_TIME_INTERVAL = 7; // micro seconds
    protected static final int MAX_TIME_INTERVAL = 200000; // micro seconds
    protected static final int MIN_PKT_SZ = 200;
    protected static final int MAX_TRAIN = 5;
    protected static final int TRAIN_LEN = 50;
    protected static final int MAX_STREAM_LEN = 400;
    protected static final int STREAM_LEN = 100;
    protected static final int NUM_STREAM = 12;

    // ctr codes
    protected static int CTR_CODE = (1 << 30);
    /**
     * Each code below is sent ORed with CTR_CODE (bit 30), and a received value counts as that
     * code when bit 30 is set and its low 24 bits equal it; for example SEND_TRAIN arrives as
     * 1073741824 + 8 = 1073741832.
     */
    protected static int SEND_FLEET = 1;
    protected static int RECV_FLEET = 2;
    protected static int CONTINUE_STREAM = 3;
    protected static int FINISHED_STREAM = 7;
    protected static int TERMINATE = 5;
    protected static int ABORT_FLEET = 6;
    protected static int SEND_TRAIN = 8;
    protected static int FINISHED_TRAIN = 9;
    protected static int BAD_TRAIN = 10;
    protected static int GOOD_TRAIN = 11;

    // ========================================================================
    //                              NETWORK PRIMITIVES
    // ========================================================================

    static long getTimeOfDayLatency() {

        // Takes 30 samples of the gap between two back-to-back nanoTime calls, sorts them and
        // returns element 14, a middle value in nanoseconds that a single slow sample cannot skew.
        List<Long> list = new ArrayList<Long>();
        for(int i = 0; i < 30; i++){
            Long nanoTime1 = System.nanoTime();
            Long nanoTime2 = System.nanoTime();
            list.add(nanoTime2-nanoTime1);
        }

        Collections.sort(list);

        Logging.debug("PATHLOAD", "getTimeOfDayLatency = %f", list.get(14));

        return list.get(14);
    }

    // Sending Control messages
    static void SendCtrMesg(SocketChannel tcpSocketChannel, String ctr_code) {
        // The trailing ':' lets the peer split messages that arrive in one read.
        ctr_code+= ":";
        byte[] ctr_buff = ctr_code.getBytes();

        try {
            // A non-blocking channel gets one write of a direct buffer holding the bytes; a
            // blocking one goes through a writer on the socket stream.
            if (!tcpSocketChannel.isBlocking()) {
                ByteBuffer buf = ByteBuffer.allocateDirect(max_pkt_sz);
                buf.put(ctr_buff);
                buf.flip();
                tcpSocketChannel.write(buf);
                tcpSocketChannel.socket().getOutputStream().flush();
            } else {
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(tcpSocketChannel.socket().getOutputStream()));
                writer.write(ctr_code);
                writer.flush();
            }
        } catch (IOException e) {
            // The failure is only printed; the caller gets no sign that the message was not sent.
            System.err.println("SendCtrMesg ERROR: the TCP connection maybe have been closed, retrying....");
        }
    }


    /*********************************************************************
     * Receiving Control messages                                        *
     * @return ctr_code_int
     *********************************************************************/

    protected static ArrayList<String> inPackets = new ArrayList<String>(max_pkt_sz);

    // Get responses from the peer
    public static Long RcvCtrMesg(SocketChannel tcpSocketChannel, int timeout) {
        ByteBuffer buf = ByteBuffer.allocateDirect(max_pkt_sz);
        CharBuffer charBuf = CharBuffer.allocate(max_pkt_sz);

        // Messages left over from an earlier read are returned first, without touching the socket.
        if (inPackets.size() > 0) {
            return Long.valueOf(inPackets.remove(0));
        }
        try {
            buf.clear();
            // The timeout in milliseconds applies to reads from the socket's input stream, the
            // blocking path below.
            tcpSocketChannel.socket().setSoTimeout(timeout);
            int numBytesRead = 0;
            String packet;
            if (!tcpSocketChannel.isBlocking()) {
                // In non-blocking mode this read can return 0 when nothing has arrived, so nothing
                // is queued and the method ends up returning -1.
                numBytesRead = tcpSocketChannel.read(buf);
                buf.flip();
                packet = decoder.decode(buf).toString();
            } else {
                BufferedReader reader = new BufferedReader(new InputStreamReader(tcpSocketChannel.socket().getInputStream()));

                // Here the count is in characters, not bytes.
                numBytesRead = reader.read(charBuf);
                charBuf.flip();
                packet = charBuf.toString();
            }

            // End of stream (-1) or an empty read queues nothing, so the call returns -1.
            if (numBytesRead > 0) {
                RetPacketPayload(packet); // Parsing the reply! - ':'
            }

        } catch (SocketTimeoutException e) {
            System.out.println("TIMEOUT Reading Control Channel");
            return -1L;

        } catch (IOException e1) {
            System.err.println("RcvCtrMesg ERROR: the TCP connection maybe have been closed");
            return -1L;
        }


        // Take the next parsed message, if any
        if (inPackets.size() > 0) {
            final String ret = inPackets.remove(0);
            return Long.valueOf(ret);
        }

        return -1L;
    }

    /**
     * ISO-8859-1 maps every byte to one character, so decoding the digits and colons cannot fail
     * on any byte.
     */
    static Charset charset = Charset.forName("ISO-8859-1");
    static CharsetEncoder encoder = charset.newEncoder();
    static CharsetDecoder decoder = charset.newDecoder();

    /**
     * Splits on ':' and drops trailing empty parts, so "1073741832:100:" queues "1073741832" and
     * then "100".
     */
    public static void RetPacketPayload(String payload) {
        for (String part : payload.split(":"))
            inPackets.add(part);
    }

}
