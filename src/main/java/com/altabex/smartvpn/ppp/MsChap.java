/*
 * Builds the 49-byte MS-CHAPv1 and MS-CHAPv2 authentication responses from a password and the
 * server's challenge. Both versions take the NT password hash, which is MD4 over the UTF-16LE form
 * of the password, and DES-encrypt an 8-byte challenge three times under keys cut from that hash.
 * Version 1 encrypts the server's challenge directly. Version 2 first condenses the peer
 * challenge, the authenticator challenge and the username with SHA-1 to 8 bytes. A shared
 * SecureRandom supplies the v2 peer challenge, and msChapV2Response accepts a given peer challenge
 * instead of drawing one.
 */
package com.altabex.smartvpn.ppp;

import org.bouncycastle.crypto.digests.MD4Digest;
import org.bouncycastle.crypto.digests.SHA1Digest;
import org.bouncycastle.crypto.engines.DESEngine;
import org.bouncycastle.crypto.params.KeyParameter;

import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;

/**
 * The 49-byte Response values of MS-CHAPv1 (RFC 2433) and MS-CHAPv2 (RFC 2759).
 */
public class MsChap {
    private static final SecureRandom random = new SecureRandom();

    /** MS-CHAPv2: peer challenge (16), reserved zeros (8), NT-Response (24), flags (1). */
    public static byte[] doMsChapV2(byte[] username, byte[] password, byte[] authenticatorChallenge) {
        byte[] peerChallenge = new byte[16];
        // Each call draws 16 new random bytes, so two calls with identical inputs return different
        // responses.
        random.nextBytes(peerChallenge);
        return msChapV2Response(username, password, authenticatorChallenge, peerChallenge);
    }

    static byte[] msChapV2Response(byte[] username, byte[] password, byte[] authenticatorChallenge, byte[] peerChallenge) {
        // A new array starts zeroed, so the 8 reserved bytes at 16-23 and the flags byte at 48
        // stay 0 without being written.
        byte[] response = new byte[49];
        System.arraycopy(peerChallenge, 0, response, 0, 16);
        byte[] ntResponse = generateNtResponse(authenticatorChallenge, peerChallenge, username, password);
        // The NT-Response goes at offset 24, after the 16-byte peer challenge and the 8 reserved
        // bytes.
        System.arraycopy(ntResponse, 0, response, 24, 24);
        return response;
    }

    /** MS-CHAPv1: LM-Response (24, zeros: not used), NT-Response (24), use-NT flag 1. */
    public static byte[] doMsChapV1(byte[] password, byte[] challenge) {
        byte[] response = new byte[49];
        // Bytes 0-23 stay zero, and the raw server challenge is used without the SHA-1 step of
        // version 2.
        System.arraycopy(challengeResponse(challenge, ntPasswordHash(password)), 0, response, 24, 24);
        response[48] = 1;
        return response;
    }

    public static byte[] generateNtResponse(byte[] authenticatorChallenge, byte[] peerChallenge, byte[] username, byte[] password) {
        byte[] challenge = challengeHash(peerChallenge, authenticatorChallenge, username);
        return challengeResponse(challenge, ntPasswordHash(password));
    }

    static byte[] challengeHash(byte[] peerChallenge, byte[] authenticatorChallenge, byte[] username) {
        SHA1Digest sha1 = new SHA1Digest();
        sha1.update(peerChallenge, 0, peerChallenge.length);
        sha1.update(authenticatorChallenge, 0, authenticatorChallenge.length);
        // The username bytes are hashed exactly as passed.
        sha1.update(username, 0, username.length);
        byte[] digest = new byte[20];
        sha1.doFinal(digest, 0);
        byte[] challenge = new byte[8];
        // Only the first 8 of the 20 digest bytes are kept, because DES encrypts one 8-byte block.
        System.arraycopy(digest, 0, challenge, 0, 8);
        return challenge;
    }

    /** MD4 of the password in UTF-16LE. */
    public static byte[] ntPasswordHash(byte[] password) {
        // The bytes are decoded as UTF-8 and re-encoded as UTF-16LE, so "ab" is hashed as 61 00 62
        // 00.
        byte[] unicode = new String(password, StandardCharsets.UTF_8).getBytes(StandardCharsets.UTF_16LE);
        MD4Digest md4 = new MD4Digest();
        md4.update(unicode, 0, unicode.length);
        byte[] hash = new byte[16];
        md4.doFinal(hash, 0);
        return hash;
    }

    /** DES of the 8-byte challenge under the three 7-byte thirds of the zero-padded hash. */
    public static byte[] challengeResponse(byte[] challenge, byte[] passwordHash) {
        // The 16-byte hash plus 5 zero bytes gives 21 bytes, exactly three 7-byte DES keys.
        byte[] zHash = new byte[21];
        System.arraycopy(passwordHash, 0, zHash, 0, passwordHash.length);
        byte[] response = new byte[24];
        // Key i comes from zHash[7i..7i+6] and encrypts into response[8i..8i+7]; for example, i =
        // 2 reads bytes 14-20 and writes bytes 16-23.
        for (int i = 0; i < 3; i++) {
            DESEngine des = new DESEngine();
            des.init(true, new KeyParameter(desKey(zHash, i * 7)));
            des.processBlock(challenge, 0, response, i * 8);
        }
        return response;
    }

    /** Spreads 56 key bits over 8 bytes (the low parity bit of each is left 0; DES ignores it). */
    private static byte[] desKey(byte[] source, int offset) {
        byte[] key = new byte[8];
        long bits = 0;
        // Packs the 7 bytes big-endian into the low 56 bits of the long.
        for (int i = 0; i < 7; i++) bits = (bits << 8) | (source[offset + i] & 0xFF);
        // Byte i takes 7 bits starting at bit 55-7i: i = 0 takes the top 7 bits (shift 49), and i
        // = 7 takes the lowest 7 bits (shift 0). The left shift moves each group above the parity
        // bit.
        for (int i = 0; i < 8; i++) key[i] = (byte) (((bits >> (49 - 7 * i)) & 0x7F) << 1);
        return key;
    }
}
