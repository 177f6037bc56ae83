package com.zalvotor.stubs;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.AuthData;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.User;
import com.zalvotor.model.dto.org.OrgIdentity;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.security.SecureRandom;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the identity server (a sign-in service). startAuth (AUTH_DATA CREATE) answers
 * CODE_VALIDATION and prints a one-time code on the console; validateCode (AUTH_DATA VALIDATE)
 * with that code answers REGISTERED with the user's id and a new token, a wrong code NO_AUTH. A
 * contact keeps its user, so signing in again gives the same user. It also keeps the users'
 * profiles (USER) and gives organizations their ids (ORG_IDENTITY).
 */
public class IdentityService extends StoreService {

    static final short NO_AUTH = 1;
    static final short CODE_VALIDATION = 2;
    static final short REGISTERED = 3;

    private final Tokens tokens;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, AuthData> pending = new HashMap<>();
    private final Map<String, User> users = new HashMap<>();
    private long lastUserId = 9999;
    private long lastOrganizationId;

    public IdentityService(Tokens tokens) {
        this.tokens = tokens;
    }

    @Override
    public synchronized List<Map<DTOType, AbstractDTO>> handle(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception {
        if (signal.getTarget() != DTOType.AUTH_DATA) {
            return super.handle(userId, signal, request);
        }
        AuthData auth = (AuthData) request.get(DTOType.AUTH_DATA);
        AuthData answer = signal.getEvent() == SignalingType.Event.VALIDATE ? validateCode(auth) : startAuth(auth);
        return List.of(Replies.ok(signal, answer));
    }

    /** The code last sent to a contact that has not used it yet. */
    public synchronized String pendingCode(String contactInfo) {
        AuthData auth = pending.get(contactInfo);
        return auth != null ? auth.getTmpCode() : null;
    }

    private AuthData startAuth(AuthData request) {
        AuthData auth = new AuthData();
        auth.setContactInfo(request.getContactInfo());
        auth.setFirstName(request.getFirstName());
        auth.setLastName(request.getLastName());
        auth.setAccessHash(random.nextLong());
        auth.setTmpCode(String.format("%06d", random.nextInt(1_000_000)));
        pending.put(auth.getContactInfo(), auth);
        System.out.printf("Identity stand-in: one-time code for %s is %s%n", auth.getContactInfo(), auth.getTmpCode());

        AuthData answer = copy(auth);
        answer.setState(CODE_VALIDATION);
        return answer;
    }

    private AuthData validateCode(AuthData request) {
        AuthData started = pending.get(request.getContactInfo());
        if (started == null || !started.getTmpCode().equals(request.getTmpCode())
                || started.getAccessHash() != request.getAccessHash()) {
            AuthData refused = copy(request);
            refused.setState(NO_AUTH);
            return refused;
        }
        pending.remove(request.getContactInfo());
        User user = users.get(started.getContactInfo());
        if (user == null) {
            user = new User();
            user.setUserId(++lastUserId);
            user.setContactInfo(started.getContactInfo());
            user.setFirstName(started.getFirstName());
            user.setLastName(started.getLastName());
            create(user, user.getUserId());
            users.put(user.getContactInfo(), user);
        }
        AuthData answer = copy(started);
        answer.setUserId(user.getUserId());
        answer.setFirstName(user.getFirstName());
        answer.setLastName(user.getLastName());
        answer.setToken(tokens.issue(user.getUserId()));
        answer.setState(REGISTERED);
        return answer;
    }

    private static AuthData copy(AuthData source) {
        AuthData copy = new AuthData();
        copy.setContactInfo(source.getContactInfo());
        copy.setFirstName(source.getFirstName());
        copy.setLastName(source.getLastName());
        copy.setAccessHash(source.getAccessHash());
        return copy;
    }

    /** A user sees only their own profile. */
    @Override
    protected List<? extends AbstractDTO> get(long userId, DTOType target, GetRequest request, Map<DTOType, AbstractDTO> message) {
        if (target == DTOType.USER) {
            return table(DTOType.USER).values().stream().filter(user -> ((User) user).getUserId() == userId).toList();
        }
        return super.get(userId, target, request, message);
    }

    @Override
    protected DTOWithId create(DTOWithId dto, long userId) {
        if (dto instanceof OrgIdentity identity) {
            identity.setOrganizationId(++lastOrganizationId);
        }
        return super.create(dto, userId);
    }

    @Override
    protected DTOWithId update(DTOWithId dto) {
        DTOWithId updated = super.update(dto);
        if (updated instanceof User user) {
            users.put(user.getContactInfo(), user);
        }
        return updated;
    }
}
