/*
 * Tests a NetworkManager connected to the services that TestServices starts. Each test sends a
 * signal and one DTO through send and takes replies from the Listener's queue, checking request
 * ids and response codes. The shared guest manager is created once, after the services start, and
 * is stopped after all tests. Replies from every test land in the one queue, so each test takes
 * the replies it caused before the next test runs. A second manager with an unissued token must
 * see onPeerRejected.
 */
package com.zalvotor.network;

import com.zalvotor.TestServices;
import com.zalvotor.configuration.PropertiesLoader;
import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.RequestID;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.parameter.ContractType;
import com.zalvotor.model.dto.parameter.Property;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.protocol.Peer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.*;

/**
 * NetworkManager as the program builds it, against the stand-in services started in-process.
 */
class NetworkManagerTest {

    private static final Properties CONFIG = PropertiesLoader.load();
    private static final Listener listener = new Listener();
    private static NetworkManager guest;

    /**
     * The component names match the AppContext getters, so the record's accessors getUserId,
     * getToken and getConfiguration implement the interface.
     */
    record Context(long getUserId, String getToken, Properties getConfiguration) implements AppContext {
    }

    static class Listener implements NetworkListener {
        /**
         * LinkedBlockingQueue is thread-safe and lets next() wait up to 20 seconds for a reply.
         */
        final BlockingQueue<PeerMessage> messages = new LinkedBlockingQueue<>();
        /**
         * A count of one, so the first rejection releases the await in the rejection test.
         */
        final CountDownLatch rejected = new CountDownLatch(1);

        @Override
        public void onMessageReceived(PeerMessage message) {
            messages.add(message);
        }

        @Override
        public void onPeerDisconnected(Peer peer) {
        }

        @Override
        public void onPeerRejected(Peer peer) {
            rejected.countDown();
        }

        PeerMessage next() throws InterruptedException {
            PeerMessage message = messages.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "no reply");
            return message;
        }
    }

    @BeforeAll
    static void start() throws Exception {
        TestServices.start();
        guest = new NetworkManager(new Context(Long.parseLong(CONFIG.getProperty("guest.user.id")),
                CONFIG.getProperty("guest.token"), CONFIG), listener);
        // A fixed pause before any test sends, with no readiness check to wait on instead.
        Thread.sleep(2500);
    }

    @AfterAll
    static void stop() {
        guest.stop();
    }

    private static void send(SignalingType.Event event, DTOType target, AbstractDTO dto, long requestId) {
        SignalingType signal = new SignalingType(event, SignalingType.Tag.PARAMETER, target);
        Map<DTOType, AbstractDTO> message = new LinkedHashMap<>();
        message.put(DTOType.SIGNALING_TYPE, signal);
        // Keyed by the DTO's own type, so the map holds the signal first and the payload second.
        message.put(dto.getType(), dto);
        guest.sendMessage(signal, message, requestId, null);
    }

    private static short responseOf(PeerMessage message) {
        // Expects every reply checked here to carry a ResponseInfo; without one, the cast result
        // is null and getMessage throws NullPointerException.
        return ((ResponseInfo) message.dtoMap().get(DTOType.RESPONSE_INFO)).getMessage();
    }

    @Test
    void createComesBackStoredUnderTheSameRequestId() throws Exception {
        Property property = new Property();
        property.setKey("test.create");
        property.setValue("42");
        send(SignalingType.Event.CREATE, DTOType.PROPERTY, property, 5001);

        PeerMessage reply = listener.next();
        assertEquals(5001, ((RequestID) reply.dtoMap().get(DTOType.REQUEST_ID)).getRequestId());
        assertEquals(SignalingType.Event.CREATE, reply.signal().getEvent());
        Property stored = (Property) reply.dtoMap().get(reply.signal().getTarget());
        assertEquals("test.create", stored.getKey());
        // The stored copy comes back with an id starting with '#' and a positive update time,
        // neither of which the sent property had.
        assertTrue(stored.getId().startsWith("#"));
        assertTrue(stored.getUpdatedAt() > 0);
    }

    @Test
    void getStreamsTheStoredItemsOrEndOfStream() throws Exception {
        long since = System.currentTimeMillis() - 1;
        send(SignalingType.Event.GET, DTOType.CONTRACT_TYPE, new GetRequest(since, 180, null), 6001);
        // The first GET runs before any contract type is created, so it answers with
        // END_OF_STREAM.
        assertEquals(ResponseMessage.END_OF_STREAM.getId(), responseOf(listener.next()));

        for (String code : new String[]{"FT", "PT"}) {
            ContractType type = new ContractType();
            type.setContractCode(code);
            // Request ids come from 6002 plus the first letter's char code: 6072 for FT and 6082
            // for PT.
            send(SignalingType.Event.CREATE, DTOType.CONTRACT_TYPE, type, 6002 + code.charAt(0));
            // Takes the create reply off the queue, so that the GET replies come next.
            listener.next();
        }
        send(SignalingType.Event.GET, DTOType.CONTRACT_TYPE, new GetRequest(since, 180, null), 6100);
        PeerMessage first = listener.next();
        // Two stored items give two replies: DATA with the first, FT, and DONE with the last, PT,
        // both under request id 6100.
        PeerMessage last = listener.next();
        assertEquals(ResponseMessage.DATA.getId(), responseOf(first));
        assertEquals(ResponseMessage.DONE.getId(), responseOf(last));
        assertEquals("FT", ((ContractType) first.dtoMap().get(DTOType.CONTRACT_TYPE)).getContractCode());
        assertEquals("PT", ((ContractType) last.dtoMap().get(DTOType.CONTRACT_TYPE)).getContractCode());
        assertEquals(6100, ((RequestID) last.dtoMap().get(DTOType.REQUEST_ID)).getRequestId());
    }

    @Test
    void aTokenTheIdentityServiceDidNotIssueIsRejected() throws Exception {
        Listener refused = new Listener();
        NetworkManager stranger = new NetworkManager(new Context(10001, "bm90LWlzc3VlZC1ieS1hbnlvbmU", CONFIG), refused);
        try {
            assertTrue(refused.rejected.await(10, TimeUnit.SECONDS));
        } finally {
            // Stopped in finally, so the second manager ends even when the await fails.
            stranger.stop();
        }
    }
}
