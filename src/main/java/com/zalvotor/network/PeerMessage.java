package com.zalvotor.network;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.model.dto.signaling.SignalingType;
import com.zalvotor.network.protocol.Call;

import java.util.Map;

/**
 * A message received in a call: its signal and its DTOs by type.
 */
public record PeerMessage(SignalingType signal, Map<DTOType, AbstractDTO> dtoMap, Call call) {
}
