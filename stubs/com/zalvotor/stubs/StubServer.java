package com.zalvotor.stubs;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOFactory;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.protocol.frame.FullFrame;
import com.zalvotor.network.protocol.frame.full.CallControlFrame;
import com.zalvotor.network.protocol.frame.full.ContainerFrame;
import com.zalvotor.network.protocol.frame.full.signaling.SignalingFrame;
import com.zalvotor.security.AESEncryptor;
import com.zalvotor.security.RSAEncryptor;
import com.zalvotor.util.ByteBuffer;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.channels.DatagramChannel;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the server side of the services' UDP protocol, shared by the identity, parameter
 * and organization stand-ins: it checks registrations (the AES key unwrapped with the RSA private
 * key, the token decrypted and validated by the identity stand-in), answers pings and calls,
 * puts messages together, acknowledges them, hands each request id once to its service and sends
 * the replies, resent until the client acknowledges them.
 */
public class StubServer {

    /** The id this side gives in REGACK, and the remote id that clients call. */
    public static final long MASTER_ID = 1818;

    /**
     * Handles one request; the server adds the request's RequestID to every reply it returns.
     */
    public interface Service {
        List<Map<DTOType, AbstractDTO>> handle(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception;
    }

    private final DatagramChannel channel;
    private final Service service;
    private final Tokens tokens;
    private final PrivateKey privateKey;
    private final int keyId;
    private final Map<InetSocketAddress, Client> clients = new HashMap<>();
    private final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor();
    private final Thread receiver;
    private int lastCallNumber;

