package com.zalvotor.stubs;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.DTOWithId;
import com.zalvotor.model.dto.GetRequest;
import com.zalvotor.model.dto.org.Appendable;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.time.Instant;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for a service's database: one in-memory table per DTO type. CREATE gives a record id
 * "#type:position" and stamps the times and the creator, UPDATE replaces, DELETE removes and
 * echoes, GET streams what was updated after the request's time, oldest first, up to its limit,
 * or the one item a rid names, or with a bundle's rid the items appended to that bundle.
 */
public class StoreService implements StubServer.Service {

    private final Map<DTOType, Map<String, DTOWithId>> tables = new EnumMap<>(DTOType.class);
    private final Map<DTOType, Integer> positions = new EnumMap<>(DTOType.class);
    private long lastStamp;

    @Override
    public synchronized List<Map<DTOType, AbstractDTO>> handle(long userId, SignalingType signal, Map<DTOType, AbstractDTO> request) throws Exception {
        DTOType target = signal.getTarget();
        return switch (signal.getEvent()) {
            case CREATE -> List.of(Replies.ok(signal, create((DTOWithId) request.get(target), userId)));
            case UPDATE -> List.of(Replies.ok(signal, update((DTOWithId) request.get(target))));
            case DELETE -> List.of(Replies.ok(signal, delete((DTOWithId) request.get(target))));
            case GET -> Replies.stream(signal, get(userId, target, (GetRequest) request.get(DTOType.GET_REQUEST), request));
            default -> throw new IllegalArgumentException("Unsupported event " + signal.getEvent());
        };
    }

    /**
     * The rows a GET answers with; services override it for their own kinds of query.
     */
    protected List<? extends AbstractDTO> get(long userId, DTOType target, GetRequest request, Map<DTOType, AbstractDTO> message) {
        if (request.getRid() != null && (request.getRidType() == null || request.getRidType() == target)) {
            DTOWithId item = table(target).get(request.getRid());
            return item != null ? List.of(item) : List.of();
        }
        return table(target).values().stream()
                .filter(item -> request.getRidType() != DTOType.BUNDLE
                        || item instanceof Appendable appendable && request.getRid().equals(appendable.getBundleId()))
                .filter(item -> item.getUpdatedAt() > request.getTimestamp())
                .sorted(Comparator.comparingLong(DTOWithId::getUpdatedAt))
                .limit(request.getLimit())
                .toList();
    }

    protected DTOWithId create(DTOWithId dto, long userId) {
        int position = positions.merge(dto.getType(), 1, Integer::sum);
        dto.setId("#" + dto.getType().getType() + ":" + position);
        dto.setCreatedAt(Instant.now());
        dto.setCreatedBy(userId);
        dto.setUpdatedAt(stamp());
        table(dto.getType()).put(dto.getId(), dto);
        return dto;
    }

    protected DTOWithId update(DTOWithId dto) {
        DTOWithId stored = find(dto);
        dto.setCreatedAt(stored.getCreatedAt());
        dto.setCreatedBy(stored.getCreatedBy());
        dto.setUpdatedAt(stamp());
        table(dto.getType()).put(dto.getId(), dto);
        return dto;
    }

    protected DTOWithId delete(DTOWithId dto) {
        find(dto);
        return table(dto.getType()).remove(dto.getId());
    }

    protected Map<String, DTOWithId> table(DTOType type) {
        return tables.computeIfAbsent(type, t -> new LinkedHashMap<>());
    }

    private DTOWithId find(DTOWithId dto) {
        DTOWithId stored = table(dto.getType()).get(dto.getId());
        if (stored == null) {
            throw new IllegalArgumentException("No " + dto.getType() + " " + dto.getId());
        }
        return stored;
    }

    /** Strictly increasing, so a GET after the newest time a client holds misses nothing. */
    private long stamp() {
        lastStamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
        return lastStamp;
    }
}
