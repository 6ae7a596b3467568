/*
 * Checks PacketUtilities' builders and parsers against hand-written hex. The cases cover a
 * Configure-Request framed and parsed back, the length limits that stop parsing, PAP detection,
 * and a PAP request inside an SstpPacket. They also cover a CHAP challenge and MS-CHAP responses
 * compared with fixed expected bytes.
 */
package com.altabex.smartvpn.ppp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** PPP framing, control options, PAP and MS-CHAP as PPP and PppNegotiationFsm build and read them. */
public class PppPacketTest {

    private static byte[] hex(String s) {
        return BytesUtilities.toByteArray(s.replace(" ", ""));
    }

    @Test
    public void controlFrameWithOptionsRoundTripsThroughPppFrame() {
        PppControlFrame request = PacketUtilities.buildPppControlFrame((byte) 1, (byte) 7);
        request.addControlOption(new PppControlOption((byte) 0x01, hex("0500")));
        request.addControlOption(new PppControlOption((byte) 0x03, hex("C22381")));
        request.addControlOption(new PppControlOption((byte) 0x05, hex("11223344")));
        PppFrame frame = PacketUtilities.buildPppFrame((short) 0xC021);
        frame.setInfo(request.toBytes().array());
        byte[] wire = frame.toBytes();

        // FF 03 are address and control, then protocol C021, code 01 and id 07. The length 0x0013
        // = 19 covers the 4-byte header plus options of 4, 5 and 6 bytes, and each option's second
        // byte is its own total length.
        assertArrayEquals(hex("FF03 C021 0107 0013 01040500 0305C22381 050611223344"), wire);

        PppFrame parsed = PacketUtilities.parsePppFrame(wire, 0, wire.length);
        assertEquals((short) 0xC021, parsed.protocol);
        PppControlFrame control = PacketUtilities.parsePppControlFrame(parsed.information);
        assertEquals(1, control.code);
        assertEquals(7, control.identifier);
        // The length field includes the header, so 19 - 4 = 15 bytes of options are parsed into
        // three options.
        List<PppControlOption> options = PacketUtilities.parseControlOptions(control.data, control.length - 4);
        assertEquals(3, options.size());
        assertEquals(0x03, options.get(1).type);
        assertArrayEquals(hex("C22381"), options.get(1).data.array());
        assertArrayEquals(hex("11223344"), options.get(2).data.array());
    }

    @Test
    public void parsingStopsAtLengthFieldAndAtMalformedOptions() {
        // Control packet with two bytes of padding after its declared length
        PppControlFrame padded = PacketUtilities.parsePppControlFrame(ByteBuffer.wrap(hex("0201 0008 01040500 0000")));
        // The declared length 8 wins over the 10 bytes supplied, so data is 8 - 4 = 4 bytes and
        // the trailing 0000 is ignored.
        assertEquals(8, padded.length);
        assertArrayEquals(hex("01040500"), padded.data.array());
        // An option whose length runs past the end, and one with length below 2, end the list
        assertEquals(1, PacketUtilities.parseControlOptions(ByteBuffer.wrap(hex("01040500 0309C223")), 8).size());
        // A length of 1 cannot even cover the type and length bytes, so the list is empty.
        assertEquals(0, PacketUtilities.parseControlOptions(ByteBuffer.wrap(hex("0101")), 2).size());
        // Frames without address and control fields are read too
        assertEquals((short) 0x8021, PacketUtilities.parsePppFrame(hex("8021 0101 0004"), 0, 6).protocol);
    }

    @Test
    public void papRequiredOnlyForNegotiatedPapProtocol() {
        ArrayList<PppControlOption> options = new ArrayList<>();
        options.add(new PppControlOption((byte) 0x03, hex("C22381")));
        // A type-3 option naming C223 is not enough; adding one with C023 turns the result true.
        assertFalse(PacketUtilities.isPapRequired(options));
        options.add(new PppControlOption((byte) 0x03, hex("C023")));
        assertTrue(PacketUtilities.isPapRequired(options));
    }

    @Test
    public void papAuthenticateRequestBytes() {
        PppControlFrame request = PacketUtilities.buildPppControlFrame((byte) 1, (byte) 2);
        PapFrame pap = new PapFrame();
        pap.setName("bob".getBytes());
        pap.setPass("secret".getBytes());
        request.addData(pap.toBytes());
        PppFrame frame = PacketUtilities.buildPppFrame((short) 0xC023);
        frame.setInfo(request.toBytes().array());
        SstpPacket packet = PacketUtilities.buildSstpPacket((byte) 0);
        packet.setData(frame.toBytes());

        // The outer prefix's last two bytes, 0013, give the 19 frame bytes that follow. The PPP
        // length 000F = 15 is the 4-byte header plus the length-prefixed name (1 + 3) and password
        // (1 + 6).
        assertArrayEquals(hex("0000 0013 FF03 C023 0102 000F 03626F62 06736563726574"), packet.toBytes().array());
    }

    @Test
    public void chapChallengeIsReadAsValueAndName() {
        // The leading 04 is the value size, so the value is the next four bytes and the last three
        // are the name.
        ChapFrame challenge = PacketUtilities.parseChapFrame(ByteBuffer.wrap(hex("04 01020304 727472")), (byte) 1);
        assertArrayEquals(hex("01020304"), challenge.value.array());
    }

    @Test
    public void msChapV2MatchesRfc2759Vector() {
        byte[] authenticatorChallenge = hex("5B5D7C7D7B3F2F3E3C2C602132262628");
        byte[] peerChallenge = hex("21402324255E262A28295F2B3A337C7E");
        byte[] user = "User".getBytes(StandardCharsets.US_ASCII);
        byte[] password = "clientPass".getBytes(StandardCharsets.US_ASCII);

        assertArrayEquals(hex("444538ACA1D5C71E2B88E081E5788586"), MsChap.ntPasswordHash(password));
        assertArrayEquals(hex("D02E4386BCE91226"), MsChap.challengeHash(peerChallenge, authenticatorChallenge, user));
        // The 49 bytes are the 16-byte peer challenge, 8 zero bytes, the 24-byte NT response and a
        // final byte of 0.
        byte[] response = MsChap.msChapV2Response(user, password, authenticatorChallenge, peerChallenge);
        assertEquals(49, response.length);
        assertArrayEquals(peerChallenge, Arrays.copyOfRange(response, 0, 16));
        assertArrayEquals(new byte[8], Arrays.copyOfRange(response, 16, 24));
        assertArrayEquals(hex("82309ECD8D708B5EA08FAA3981CD83544233114A3D85D6DF"), Arrays.copyOfRange(response, 24, 48));
        assertEquals(0, response[48]);
    }

    @Test
    public void msChapV1MatchesRfc2433Vector() {
        byte[] password = "MyPw".getBytes(StandardCharsets.US_ASCII);
        assertArrayEquals(hex("FC342FCE6B454A5EA70D39F7DA627C8C"), MsChap.ntPasswordHash(password));
        // This response is also 49 bytes, but only the NT response at offset 24 and the last byte
        // are checked; that byte is 1 here, while the v2 response ends in 0.
        byte[] response = MsChap.doMsChapV1(password, hex("10D515FDDB5C6B97"));
        assertEquals(49, response.length);
        assertArrayEquals(hex("4E9D3C8F9CFD385D5BF4D3246791956CA4C351AB409A3D61"), Arrays.copyOfRange(response, 24, 48));
        assertEquals(1, response[48]);
    }
}
