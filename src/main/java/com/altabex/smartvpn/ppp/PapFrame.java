package com.altabex.smartvpn.ppp;

import java.nio.ByteBuffer;

/**
 * The data of a PAP Authenticate-Request (RFC 1334): Peer-ID length, Peer-ID, password length,
 * password.
 */
public class PapFrame {
    /**
     * Empty arrays by default, so toBytes works with neither setter called.
     */
    private byte[] name = new byte[0];
    private byte[] pass = new byte[0];

    public void setName(byte[] value) {
        name = value;
    }

    public void setPass(byte[] value) {
        pass = value;
    }

    public byte[] toBytes() {
        ByteBuffer data = ByteBuffer.allocate(2 + name.length + pass.length);
        // Each length is a single byte, so only lengths up to 255 come through unchanged; 256 is
        // written as 0.
        data.put((byte) name.length);
        data.put(name);
        data.put((byte) pass.length);
        data.put(pass);
        return data.array();
    }
}
