/*
 * Encodes and decodes DER tag-length-content structures by hand. It builds elements with short- or
 * long-form lengths, encodes object identifiers and times, and walks sibling elements to pull out
 * a whole element, only its content, or everything after it. Lengths are read with bytesToInt and
 * written with intToBytes, so both directions use big-endian order with as few bytes as possible.
 * The class keeps no state; every method is static and returns a newly allocated array or string.
 */
package com.seltarix.der;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

public class DerUtils
{

    public final static int TAG_SEQUENCE = 0x30;
    public final static int TAG_CONTEXT_0 = 0xa0;
	/**
	 * 0x30 + 0x01 is 0x31, the constructed SET tag, which SignedDataBuilder uses for digest
	 * algorithms and signer infos.
	 */
	public final static int TAG_SET = 0x30+0x01;
	public final static int TAG_BOOLEAN = 0x01;
	public final static int TAG_INTEGER = 0x02;
	public final static int TAG_BIT_STRING = 0x03;
	public final static int TAG_OCTET_STRING = 0x04;
	public final static int TAG_OID = 0x06;
	public final static int TAG_RESERVED_17 = 0x11;
	public final static int TAG_UTF8_STRING = 0x0C;
	public final static int TAG_PRINTABLE_STRING = 0x13;

    /**
     * 200 * 1024 * 1024 = 209,715,200 bytes; parseElement throws for any declared length above
     * this.
     */
    public final static int MAX_SEGMENT_LENGTH = 200 * 1024 * 1024;
    /**
     * Epoch-millisecond boundary used by encodeTime: instants strictly before it become UTCTime,
     * and all later ones become GeneralizedTime.
     */
    private final static long UTC_TIME_CUTOFF_MILLIS = 2524579200000L;

	/**
	 * DER NULL: tag 0x05 with a zero length and no content.
	 */
	public static final byte[] NULL_VALUE = {0x05, 0x00};
    /**
     * DER BOOLEAN true: tag, length 1, and the content byte 0xFF that DER requires for true.
     */
    public static final byte[] TRUE_VALUE = {(byte) TAG_BOOLEAN, (byte) 0x01, (byte) 0xFF};

    // Number of extra base-128 digits needed to hold value.
    private static int base128Length(long value) {
        // Example: 127 gives 0, 128 gives 1 and 16384 gives 2; zero and negative values give 0.
        // encodeOid allocates 1 + this many bytes per component.
        int length = 0;
        while (value >= 1L << (7 * (length + 1))) length++;
        return length;
    }

    /**
     * Reads only the header at startIndex. The tag goes to setSignatureType, the declared content
     * length to setPayloadLength, and the header size to setKeyType. setPayload receives the raw
     * length bytes, not the content. Example: 30 82 01 F4 gives n = 2, a header of 4 and a length
     * of 0x01F4 = 500; 04 10 gives a header of 2 and a length of 16.
     */
    public static SignParams parseElement(byte[] der, int startIndex) {
        SignParams params = new SignParams();
        params.setSignatureType(der[startIndex]);
        // Tag (1 byte) plus the length bytes.
        int headerLength = 2;
        int first = der[startIndex + 1] & 0xFF;
        int length = 0;
        byte[] partialDer = null;
        // Long form: the low seven bits count the length bytes that follow, and only this branch
        // sets the flags. A lone 0x80 gives n = 0, an empty length array and a length of 0.
        if (first >= 0x80) {
            int n = first - 0x80;
            headerLength = n + 2;
            byte[] lengthPayload = new byte[n];
            System.arraycopy(der, startIndex + 2, lengthPayload, 0, lengthPayload.length);
            length = DerUtils.bytesToInt(lengthPayload);
            params.setFlags((byte) first);
            partialDer = lengthPayload;
        }
        else {
            partialDer = new byte[]{(byte) first};
            length = first;
        }

        // Protect against ridiculously long lengths.
        if (length > MAX_SEGMENT_LENGTH) {
            throw new RuntimeException("Der segment too large:" + length);
        }
        params.setPayload(partialDer);
        params.setPayloadLength(length);
        params.setKeyType(headerLength);

        return params;
    }

    /**
     * 将value按128进制写入result，除最后一个字节外，其余字节的最高位置1
     *
     * @param index
     * @param value
     */
    private static void writeBase128(int index, long value, byte[] result) {
        if (index == 0)
            result[(result.length - 1)] = (byte) value;
        else
            result[(result.length - 1 - index)] = (byte) ((value / Math.pow(128.0D, index)) + 128.0D);
        if (index - 1 >= 0)
            writeBase128(index - 1, (int) (value % Math.pow(128.0D, index)), result);
    }

    /**
     * Picks one to four big-endian bytes by magnitude. Example: 500 gives 01 F4 and 0 gives 00. A
     * negative val takes the one-byte branch and keeps only its low byte.
     */
    public static byte[] intToBytes(int val) {
        int lenOfVal = 4;

        if (val <= 0xFF)
            lenOfVal = 1;
        else if (val <= 0xFFFF)
            lenOfVal = 2;
        else if (val <= 0xFFFFFF)
            lenOfVal = 3;

        byte[] ret = new byte[lenOfVal];
        for (int i = 0; i < lenOfVal; i++)
            ret[i] = (byte) (val >> 8 * (lenOfVal - 1 - i));

        return ret;
    }

