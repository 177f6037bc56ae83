package com.zalvotor.model.dto;

import com.zalvotor.util.ByteBuffer;

import java.util.ArrayList;
import java.util.List;

/**
 * Carries several DTOs, of one type or many, each with its own header; a message holds one DTO
 * per type, so repeated items travel in here.
 */
public class Container extends AbstractDTO {

    private final List<AbstractDTO> dtoList = new ArrayList<>();

    @Override
    public DTOType getType() {
        return DTOType.CONTAINER;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);
        // The size is measured from the position because each child also writes its own 4-byte
        // header, which its dataLength leaves out.
        int start = buffer.getPosition();
        for (AbstractDTO dto : dtoList) {
            dto.serialize(buffer);
        }
        dataLength += buffer.getPosition() - start;
        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);
        // Children are read until the payload end, so an empty container reads none.
        int end = buffer.getPosition() + dataLength;
        while (buffer.getPosition() < end) {
            dtoList.add(DTOFactory.parseOne(buffer));
        }
    }

    public List<AbstractDTO> getDtoList() {
        return dtoList;
    }
}
