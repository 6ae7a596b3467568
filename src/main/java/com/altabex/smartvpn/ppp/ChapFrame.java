/*
 * Holds a CHAP response body and serialises it as a one-byte value length, then the value bytes,
 * then the name bytes.
 */
package com.altabex.smartvpn.ppp;

import java.nio.ByteBuffer;

public class ChapFrame {
    public ByteBuffer value;
    private ByteBuffer name;
    public byte vlength;

    public ChapFrame() {
        value = ByteBuffer.allocate(0);
        name = ByteBuffer.allocate(0);
        vlength = 0;
    }

    public void setValue(byte[] data) {
        value = ByteBuffer.wrap(data);
        // vlength is added to rather than replaced, so it matches value only when setValue is
        // called once. Because it is a byte, toBytes sizes correctly only for values under 128
        // bytes.
        vlength += data.length;
    }

    public void setName(byte[] data) {
        name = ByteBuffer.wrap(data);
    }

    public byte[] toBytes() {
        ByteBuffer data = ByteBuffer.allocate(1 + vlength + name.capacity());
        data.put(vlength);
        data.put(value);
        data.put(name);
        return data.array();
    }
}
