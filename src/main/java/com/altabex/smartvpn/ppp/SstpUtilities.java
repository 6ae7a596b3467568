/*
 * Serializes an SstpPacket and writes its bytes to a buffered stream, flushing so they leave at
 * once.
 */
package com.altabex.smartvpn.ppp;

import java.io.BufferedOutputStream;

class SstpUtilities {
    public static void writePacket(BufferedOutputStream bos, SstpPacket packet) throws Exception
    {
        byte[] buffer = packet.toBytes().array();
        bos.write(buffer);
        bos.flush();
    }
}