    /**
     * Lengths under 128 take one short-form byte. Longer lengths take 0x80 plus the count of bytes
     * from intToBytes, followed by those bytes. Example: 200 bytes of content give the header 81
     * C8 and a 203-byte result. Only the low 8 bits of tag are kept.
     */
    public static byte[] encodeElement(int tag, byte[] content) {
        int length = content.length;
        byte[] lengthBytes = null;
        if (length < 128) {
            lengthBytes = new byte[1];
            lengthBytes[0] = (byte) (length);
        }
        else {
            byte[] lenBytes = intToBytes(length);
            lengthBytes = new byte[lenBytes.length + 1];
            lengthBytes[0] = (byte) (lenBytes.length + 0x80);
            System.arraycopy(lenBytes, 0, lengthBytes, 1, lenBytes.length);
        }
        byte[] result = new byte[1 + lengthBytes.length + content.length];
        result[0] = (byte) tag;
        System.arraycopy(lengthBytes, 0, result, 1, lengthBytes.length);
        System.arraycopy(content, 0, result, 1 + lengthBytes.length, content.length);

        return result;
    }

    /**
     * Returns the OID content bytes only, with no tag or length. Example: "1.2.840.113549" gives
     * 2A (1 * 40 + 2), then 86 48 for 840, then 86 F7 0D for 113549. A string with fewer than two
     * components throws on comp[1].
     */
    public static byte[] encodeOid(String oid) {
        String[] comp = oid.split("\\.");
        // The first two components share one byte
        byte operand = (byte) (Integer.parseInt(comp[0]) * 40 + Integer.parseInt(comp[1]));
        byte[] result = new byte[]{operand};
        for (int i = 2; i < comp.length; i++) {
            byte[] idp = null;
            long longValue = Long.parseLong(comp[i]);
            int length = base128Length(longValue);

            idp = new byte[1 + length];
            writeBase128(length, longValue, idp);

            byte[] combined = new byte[result.length + idp.length];
            System.arraycopy(result, 0, combined, 0, result.length);
            System.arraycopy(idp, 0, combined, result.length, idp.length);
            result = combined;
        }
        return result;
    }

    public static byte[] encodeTime(Date date) {
        // Use RFC5280, 4.1.2.5 rules: dates through 2049 UTCTime,
        // after that GeneralizedTime
        /*
		 * RFC5280, 4.1.2.5: CAs conforming to this profile MUST always encode
		 * certificate validity dates through the year 2049 as UTCTime; including
		 * 2049.
		 *
		 * Dates in 2050 or later MUST be encoded as GeneralizedTime.
		 */

        // UTCTime: YYMMddHHmmss
        // GeneralizedTime: YYYYMMddHHmmss
        TimeZone utc = TimeZone.getTimeZone("UTC");

        byte[] encoded = null;
        // Tag 0x17 is UTCTime and 0x18 GeneralizedTime. The "Z" suffix matches the UTC-fixed
        // formatter, and the content is 13 bytes in the short form and 15 in the long form.
        if (date.getTime() < UTC_TIME_CUTOFF_MILLIS) {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
            dateFormat.setTimeZone(utc);

            encoded = encodeElement(0x17, (dateFormat.format(date) + "Z").getBytes());
        }
        else {
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMddHHmmss");
            dateFormat.setTimeZone(utc);

            encoded = encodeElement(0x18, (dateFormat.format(date) + "Z").getBytes());
        }

        return encoded;
    }

    public static byte[] skipElement(byte[] element) {
        return skipElements(element, 1);
    }

    /**
     * A null p1 counts as empty, but p2 must not be null because its length is read. The result is
     * always a new array.
     */
    public static byte[] concat(byte[] p1, byte[] p2)
    {
        if (p1 == null){
            p1 = new byte[0];
        }
        byte[] result = new byte[p1.length + p2.length];
        System.arraycopy(p1, 0, result, 0, p1.length);
        System.arraycopy(p2, 0, result, p1.length, p2.length);
        return result;
    }

    /**
     * Sums every length first to size the result, then copies each array at a running offset. An
     * empty outer array gives an empty result, and a null entry throws.
     */
    public static byte[] concatAll(byte[][] values)
    {
        int length = 0;

        for (int i = 0; i < values.length; i++)
            length += values[i].length;

        int offset = 0;

        byte[] result = new byte[length];
        for (int i = 0; i < values.length; i++)
        {
            System.arraycopy(values[i], 0, result, offset, values[i].length);
            offset += values[i].length;
        }

        return result;
    }
    
