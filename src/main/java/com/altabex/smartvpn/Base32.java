/*
 * Encodes bytes as text over the alphabet of capital letters and digits 2 to 7, taking five bits
 * at a time from the most significant end and adding no padding characters.
 */
package com.altabex.smartvpn;

class Base32
{
    private static final String base32Chars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ234567";
    
    public static String encode(byte[] buf)
    {
        int digit, currentByte, nextByte;
        
        StringBuilder result = new StringBuilder((buf.length + 7) * 8 / 5);
        
        int i = 0, bitIndex = 0;
        while (i < buf.length)
        {
            currentByte = buf[i];
            if (currentByte < 0) currentByte += 256;
            
            /* Is the current digit going to span a byte boundary? */
            if (bitIndex > 3)
            {
                // Fewer than five bits are left, so the low bits of this byte join the high bits
                // of the next, with zero bits past the end; one byte 0xFF gives 31 then 7<<2 = 28,
                // so "74".
                i++;
                if (i < buf.length) {
                    nextByte = buf[i];
                    if (nextByte < 0) nextByte += 256;
                } else {
                    nextByte = 0;
                }
                
                digit = currentByte & (0xFF >> bitIndex);
                bitIndex = (bitIndex + 5) % 8;
                digit = (digit << bitIndex) | (nextByte >> (8 - bitIndex));
            }
            else
            {
                bitIndex = bitIndex + 5;
                digit = (currentByte >> (8 - bitIndex)) & 0x1F;
                bitIndex = bitIndex % 8;
                
                if (bitIndex == 0) i++;
            }
            
            result.append(base32Chars.charAt(digit));
        }
        
        return result.toString();
    }
}