    public StubServer(InetSocketAddress address, Service service, Tokens tokens, String privateKey, int keyId) throws Exception {
        this.service = service;
        this.tokens = tokens;
        this.privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Base64.getDecoder().decode(privateKey)));
        this.keyId = keyId;
        channel = DatagramChannel.open();
        channel.bind(address);
        receiver = new Thread(this::receive, "stub-" + address.getPort());
        receiver.setDaemon(true);
        receiver.start();
        timer.scheduleWithFixedDelay(this::resend, 500, 500, TimeUnit.MILLISECONDS);
    }

    public void stop() throws IOException {
        timer.shutdownNow();
        channel.close();
    }

    private void receive() {
        java.nio.ByteBuffer buffer = java.nio.ByteBuffer.allocate(4096);
        while (channel.isOpen()) {
            try {
                buffer.clear();
                InetSocketAddress remote = (InetSocketAddress) channel.receive(buffer);
                ByteBuffer data = new ByteBuffer(Arrays.copyOf(buffer.array(), buffer.position()));
                long checksum = data.get64bits();
                byte[] frameData = data.getBytes(buffer.position() - 8);
                if (checksum != ByteBuffer.getCRC32Checksum(frameData) || frameData.length < FullFrame.HEADER_LENGTH) {
                    continue;
                }
                FullFrame frame = frameData[10] == FullFrame.CONTAINER
                        ? new ContainerFrame(frameData, frameData.length) : new FullFrame(frameData, frameData.length);
                synchronized (this) {
                    handle(frame, remote);
                }
            } catch (SocketException | java.nio.channels.ClosedChannelException e) {
                return;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void handle(FullFrame frame, InetSocketAddress remote) throws Exception {
        if (frame.getFrameType() == FullFrame.SIGNALING) {
            handleSignaling(frame, remote);
            return;
        }
        Client client = clients.get(remote);
        if (client == null) {
            return;
        }
        if (frame.getFrameType() == FullFrame.CALL_CONTROL) {
            handleControl(client, frame);
            return;
        }
        ServerCall call = client.calls.get(frame.getSourceCallNumber());
        if (call != null && frame instanceof ContainerFrame container) {
            handleContainer(client, call, container);
        }
    }

    private void handleSignaling(FullFrame frame, InetSocketAddress remote) throws Exception {
        switch (frame.getSubclass()) {
            case SignalingFrame.REGREQ -> {
                ByteBuffer buffer = new ByteBuffer(frame.getPayload());
                long userId = buffer.get64bits();
                long frameKeyId = buffer.get32bits();
                byte[] wrappedKey = buffer.getBytes((int) buffer.getVarInt());
                byte[] encryptedToken = buffer.getBytes((int) buffer.getVarInt());
                if (frameKeyId == keyId && tokens.isValid(userId, decryptToken(wrappedKey, encryptedToken))) {
                    clients.computeIfAbsent(remote, address -> new Client(userId, address));
                    ByteBuffer ack = new ByteBuffer(8 + 2 + 64 + 2);
                    ack.put64bits(MASTER_ID);
                    ack.putString(remote.getAddress().getHostAddress());
                    ack.put16bits((short) remote.getPort());
                    send(new SignalingFrame(SignalingFrame.REGACK, Arrays.copyOf(ack.getBuffer(), ack.getPosition())), remote, 0, frame.getSourceCallNumber());
                } else {
                    clients.remove(remote);
                    send(new SignalingFrame(SignalingFrame.REGREJ, new byte[0]), remote, 0, frame.getSourceCallNumber());
                }
            }
            case SignalingFrame.PING -> {
                if (clients.containsKey(remote)) {
                    send(new SignalingFrame(SignalingFrame.PONG, new byte[0]), remote, 0, frame.getSourceCallNumber());
                }
            }
            case SignalingFrame.REGREL -> clients.remove(remote);
            default -> {
            }
        }
    }

    private String decryptToken(byte[] wrappedKey, byte[] encryptedToken) {
        try {
            Cipher rsa = Cipher.getInstance(RSAEncryptor.TRANSFORMATION);
            rsa.init(Cipher.DECRYPT_MODE, privateKey);
            SecretKeySpec aesKey = new SecretKeySpec(rsa.doFinal(wrappedKey), "AES");
            Cipher aes = Cipher.getInstance(AESEncryptor.TRANSFORMATION);
            aes.init(Cipher.DECRYPT_MODE, aesKey, new GCMParameterSpec(AESEncryptor.TAG_BITS, encryptedToken, 0, AESEncryptor.IV_LENGTH));
            byte[] token = aes.doFinal(encryptedToken, AESEncryptor.IV_LENGTH, encryptedToken.length - AESEncryptor.IV_LENGTH);
            return Base64.getUrlEncoder().withoutPadding().encodeToString(token);
        } catch (Exception e) {
            return null;
        }
    }

    private void handleControl(Client client, FullFrame frame) throws IOException {
        int remoteCall = frame.getSourceCallNumber();
        switch (frame.getSubclass()) {
            case CallControlFrame.NEW -> {
                long destination = new ByteBuffer(frame.getPayload()).get64bits();
                if (destination != MASTER_ID) {
                    send(new CallControlFrame(CallControlFrame.REJECT, new byte[0]), client.address, 0, remoteCall);
                    return;
                }
                ServerCall call = client.calls.computeIfAbsent(remoteCall, number -> new ServerCall(nextCallNumber(), number));
                send(new CallControlFrame(CallControlFrame.ACCEPT, new byte[0]), client.address, call.localNumber, remoteCall);
            }
            case CallControlFrame.ACK -> {
                ServerCall call = client.calls.get(remoteCall);
                if (call != null) {
                    call.outgoing.remove(new ByteBuffer(frame.getPayload()).get64bits());
                }
            }
            case CallControlFrame.HANGUP -> client.calls.remove(remoteCall);
            default -> {
            }
        }
    }

    private void handleContainer(Client client, ServerCall call, ContainerFrame frame) throws Exception {
        long messageId = frame.getMessageId();
        byte[] message = frame.collect(call.incoming);
        if (message == null) {
            return;
        }
        ByteBuffer ack = new ByteBuffer(8);
        ack.put64bits(messageId);
        InetSocketAddress remote = client.address;
        send(new CallControlFrame(CallControlFrame.ACK, ack.getBuffer()), remote, call.localNumber, call.remoteNumber);

        Map<DTOType, AbstractDTO> request = DTOFactory.getDTOs(new ByteBuffer(message));
        RequestID requestId = (RequestID) request.get(DTOType.REQUEST_ID);
        SignalingType signal = (SignalingType) request.get(DTOType.SIGNALING_TYPE);
        if (requestId == null || signal == null || !client.answered.add(requestId.getRequestId())) {
            return;
        }
        List<Map<DTOType, AbstractDTO>> replies;
        try {
            replies = service.handle(client.userId, signal, request);
        } catch (Exception e) {
            replies = List.of(Replies.of(signal, null, new ResponseInfo(ResponseMessage.ERROR, String.valueOf(e.getMessage()))));
        }
        for (Map<DTOType, AbstractDTO> reply : replies) {
            reply.put(DTOType.REQUEST_ID, requestId);
            ByteBuffer buffer = new ByteBuffer(65_000);
            for (AbstractDTO dto : reply.values()) {
                dto.serialize(buffer);
            }
            sendMessage(call, remote, Arrays.copyOf(buffer.getBuffer(), buffer.getPosition()));
        }
    }

    private void sendMessage(ServerCall call, InetSocketAddress remote, byte[] data) throws IOException {
        long messageId = ++call.lastMessageId;
        ContainerFrame[] fragments = ContainerFrame.split(messageId, data);
        call.outgoing.put(messageId, new Outgoing(fragments, remote));
        for (ContainerFrame fragment : fragments) {
            send(fragment, remote, call.localNumber, call.remoteNumber);
        }
    }

    private synchronized void resend() {
        long now = System.currentTimeMillis();
        for (Client client : clients.values()) {
            for (ServerCall call : client.calls.values()) {
                Iterator<Outgoing> it = call.outgoing.values().iterator();
                while (it.hasNext()) {
                    Outgoing message = it.next();
                    if (now - message.sentAt < 1000) {
                        continue;
                    }
                    if (++message.resends > 3) {
                        it.remove();
                        continue;
                    }
                    message.sentAt = now;
                    for (ContainerFrame fragment : message.fragments) {
                        fragment.setRetransmitted(true);
                        try {
                            send(fragment, message.remote, call.localNumber, call.remoteNumber);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    private void send(FullFrame frame, InetSocketAddress remote, int source, int destination) throws IOException {
        frame.setHeader(source, destination, System.currentTimeMillis(), 0, 0);
        byte[] frameData = frame.serialize();
        ByteBuffer data = new ByteBuffer(8 + frameData.length);
        data.put64bits(ByteBuffer.getCRC32Checksum(frameData));
        data.putBytes(frameData);
        channel.send(java.nio.ByteBuffer.wrap(data.getBuffer()), remote);
    }

    private int nextCallNumber() {
        lastCallNumber = lastCallNumber % 0x7FFF + 1;
        return lastCallNumber;
    }

    private static final class Client {
        private final long userId;
        private final InetSocketAddress address;
        private final Map<Integer, ServerCall> calls = new LinkedHashMap<>();
        private final Set<Long> answered = new HashSet<>();

        private Client(long userId, InetSocketAddress address) {
            this.userId = userId;
            this.address = address;
        }
    }

    private static final class ServerCall {
        private final int localNumber;
        private final int remoteNumber;
        private final Map<Long, byte[][]> incoming = new HashMap<>();
        private final Map<Long, Outgoing> outgoing = new LinkedHashMap<>();
        private long lastMessageId;

        private ServerCall(int localNumber, int remoteNumber) {
            this.localNumber = localNumber;
            this.remoteNumber = remoteNumber;
        }
    }

    private static final class Outgoing {
        private final ContainerFrame[] fragments;
        private final InetSocketAddress remote;
        private long sentAt = System.currentTimeMillis();
        private int resends;

        private Outgoing(ContainerFrame[] fragments, InetSocketAddress remote) {
            this.fragments = fragments;
            this.remote = remote;
        }
    }
}
