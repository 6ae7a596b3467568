package com.altabex.smartvpn.ppp;

import java.nio.ByteBuffer;

/**
 * A PPP frame in HDLC-like framing: address FF, control 03, a 2-byte protocol and the information
 * field.
 */
public class PppFrame {
    public short protocol;
    public ByteBuffer information = ByteBuffer.allocate(0);

    public void setInfo(byte[] info) {
        information = ByteBuffer.wrap(info);
    }

    public byte[] toBytes() {
        // 4 bytes come before the information: address, control and the 2-byte protocol.
        ByteBuffer ret = ByteBuffer.allocate(4 + information.capacity());
        // FF 03 is always written, although parsePppFrame also accepts frames without it.
        ret.put((byte) 0xFF);
        ret.put((byte) 0x03);
        ret.putShort(protocol);
        ret.put(information.array());
        return ret.array();
    }
}
