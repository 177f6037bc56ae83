/*
 * Sends and receives checksummed protocol frames over one non-blocking UDP channel shared by both
 * directions. Outgoing frames are serialized, prefixed with an 8-byte CRC32 checksum and sent
 * under a lock. Incoming datagrams are drained by a Receiver task that runs every 18 ms on a
 * single-thread scheduler. Each datagram's checksum is verified, full frames are parsed by type
 * and handed to the Peer that the Manager finds for the sender's address, and everything else is
 * logged and dropped. start() schedules polling and stop() ends it; threadRunning is shared with
 * the receiver so that a queued run exits early once stopped.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.logging.Log;
import com.zalvotor.network.protocol.frame.Frame;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.network.protocol.frame.full.TextFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.util.ByteBuffer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.DatagramChannel;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.ReentrantLock;

final class Connection {

    private static final String TAG = Connection.class.getSimpleName();
    private final Manager manager;
    /**
     * Set by start() and cleared by stop(); Receiver.run reads it before each poll and returns at
     * once when it is false.
     */
    private final AtomicBoolean threadRunning = new AtomicBoolean( false );
    private final DatagramChannel udpChannel;
    private final ScheduledExecutorService receiverExecutorService;
    private final ReentrantLock senderLock = new ReentrantLock();

    public Connection(final Manager manager) throws IOException {

        this.manager = manager;

        this.udpChannel = DatagramChannel.open();
        udpChannel.socket().bind( null ); // Bind to random local address and port
        // In non-blocking mode receive() returns null when no datagram is waiting, so each
        // scheduled run drains what is queued and then returns instead of holding the scheduler
        // thread.
        udpChannel.configureBlocking( false );

        this.receiverExecutorService = Executors.newSingleThreadScheduledExecutor();
    }

    public void stop() {

        threadRunning.set( false );

        // Shutting down the scheduled executor stops further periodic runs, and the flag cleared
        // above makes any run that was already queued return without touching the channel.
        receiverExecutorService.shutdown();

        try {
            // Closing the channel makes a receive() in progress fail with ClosedChannelException,
            // which Receiver.run logs as an error.
            udpChannel.close();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }

    public void start() {

        if ( !threadRunning.get() ) {

            final Runnable receiver = new Receiver( 3 );
            // The first poll runs after 900 ms and later polls every 18 ms; the flag guard means a
            // second start() while running schedules nothing.
            receiverExecutorService.scheduleAtFixedRate( receiver, 900, 18, TimeUnit.MILLISECONDS );
            threadRunning.set( true );
        }
    }

    /**
     * Sends {@link Frame} to {@link Peer#getRemotePeersAddress()}, prefixed with its CRC32 checksum
     */
    public void sendFrame(final Frame frame, Peer peer)
            throws IOException {

        final byte[] frameData = frame.serialize();
        final long checksum = ByteBuffer.getCRC32Checksum( frameData );

        // The datagram is checksum plus frame, so a 20-byte serialized frame goes out as 28 bytes.
        final ByteBuffer data = new ByteBuffer( 8 + frameData.length );
        data.put64bits( checksum );
        data.putBytes( frameData );

        final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.wrap( data.getBuffer() );

        // The lock lets only one thread at a time send on the shared channel.
        senderLock.lock();

        try {
            udpChannel.send( buffer, peer.getRemotePeersAddress() );
        } finally {
            senderLock.unlock();
        }
    }

    /**
     * Reads from {@link Connection#udpChannel}
     * Parses the received packets {@link Frame}
     * Handles checksum
     * Handles the FullFrame case, other frames are logged and dropped
     */
    private class Receiver implements Runnable
    {

        /**
         * Reused on every run; only the single scheduler thread touches it, so it needs no
         * locking.
         */
        private final java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate( 1212 );
        private final int id;

        public Receiver(int id) {

            this.id = id;
        }

        @Override
        public void run() {

            InetSocketAddress remote;

            if ( !threadRunning.get() )
                return;

            try {

                // clear() resets the position to 0 so that after receive() the position equals the
                // datagram's length, which is passed on as dataLength.
                buffer.clear();

                while ( ( remote = (InetSocketAddress) udpChannel.receive( buffer ) ) != null ) {

                    handleReceivedData( buffer.array(), buffer.position(), remote );
                    buffer.clear();
                }
            } catch ( ClosedChannelException e ) {
                Log.e( TAG, "Received ClosedChannelException, id=" + id );
            } catch ( Exception e ) {
                // Catching every exception keeps the periodic task alive, because a scheduled task
                // that throws is not run again.
                Log.w( TAG, "Caught exception in worker thread, id=" + id, e );
            }
        }

        /**
         * <pre>
         * checksum: Data integrity check of encapsulated frame 64bit
         * [ checksum ][   frame    ]
         * [ checksum ][FullFr][BasicFr]
         *     ^          ^
         *     |          |full frame message type, signaling, etc.
         *   Checksum Algorithm: CRC32
         * </pre>
         *
         * @param receivedData  received data from {@link Connection#udpChannel}
         * @param dataLength    available data in {@link Receiver#buffer}
         */
        private void handleReceivedData(byte[] receivedData, int dataLength, InetSocketAddress remoteAddress) throws Exception {

            // The first 8 bytes hold the checksum and the remaining dataLength - 8 bytes hold the
            // frame, so trailing bytes left in the reused array from a longer earlier datagram are
            // never read.
            final ByteBuffer buffer = new ByteBuffer( receivedData );
            final long checksum = buffer.get64bits();
            final byte[] data = buffer.getBytes( dataLength - 8 );

            if ( checksum != ByteBuffer.getCRC32Checksum( data ) ) {
                Log.d( TAG, "Invalid checksum from " + remoteAddress.getAddress().getHostAddress() );
                return;
            }

            // Bit 7 of the frame's first byte marks a full frame: a first byte of 0x83 goes to
            // handleFullFrame, while 0x03 is logged and dropped.
            if ( ( data[0] & ( 1 << 7 ) ) != 0 )
                handleFullFrame( data, data.length, remoteAddress );
            else {
                // TODO: Implement this case
                // this is basic frame
                Log.w( TAG, "Other Frames are not supported yet!" );
            }
        }

        private void handleFullFrame(byte[] receivedData, int dataLength, InetSocketAddress remoteAddress) throws Exception {

            // Byte 10 is read as the frame type below, so shorter frames are dropped before indexing
            // into them.
            if ( receivedData.length < FullFrame.HEADER_LENGTH ) {
                Log.w( TAG, String.format( "Received FullFrame with only {%d} bytes, expected 12 bytes minimum, discarding...", receivedData.length ) );
                return;
            }

            FullFrame frame;

            // The byte is signed, so a raw value of 0xFF becomes -1 here before it is matched
            // against the frame type constants.
            final short frameType = (short) receivedData[10];

            switch ( frameType ) {
                case FullFrame.TEXT:
                    frame = new TextFrame( receivedData, dataLength );
                    break;
                case FullFrame.SIGNALING:
                    frame = new SignalingFrame( receivedData, dataLength );
                    break;
                case FullFrame.CALL_CONTROL:
                    frame = new CallControlFrame( receivedData, dataLength );
                    break;
                case FullFrame.CONTAINER:
                    frame = new ContainerFrame( receivedData, dataLength );
                    break;
                default:
                    Log.w( TAG, "Invalid FullFrame type " + frameType + ", discarding..." );
                    return;
            }

            // The frame is parsed before the sender is looked up, so a datagram from an address
            // with no Peer is fully decoded and then dropped.
            Peer peer = manager.getPeer( remoteAddress );

            if ( peer != null ) // TODO: Handle this case
                peer.handleIncomingFullFrame( frame );
            else
                Log.d( TAG, "getPeer(remoteAddress) returns null " + remoteAddress + ", discarding..." );
        }
    }
};
