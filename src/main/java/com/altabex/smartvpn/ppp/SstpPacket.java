/*
 * Holds one SSTP packet as command, version, payload length and payload, and serializes them into
 * a single buffer.
 */
package com.altabex.smartvpn.ppp;

import java.nio.ByteBuffer;

public class SstpPacket {
    public byte command;
    public byte version;
    public short length = 0;
    public ByteBuffer data;

    //Converts an SstpPacket to a byte buffer
    public ByteBuffer toBytes()
    {
        ByteBuffer ret = ByteBuffer.allocate(length + 4);
        ret.put(this.command);
        ret.put(this.version);
        // Length goes out big-endian in two bytes, e.g. 0x0104 is written as 0x01 then 0x04.
        ret.put((byte)(this.length >> 8 & 0xff));
        ret.put((byte)(this.length & 0xff));
        ret.put(this.data.array());
        return ret;
    }

    public void setData(byte[] value)
    {
        this.data = ByteBuffer.wrap(value);
        this.length += value.length;
    }
}
