package com.altabex.smartvpn.ppp;

import java.nio.ByteBuffer;

/**
 * One option of an LCP or IPCP configure packet: type, length (covering type and length) and data.
 * must marks an option whose set value is kept against a Nak; tried marks an acceptable value
 * already offered to the peer.
 */
public class PppControlOption {
    public byte type;
    public ByteBuffer data;
    public boolean must;
    public boolean tried;

    public PppControlOption(byte type, byte[] data) {
        this(type, data, false);
    }

    public PppControlOption(byte type, byte[] data, boolean must) {
        this.type = type;
        // ByteBuffer.wrap shares the array, so later changes to it show up in the option.
        this.data = ByteBuffer.wrap(data);
        this.must = must;
    }

    public void updateData(byte[] value) {
        data = ByteBuffer.wrap(value);
    }

    public byte[] toBytes() {
        ByteBuffer ret = ByteBuffer.allocate(2 + data.capacity());
        ret.put(type);
        // The length byte counts the 2 header bytes, so 4 data bytes give length 6. Data longer
        // than 253 bytes does not fit in one byte.
        ret.put((byte) (2 + data.capacity()));
        ret.put(data.array());
        return ret.array();
    }
}
