package com.zalvotor.stubs;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.ResponseInfo;
import com.zalvotor.model.dto.ResponseMessage;
import com.zalvotor.model.dto.signaling.SignalingType;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Builds the stand-ins' reply messages: the request's signal, the DTOs and a ResponseInfo.
 */
public final class Replies {

    private Replies() {
    }

    public static Map<DTOType, AbstractDTO> of(SignalingType signal, AbstractDTO dto, ResponseInfo info, AbstractDTO... extras) {
        Map<DTOType, AbstractDTO> reply = new LinkedHashMap<>();
        reply.put(DTOType.SIGNALING_TYPE, signal);
        if (dto != null) {
            reply.put(signal.getTarget(), dto);
        }
        for (AbstractDTO extra : extras) {
            if (extra != null) {
                reply.put(extra.getType(), extra);
            }
        }
        reply.put(DTOType.RESPONSE_INFO, info);
        return reply;
    }

    public static Map<DTOType, AbstractDTO> ok(SignalingType signal, AbstractDTO dto, AbstractDTO... extras) {
        return of(signal, dto, new ResponseInfo(ResponseMessage.OK, null), extras);
    }

    /**
     * One message per row, the last marked DONE; with no rows a single END_OF_STREAM.
     */
    public static List<Map<DTOType, AbstractDTO>> stream(SignalingType signal, List<? extends AbstractDTO> rows) {
        List<Map<DTOType, AbstractDTO>> replies = new ArrayList<>();
        if (rows.isEmpty()) {
            replies.add(of(signal, null, new ResponseInfo(ResponseMessage.END_OF_STREAM, null)));
        }
        for (int i = 0; i < rows.size(); i++) {
            ResponseMessage message = i == rows.size() - 1 ? ResponseMessage.DONE : ResponseMessage.DATA;
            replies.add(of(signal, rows.get(i), new ResponseInfo(message, null)));
        }
        return replies;
    }
}
