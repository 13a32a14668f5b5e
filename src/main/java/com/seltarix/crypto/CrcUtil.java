/*
 * Computes 16-bit CRCs. crc16Ibm and crc16Ccitt take hex text and reverse the bits of each input
 * byte through string conversions. They feed the bits, top first, into a register that starts at
 * zero, then reverse the bits of each result byte. crc16 works directly on a byte array with no
 * reflection and returns the raw register.
 */
package com.seltarix.crypto;

public class CrcUtil {

    /**
     * The short -32763 has the bit pattern 0x8005; the field is not final, so reassigning it
     * changes every later crc16 result.
     */
    static short POLY_8005 = -32763;

    public static int crc16Ibm(String hex, int length) {
        short dataByte = 0;
        int crc = 0;
        String reversed = "";

        // Only hex.length()/2 whole pairs are read, so an odd trailing digit is ignored.
        for (int index = 0; index < hex.length() / 2; ++index) {
            reversed = reversedBitsToHex(hex.substring(index * 2, index * 2 + 2));

            // If a pair cannot be parsed, dataByte keeps the previous pair's value, or zero for
            // the first pair.
            try {
                dataByte = (short) Integer.parseInt(reversed, 16);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            // The shift's conditional XOR and the second XOR for a set data bit cancel when both
            // apply, so the polynomial is applied exactly when the register's top bit differs from
            // the data bit.
            for (short bit = 128; bit != 0; bit /= 2) {
                crc = (crc & 0x8000) != 0 ? crc * 2 ^ 0x8005 : crc * 2;
                if ((dataByte & bit) != 0) {
                    crc ^= 0x8005;
                }

                // The int grows past 16 bits on each shift, so it is masked back after every bit.
                crc = toUnsigned16(crc);
            }
        }

        String crcHex = Integer.toHexString(crc);
        // Left-pads to four digits so the byte split below works; a register of 0 becomes "0000".
        switch (crcHex.length()) {
            case 1:
                crcHex = "000" + crcHex;
                break;
            case 2:
                crcHex = "00" + crcHex;
                break;
            case 3:
                crcHex = "0" + crcHex;
        }

        // Each byte is bit-reversed in place and the byte order is kept: register 0x0180 gives
        // "80" then "01", so the result is 0x8001.
        reversed = reversedBitsToHex(crcHex.substring(2, 4));
        reversed = reversedBitsToHex(crcHex.substring(0, 2)) + reversed;
        int result = Integer.parseInt(reversed, 16);
        return result;
    }

    /**
     * A leading group shorter than four bits becomes the first digit, e.g. "101101" gives "2" then
     * "d" = "2d"; digits come out lower case.
     */
    public static String binaryToHex(String binary) {
        StringBuffer buffer = new StringBuffer();
        int count = binary.length() % 4;
        if (count != 0) {
            buffer.append(Integer.toHexString(Integer.parseInt(binary.substring(0, count), 2)));
            binary = binary.substring(count);
        }

        count = binary.length() / 4;

        for (int index = 0; index < count; ++index) {
            buffer.append(Integer.toHexString(Integer.parseInt(binary.substring(index * 4, (index + 1) * 4), 2)));
        }

        return buffer.toString();
    }

    /**
     * The top register bit is XORed with the top bit of a shifting copy of the current byte to
     * decide whether the polynomial applies. length must not exceed data.length. The signed short
     * result must be masked with 0xffff to read it as unsigned.
     */
    public static short crc16(byte[] data, int length) {
        short crc = 0;

        for (int index = 0; index < length; ++index) {
            byte current = data[index];

            for (byte bit = 0; bit < 8; ++bit) {
                if ((((byte) ((crc & 0xff00) >> 8) ^ current & 255) & 128) > 0) {
                    crc = (short) ((crc & 0xffff) << 1 ^ POLY_8005);
                } else {
                    crc = (short) ((crc & 0xffff) << 1);
                }

                current = (byte) (current << 1);
            }
        }

        return crc;
    }

    /**
     * Same procedure as crc16Ibm with polynomial 4129 (0x1021).
     */
    public static int crc16Ccitt(String hex, int length) {
        short dataByte = 0;
        int crc = 0;
        String reversed = "";

        for (int index = 0; index < hex.length() / 2; ++index) {
            reversed = reversedBitsToHex(hex.substring(index * 2, index * 2 + 2));

            try {
                dataByte = (short) Integer.parseInt(reversed, 16);
            } catch (NumberFormatException ex) {
                ex.printStackTrace();
            }

            for (short bit = 128; bit != 0; bit /= 2) {
                crc = (crc & 0x8000) != 0 ? crc * 2 ^ 4129 : crc * 2;
                if ((dataByte & bit) != 0) {
                    crc ^= 4129;
                }

                crc = toUnsigned16(crc);
            }
        }

        String crcHex = Integer.toHexString(crc);
        switch (crcHex.length()) {
            case 1:
                crcHex = "000" + crcHex;
                break;
            case 2:
                crcHex = "00" + crcHex;
                break;
            case 3:
                crcHex = "0" + crcHex;
        }

        reversed = reversedBitsToHex(crcHex.substring(2, 4));
        reversed = reversedBitsToHex(crcHex.substring(0, 2)) + reversed;
        int result = Integer.parseInt(reversed, 16);
        return result;
    }

    public static int toUnsigned16(int value) {
        return 0xffff & value;
    }

    // Reverses the bit order of the given hex digits and returns the result as hex.
    public static String reversedBitsToHex(String hex) {
        String reversed = "";
        String binary = "";

        try {
            // On a parse failure binary stays empty, the method returns an empty string, and the
            // callers' parseInt then fails.
            binary = hexToPaddedBinary(hex);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        for (int index = 0; index < binary.length(); ++index) {
            reversed = new StringBuffer(binary).reverse().toString();
        }

        reversed = binaryToHex(reversed);
        return reversed;
    }

    /**
     * "0A" gives "1010" from Long.toBinaryString, padded with four zeros to "00001010";
     * reversedBitsToHex turns that into "50".
     */
    public static String hexToPaddedBinary(String hex) {
        String binary = Long.toBinaryString(Long.parseLong(hex, 16));
        int totalBits = hex.length() * 4;
        StringBuffer zeros = new StringBuffer();
        int missing = totalBits - binary.length();

        for (int index = 1; index <= missing; ++index) {
            zeros.append("0");
        }

        String result = zeros.toString() + binary;
        return result;
    }
}
