/*
 * Wraps a string as the UTF-8 payload of a TEXT full frame with subclass 0, or takes a received
 * frame's bytes, and decodes the payload back into a string.
 */
package com.zalvotor.network.protocol.frame.full;

import com.zalvotor.network.protocol.frame.FullFrame;

import java.nio.charset.StandardCharsets;

/**
 * A UTF-8 text, such as a notification, within a call.
 */
public class TextFrame extends FullFrame {

    public TextFrame(String text) {
        super(TEXT, 0, text.getBytes(StandardCharsets.UTF_8));
    }

    public TextFrame(byte[] data, int dataLength) {
        super(data, dataLength);
    }

    public String getText() {
        return new String(getPayload(), StandardCharsets.UTF_8);
    }
}
