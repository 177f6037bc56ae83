/*
 * Checks, through the modules of the running program, four rules: stored sets are replaced,
 * network replies are routed, organization messages pick a service, and the menu follows the
 * user's role. Sign-in happens once for the class, and each test reads its modules from context().
 * The network tests collect replies in a queue-backed callback and wait at most twenty seconds for
 * each one. The menu test changes the user's role in a fresh organization and restores it
 * afterwards.
 */
package com.zalvotor.ui;

import com.zalvotor.core.model.CurrencyEntity;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Membership;
import com.zalvotor.model.dto.org.Organization;
import com.zalvotor.model.dto.parameter.Currency;
import com.zalvotor.model.dto.parameter.Role;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.PeerMessage;
import com.zalvotor.ui.util.Callback;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static com.zalvotor.ui.Program.*;
import static org.junit.jupiter.api.Assertions.*;

/**
 * The rules the jobs rest on, through the running program's modules.
 */
class CoreRulesTest {

    /**
     * Static and run once before any test, so every test can assume the program is already signed
     * in.
     */
    @BeforeAll
    static void start() throws Exception {
        Program.ensureSignedIn();
    }

    /**
     * Hands each successful reply to a queue so the test thread can wait for it, and turns an
     * error reply into an immediate test failure.
     */
    static class Replies extends Callback<Currency> {
        /**
         * The queue is unbounded, so add never blocks the thread that delivers the reply.
         */
        final BlockingQueue<PeerMessage> messages = new LinkedBlockingQueue<>();

        @Override
        public void onSuccess(PeerMessage message) {
            messages.add(message);
        }

        @Override
        public void onError(String message) {
            fail(message);
        }

        /**
         * poll returns null after twenty seconds without a reply, which fails the test as "no
         * reply"; replies are taken in arrival order.
         */
        PeerMessage next() throws InterruptedException {
            PeerMessage message = messages.poll(20, TimeUnit.SECONDS);
            assertNotNull(message, "no reply");
            return message;
        }
    }

    @Test
    void storageReplacesTheStoredSet() throws Exception {
        Currency euro = new Currency();
        euro.setId("#23:90");
        euro.setCurrencyCode("EUR");
        euro.setCurrencyName("Euro");
        Currency dollar = new Currency();
        dollar.setId("#23:91");
        dollar.setCurrencyCode("USD");
        dollar.setCurrencyName("Dollar");
        var dao = context().getStorageModule().getCurrencyDAO();

        // The second save holds only the dollar, so the euro must disappear: a merging save would
        // leave EUR and USD and fail the exact list check below.
        dao.saveAll(List.of(new CurrencyEntity(euro), new CurrencyEntity(dollar)));
        dao.saveAll(List.of(new CurrencyEntity(dollar)));

        assertEquals(List.of("USD"), dao.findAll().stream().map(CurrencyEntity::getCurrencyCode).toList());
    }

    @Test
    void eachReplyReachesTheCallbackOfItsRequest() throws Exception {
        Replies currencies = new Replies();
        Replies genders = new Replies();
        // Both requests are in flight at once with the same paging, and the gender reply is read
        // first although currencies were asked first, so a reply given to the wrong callback shows
        // up as a wrong target or as a timeout.
        context().getNetworkModule().get(DTOType.CURRENCY, SignalingType.Tag.PARAMETER, new GetRequest(0, 180, null), currencies);
        context().getNetworkModule().get(DTOType.GENDER, SignalingType.Tag.PARAMETER, new GetRequest(0, 180, null), genders);

        assertEquals(DTOType.GENDER, genders.next().signal().getTarget());
        assertEquals(DTOType.CURRENCY, currencies.next().signal().getTarget());
    }

    @Test
    void anOrganizationMessageWithoutServiceGoesToTheCurrentOne() throws Exception {
        // The reply's sender is compared with this entry, so the test waits until the parameter
        // module knows the current org service.
        Program.waitUntil("current org service", () -> context().getParameterModule().getOrgServiceMap().containsKey("org.service.current"));
        Replies teams = new Replies();
        // A new callback carries no org service, which leaves the network module to choose one
        // itself.
        assertNull(teams.getOrgService());
        context().getNetworkModule().get(DTOType.TEAM, SignalingType.Tag.ORG, new GetRequest(0, 180, null), teams);

        PeerMessage reply = teams.next();
        assertEquals(DTOType.TEAM, reply.signal().getTarget());
        assertEquals(context().getParameterModule().getOrgServiceMap().get("org.service.current"),
                reply.call().getPeer().getRemotePeersAddress().getHostString());
    }

    @Test
    void theMenuShowsOnlyWhatTheUsersRoleAllows() throws Exception {
        // A fresh organization keeps the role change away from the organizations other tests use.
        Organization organization = openNewOrganization("Menu Rules");
        Role clerk = new Role();
        clerk.setId("#21:9000");
        clerk.setName("Clerk");
        clerk.allowMenu().add(DTOType.PROPERTY.getType());
        // Finds the signed-in user's own membership; orElseThrow fails the test if the new
        // organization has none.
        Membership membership = fx(() -> context().getOrgModule().getFilterableMembershipList().stream()
                .filter(m -> m.getMemberId().equals(context().getOrgModule().getMemberForUser().getId()))
                .findFirst().orElseThrow());
        String owner = membership.getRoleId();
        fx(() -> {
            context().getParameterModule().getRoleRegistry().add(clerk);
            membership.setRoleId(clerk.getId());
            // A property set to the value it already holds fires no change, so clearing it first
            // makes the reselection rebuild the menu under the clerk role.
            context().getOrgModule().selectedOrganizationProperty().set(null);
            context().getOrgModule().selectedOrganizationProperty().set(organization);
            return null;
        });
        try {
            waitUntil("clerk's menu", () -> inMenu(DTOType.PROPERTY));
            // The clerk role allows only PROPERTY, so MEMBER must be missing once PROPERTY has
            // appeared.
            assertFalse(fx(() -> inMenu(DTOType.MEMBER)));
        } finally {
            // Runs even when an assertion fails, putting back the owner role and removing the
            // clerk role.
            fx(() -> {
                membership.setRoleId(owner);
                context().getParameterModule().getRoleRegistry().delete(clerk.getId());
                return null;
            });
        }
    }
}
