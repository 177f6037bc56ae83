/*
 * Plays the service side of the peer protocol on a plain DatagramChannel. It shows that a Manager
 * ignores a datagram whose checksum does not match its frame. The peer registers from the
 * manager's single executor thread; the channel receives the registration and answers with the
 * same REGACK frame twice. The first time it carries the checksum plus one and must not connect
 * the peer; the second time it carries the right checksum and must. Each datagram is the
 * eight-byte CRC32 of the serialized frame followed by the frame bytes.
 */
package com.zalvotor.network.protocol;

import com.zalvotor.configuration.PropertiesLoader;
import com.zalvotor.network.protocol.api.CallListener;
import com.zalvotor.network.protocol.api.PeerListener;
import com.zalvotor.network.protocol.frame.Frame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.security.AESEncryptor;
import com.zalvotor.security.RSAEncryptor;
import com.zalvotor.util.ByteBuffer;
import org.junit.jupiter.api.Test;

import java.net.InetSocketAddress;
import java.nio.channels.DatagramChannel;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

class ConnectionTest {

    /**
     * Only onPeerConnected counts anything; every other callback is empty.
     */
    static class Listener implements PeerListener, CallListener {
        final CountDownLatch connected = new CountDownLatch(1);

        public void onPeerConnected(Peer peer) {
            connected.countDown();
        }

        public void onPeerDisconnected(Peer peer) {
        }

        public void onPeerRejected(Peer peer) {
        }

        public void onPeerRetransmitError(Peer peer, Frame frame) {
        }

        public void onPeerReplyError(Peer peer, Frame frame) {
        }

        public void onRemoteStatusReceived(Peer peer, long remoteId, InetSocketAddress address) {
        }

        public void callHangup(Call call) {
        }

        public void textReceived(Call call, String text) {
        }

        public void rawDataReceived(Call call, byte[] data) {
        }

        public void onMessageSent(Call call, long requestId) {
        }

        public void onMessageSendingError(Call call, long requestId) {
        }
    }

    @Test
    void aDatagramWithACorruptedChecksumIsDropped() throws Exception {
        // Port 0 lets the system choose a free loopback port, which getLocalAddress reports.
        DatagramChannel service = DatagramChannel.open().bind(new InetSocketAddress("127.0.0.1", 0));
        ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();
        RSAEncryptor rsa = new RSAEncryptor();
        rsa.initPublicKey(PropertiesLoader.load().getProperty("sec.enc.rsa.pub.key"));
        AESEncryptor aes = new AESEncryptor();
        aes.generateKey();
        Listener listener = new Listener();
        Manager manager = new Manager(1001, aes.encrypt(new byte[]{1}), rsa, aes, listener, listener, executor);
        try {
            // register, like shutdown in finally, is submitted to the manager's executor and
            // awaited with get(), so any exception it throws fails the test here.
            executor.submit(() -> {
                manager.createNewPeer((InetSocketAddress) service.getLocalAddress()).register();
                return null;
            }).get();
            java.nio.ByteBuffer registration = java.nio.ByteBuffer.allocate(1212);
            // Blocks until the registration arrives and yields the client's address, where both
            // replies go; its content is not checked.
            InetSocketAddress client = (InetSocketAddress) service.receive(registration);

            // The REGACK payload: a 64-bit value, the client's host as a varint-prefixed string,
            // and its port in 16 bits, where ports above 32767 keep their bits as a negative
            // short.
            ByteBuffer ack = new ByteBuffer(64);
            ack.put64bits(1818);
            ack.putString(client.getHostString());
            ack.put16bits((short) client.getPort());
            // Only the written bytes go into the frame, not the unused rest of the 64-byte array.
            SignalingFrame frame = new SignalingFrame(SignalingFrame.REGACK, Arrays.copyOf(ack.getBuffer(), ack.getPosition()));
            byte[] frameData = frame.serialize();
            long checksum = ByteBuffer.getCRC32Checksum(frameData);

            service.send(datagram(checksum + 1, frameData), client);
            // Waits the full 1.5 seconds for a connection that must not come.
            assertFalse(listener.connected.await(1500, TimeUnit.MILLISECONDS));
            service.send(datagram(checksum, frameData), client);
            // Sends the identical frame under its correct checksum, which has to connect within
            // three seconds.
            assertTrue(listener.connected.await(3, TimeUnit.SECONDS));
        } finally {
            executor.submit(manager::shutdown).get();
            executor.shutdown();
            service.close();
        }
    }

    /**
     * The array is exactly 8 + frameData.length long, and wrap sets the limit there, so send
     * transmits all of it.
     */
    private static java.nio.ByteBuffer datagram(long checksum, byte[] frameData) {
        ByteBuffer data = new ByteBuffer(8 + frameData.length);
        data.put64bits(checksum);
        data.putBytes(frameData);
        return java.nio.ByteBuffer.wrap(data.getBuffer());
    }
}