    /**
     * Six getContent calls step into the first element's content six levels deep. The innermost
     * bytes are then turned into a String with the default charset, so the input must nest at
     * least that far.
     */
    public static String decodeString(byte[] element){
    	byte[] content=DerUtils.getContent(element);
    	content=DerUtils.getContent(content);
    	content=DerUtils.getContent(content);
    	content=DerUtils.getContent(content);
    	content=DerUtils.getContent(content);
    	content=DerUtils.getContent(content);
    	return new String(content);
    }

    /**
     * Walks deep sibling elements from offset 0 and returns every byte after the deep-th one.
     * Example: 02 01 05 04 02 AA BB 05 00 with deep 2 steps past the INTEGER to offset 3, reads
     * the OCTET STRING header, and copies from 3 + 2 + 2 = 7, returning 05 00.
     */
    public static byte[] skipElements(byte[] element, int deep){
        int offset,n;
        offset = n = 0;

        int skipDer = 2;
        for(int i = 0; i < deep; i++){
            skipDer = 2;
            n = element[offset+ 1] & 0xFF;

            if (n >= 0x80){
                n -= 0x80;

                skipDer = 2 + n;
                byte[] d = new byte[n];
                System.arraycopy(element, offset + 2, d, 0, d.length);
                n = DerUtils.bytesToInt(d);
            }

            // The offset is not advanced past the last element, so n and skipDer still describe
            // that element for the copy below.
            if (i != deep - 1)
                offset = offset + n + skipDer;
        }

        byte[] result = new byte[element.length - (offset + n + skipDer)];
        System.arraycopy(element, offset + n + skipDer, result, 0, result.length);

        return result;
    }

    public static byte[] getContent(byte[] element){
        return getContentAt(element, 1);
    }

    /**
     * Uses the same sibling walk as skipElements but copies only the deep-th element's content. On
     * the bytes above, deep 2 returns AA BB and deep 1 returns 05.
     */
    public static byte[] getContentAt(byte[] element, int deep){
        int offset, length;
        offset = length = 0;

        int skipDer = 2;
        for(int i = 0; i < deep; i++){
            skipDer = 2;
            length = element[offset + 1] & 0xFF;

            if (length >= 0x80){
                length -= 0x80;

                skipDer = 2 + length;
                byte[] d = new byte[length];
                System.arraycopy(element, offset + 2, d, 0, d.length);
                length = DerUtils.bytesToInt(d);
            }

            if (i != deep - 1)
                offset = offset + length + skipDer;
        }

        byte[] result = new byte[length];
        System.arraycopy(element, offset + skipDer, result, 0, length);

        return result;
    }
    
    
    public static byte[] getElement(byte[] element){
        return getElementAt(element, 1);
    }

    /**
     * Uses the same walk but returns the deep-th element whole, header included. On the bytes
     * above, deep 2 gives 04 02 AA BB.
     */
    public static byte[] getElementAt(byte[] element, int deep){
        int offset, n;
        offset = n = 0;

        int skipDer = 2;
        for(int i = 0; i < deep; i++){
            skipDer = 2;
            n = element[offset + 1] & 0xFF;

            if (n >= 0x80){
                n -= 0x80;

                skipDer = 2 + n;
                byte[] d = new byte[n];
                System.arraycopy(element, offset + 2, d, 0, d.length);
                n = DerUtils.bytesToInt(d);
            }

            if (i != deep - 1)
                offset = offset + n + skipDer;
        }

        byte[] result = new byte[n + skipDer];
        System.arraycopy(element, offset, result, 0, result.length);

        return result;
    }

    /**
     * The byte at position length - 1 - ndx is shifted left by 8 * ndx. Example: 01 F4 gives 0x100
     * + 0xF4 = 500, and an empty array gives 0.
     */
    public static int bytesToInt(byte[] bytes){
        int val = 0;
        for (int ndx = bytes.length -1; ndx > -1; --ndx)
            val += (bytes[bytes.length - 1 - ndx] & 0xFF) << (8 * ndx);
        return val;
    }

    /**
     * Reverses encodeOid. Bytes from the last one back to index 1 lose their high bit and are
     * added as 128^n times the digit onto the running value x. When a byte below 128 arrives while
     * digits are pending, ".x" is prepended to suffix. Example: 2A 86 48 reads 72, then 72 + 128 *
     * 6 = 840, and byte 0x2A splits into 1 and 2, giving "1.2.840".
     */
    public static String decodeOid(byte[] der) {
        int i = der.length - 1;
        int x = 0;
        String suffix = "";
        int n = 0;
        // Walk backwards; a byte below 128 ends a component.
        while (i >= 0 && i != 0) {
            int b = der[i] & 0xFF;
            if (b < 128) {
                if (n != 0) {
                    suffix = "." + x + suffix;
                    n = 0;
                    x = 0;
                }
            }
            else {
                b -= 128;
            }

            if (n != 0)
                b = (int) (x + Math.pow(128.0, n) * b);

            n++;
            i--;
            x = b;
        }

        return (der[0] & 0xFF) / 40 + "." + (der[0] & 0xFF) % 40 + "." + x + suffix;
    }
}
