package com.altabex.smartvpn.ppp;

import java.nio.ByteBuffer;

/**
 * A control packet of LCP, IPCP, PAP or CHAP: code, identifier, a 2-byte length that covers the
 * 4-byte header, and the data (options or protocol fields).
 */
public class PppControlFrame {
    public byte code;
    public byte identifier;
    /**
     * A new frame is the 4-byte header alone, so toBytes gives 4 bytes.
     */
    public short length = 4;
    public ByteBuffer data = ByteBuffer.allocate(0);

    public void addData(byte[] value) {
        // The buffer's capacity is taken as the data size, so data must wrap or fill its whole
        // array.
        ByteBuffer joined = ByteBuffer.allocate(data.capacity() + value.length);
        joined.put(data.array());
        joined.put(value);
        data = joined;
        // Only addData keeps length at 4 plus the data size. toBytes allocates by length, so data
        // set directly needs length updated by hand.
        length = (short) (4 + data.capacity());
    }

    public void addControlOption(PppControlOption option) {
        addData(option.toBytes());
    }

    public ByteBuffer toBytes() {
        // The returned buffer's position is at its end; read it through array() or flip it first.
        ByteBuffer ret = ByteBuffer.allocate(length);
        ret.put(code);
        ret.put(identifier);
        ret.putShort(length);
        ret.put(data.array());
        return ret;
    }
}
