package com.altabex.smartvpn.ppp;

import android.util.Log;

import com.altabex.smartvpn.utils.Constants;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Builds and parses the PPP frames, control packets and options that PPP and PppNegotiationFsm
 * exchange inside SSTP-style packets.
 */
class PacketUtilities {
    private static final String TAG = "PPP";

    /**
     * Version is always 0 here; the caller sets everything else.
     */
    public static SstpPacket buildSstpPacket(byte command) {
        SstpPacket packet = new SstpPacket();
        packet.command = command;
        packet.version = 0;
        return packet;
    }

    public static PppFrame buildPppFrame(short protocol) {
        PppFrame frame = new PppFrame();
        frame.protocol = protocol;
        return frame;
    }

    public static PppControlFrame buildPppControlFrame(byte code, byte identifier) {
        PppControlFrame frame = new PppControlFrame();
        frame.code = code;
        frame.identifier = identifier;
        return frame;
    }

    /** Reads a PPP frame of length bytes from offset; the FF 03 address and control are optional. */
    public static PppFrame parsePppFrame(byte[] data, int offset, int length) {
        int start = offset;
        // The FF 03 header is skipped only when both bytes are there; the protocol is then read
        // from the next two bytes.
        if (length >= 2 && data[offset] == (byte) 0xFF && data[offset + 1] == 0x03) start += 2;
        PppFrame frame = new PppFrame();
        frame.protocol = (short) (((data[start] & 0xFF) << 8) | (data[start + 1] & 0xFF));
        // The information is a copy of the bytes up to offset + length, so anything after this
        // frame in data stays out.
        frame.setInfo(Arrays.copyOfRange(data, start + 2, offset + length));
        return frame;
    }

    /** Reads a control packet; the data stops at the packet's length field, padding is dropped. */
    public static PppControlFrame parsePppControlFrame(ByteBuffer information) {
        // Reads the backing array from index 0 and ignores the buffer's position, so the buffer
        // must start at the code byte.
        byte[] bytes = information.array();
        PppControlFrame frame = new PppControlFrame();
        frame.code = bytes[0];
        frame.identifier = bytes[1];
        // A length field larger than the bytes received is capped. A field of 20 with 12 bytes
        // present gives length 12.
        int length = Math.min(((bytes[2] & 0xFF) << 8) | (bytes[3] & 0xFF), bytes.length);
        frame.length = (short) length;
        // With a length field under 4, Math.max keeps the range from ending before it starts, and
        // the data is empty.
        frame.data = ByteBuffer.wrap(Arrays.copyOfRange(bytes, 4, Math.max(4, length)));
        return frame;
    }

    /** Reads the options in the first length bytes of data; a malformed option ends the list. */
    public static ArrayList<PppControlOption> parseControlOptions(ByteBuffer data, int length) {
        ArrayList<PppControlOption> options = new ArrayList<>();
        byte[] bytes = data.array();
        int end = Math.min(length, bytes.length);
        int i = 0;
        // Each option needs at least its type and length bytes.
        while (i + 2 <= end) {
            int optionLength = bytes[i + 1] & 0xFF;
            // A length below 2 would not cover the option's own header, and 0 would never advance
            // i. An option that runs past end is cut off with the rest.
            if (optionLength < 2 || i + optionLength > end) break;
            options.add(new PppControlOption(bytes[i], Arrays.copyOfRange(bytes, i + 2, i + optionLength)));
            i += optionLength;
        }
        return options;
    }

    /** Reads a CHAP Challenge or Response: value size, value, name. */
    public static ChapFrame parseChapFrame(ByteBuffer data, byte code) {
        byte[] bytes = data.array();
        ChapFrame frame = new ChapFrame();
        // Only codes 1 and 2 have a value and a name; other codes and empty data give an empty
        // frame.
        if ((code == 1 || code == 2) && bytes.length > 0) {
            // A value size larger than the data is capped; whatever follows the value is the name.
            int size = Math.min(bytes[0] & 0xFF, bytes.length - 1);
            frame.setValue(Arrays.copyOfRange(bytes, 1, 1 + size));
            frame.setName(Arrays.copyOfRange(bytes, 1 + size, bytes.length));
        }
        return frame;
    }

    /** True when the peer's negotiated authentication protocol option asks for PAP (C023). */
    public static boolean isPapRequired(ArrayList<PppControlOption> remoteOptions) {
        byte[] pap = BytesUtilities.toByteArray("C023");
        for (PppControlOption option : remoteOptions) {
            // The option data must be exactly C0 23; any extra byte after it does not match.
            if (option.type == Constants.PPP_LCP_CONFIG_AUTH_PROTO && Arrays.equals(option.data.array(), pap)) return true;
        }
        return false;
    }

    public static void dumpPPPControlFrame(PppControlFrame frame, short protocol) {
        StringBuilder hex = new StringBuilder();
        for (byte b : frame.data.array()) hex.append(String.format("%02x", b & 0xFF));
        Log.d(TAG, String.format("protocol %04x code %d id %d length %d data %s",
                protocol & 0xFFFF, frame.code, frame.identifier & 0xFF, frame.length, hex));
    }
}
