/*
 * Describes a signal as an event code, a tag code and a target DTOType, sent as 8, 16 and 16 bits.
 * parse turns each number back into its constant through a reverse lookup that throws
 * InvalidObjectException on unknown codes.
 */
package com.zalvotor.model.dto.signaling;

import com.zalvotor.model.dto.AbstractDTO;
import com.zalvotor.model.dto.DTOType;
import com.zalvotor.util.ByteBuffer;

import java.io.InvalidObjectException;
import java.util.HashMap;
import java.util.Map;

public class SignalingType extends AbstractDTO {

    public enum Event {
        CREATE(3),
        UPDATE(4),
        DELETE(5),
        GET(6),
        VALIDATE(8);

        private final byte event;

        Event(int event) {
            this.event = (byte)event;
        }

        public byte getEvent() {
            return this.event;
        }

        /**
         * Only 3, 4, 5, 6 and 8 map to events; any other code, such as 7, throws with the code as
         * the message.
         */
        public static Event reverse(Short event) throws InvalidObjectException {

            switch(event){
                case 3: return Event.CREATE;
                case 4: return Event.UPDATE;
                case 5: return Event.DELETE;
                case 6: return Event.GET;
                case 8: return Event.VALIDATE;
                default:
                    throw new InvalidObjectException(event.toString());
            }
        }
    }

    public enum Tag {
        IDM(600),
        MESSAGE(608),
        RESERVED(611),
        ORG(612),
        LOCAL(603),
        PARAMETER(630),
        DATA_CHUNK(639);


        private final short tag;

        /**
         * Filled after all constants exist, because enum static blocks run after constant
         * construction. Distinct codes are required, since a duplicate would overwrite an earlier
         * entry.
         */
        private static final Map<Short, Tag> lookup = new HashMap<>();
        static {
            for (Tag s : Tag.values()) {
                lookup.put(s.getTag(), s);
            }
        }

        Tag(int tag) {
            this.tag = (short)tag;
        }

        public short getTag() {
            return this.tag;
        }

        /**
         * Matches by numeric value, so the declaration order of the constants does not matter.
         */
        public static Tag reverse(Short tag) throws InvalidObjectException {
            if (lookup.containsKey(tag))
                return lookup.get(tag);

            throw new InvalidObjectException(tag.toString());
        }

    }


    private Event event;
    private Tag tag;
    private DTOType target;

    /**
     * Leaves event, tag and target null until parse sets them.
     */
    public SignalingType() {
    }

    public SignalingType(Event event, Tag tag, DTOType target) {
        this.event = event;
        this.tag = tag;
        this.target = target;
    }

    @Override
    public DTOType getType() {
        return DTOType.SIGNALING_TYPE;
    }

    @Override
    public void serialize(ByteBuffer buffer) throws Exception {
        super.serialize(buffer);

        // The write order is event, tag, target, and parse reads in the same order.
        dataLength += buffer.put8bits(event.getEvent());
        dataLength += buffer.put16bits(tag.getTag());
        dataLength += buffer.put16bits(target.getType());

        commitSerialization(buffer);
    }

    @Override
    public void parse(ByteBuffer buffer) throws Exception {
        super.parse(buffer);

        event = Event.reverse(buffer.get8bits());
        // The short cast keeps all seven tag codes intact, since each is below 32767.
        tag = Tag.reverse((short)buffer.get16bits());
        target = DTOType.reverse((short)buffer.get16bits());

    }

    public Event getEvent() {
        return event;
    }

    public Tag getTag() {
        return tag;
    }

    public DTOType getTarget() {
        return target;
    }

}
