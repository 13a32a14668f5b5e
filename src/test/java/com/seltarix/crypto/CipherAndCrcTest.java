/*
 * Checks TripleDesCipher, CrcUtil and RsaCipher against independent results. The references are
 * the JCE's DES and DESede in ECB and CBC modes, a bitwise CRC written here, and RSA keys and
 * signatures made by the JCE. Each padding rule is pinned by padding a block by hand, encrypting
 * it through the JCE and comparing.
 */
package com.seltarix.crypto;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.seltarix.asp.DigestUtil;
import com.seltarix.asp.RsaCipher;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CipherAndCrcTest {

    // The classic single-DES example: key 133457799BBCDFF1 turns 0123456789ABCDEF into 85E813540F0AB405.
    private static final String KEY = "133457799BBCDFF1";
    private static final String PLAIN = "0123456789ABCDEF";
    private static final String CIPHER = "85E813540F0AB405";
    private static final String KEY2 = "0E329232EA6D0D73";
    /**
     * Three 8-byte blocks, so the multi-block tests need no padding.
     */
    private static final String DATA = PLAIN + "FEDCBA9876543210" + "0011223344556677";

    private final TripleDesCipher des = new TripleDesCipher();

    /** The same operation done by the JCE, as an independent reference. */
    private static String jce(String transformation, String keyHex, String ivHex, String dataHex)
            throws Exception {
        Cipher cipher = Cipher.getInstance(transformation);
        // The key algorithm is the first part of the transformation, DES or DESede; for DESede the
        // 24-byte key K1 K2 K1 gives two-key 3DES, which the cipher's 16-byte keys match.
        SecretKeySpec key = new SecretKeySpec(HexUtil.hexToBytes(keyHex), transformation.split("/")[0]);
        // A null IV selects the ECB path, which takes no parameters.
        if (ivHex == null) {
            cipher.init(Cipher.ENCRYPT_MODE, key);
        } else {
            cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(HexUtil.hexToBytes(ivHex)));
        }
        return HexUtil.bytesToHex(cipher.doFinal(HexUtil.hexToBytes(dataHex)));
    }

    @Test
    public void desEcbAndTripleDesMacMatchTheKnownVectorAndTheJce() throws Exception {
        // With both keys equal, encrypt-decrypt-encrypt collapses to a single DES encryption, so
        // the single-DES vector applies.
        assertEquals(CIPHER, des.desEncryptEcb(PLAIN, KEY, KEY));
        assertEquals(PLAIN, des.desDecryptEcb(CIPHER, KEY, KEY));
        assertEquals(CIPHER, des.desCbcDecrypt(PLAIN, KEY, true));
        assertEquals(CIPHER, des.tripleDesMac(PLAIN, KEY + KEY, true));

        // Two-key 3DES (K1 K2 K1) over three blocks, as TripleDesCipher.main uses it.
        String ecb = jce("DESede/ECB/NoPadding", KEY + KEY2 + KEY, null, DATA);
        assertEquals(ecb, des.desEncryptEcb(DATA, KEY, KEY2));
        assertEquals(DATA, des.desDecryptEcb(ecb, KEY, KEY2));
        assertEquals(ecb, des.tripleDesMac(DATA, KEY + KEY2, true));
        assertEquals(DATA, des.tripleDesMac(ecb, KEY + KEY2, false));
        // On block-aligned data, desMacBlock, tripleDesMac with true and desEncryptEcb all give
        // plain ECB, so only the padding of a short last block tells them apart.
        assertEquals(ecb, des.desMacBlock(DATA, KEY + KEY2, true));
    }

    @Test
    public void shortLastBlocksArePaddedAsEachFunctionSays() throws Exception {
        String ede = KEY + KEY2 + KEY;
        // Three bytes get padded differently: tripleDesMac appends 80 then zeros, and
        // desEncryptEcb appends only zeros. desCbcDecrypt and desMacBlock append FF bytes, as the
        // hex fed to the JCE and the decrypted MAC show.
        assertEquals(jce("DESede/ECB/NoPadding", ede, null, "1122338000000000"),
                des.tripleDesMac("112233", KEY + KEY2, true));
        assertEquals(jce("DESede/ECB/NoPadding", ede, null, "1122330000000000"),
                des.desEncryptEcb("112233", KEY, KEY2));
        assertEquals(jce("DES/ECB/NoPadding", KEY, null, "112233FFFFFFFFFF"),
                des.desCbcDecrypt("112233", KEY, true));
        String mac = des.desMacBlock("112233", KEY + KEY2, true);
        assertEquals("112233FFFFFFFFFF", des.desMacBlock(mac, KEY + KEY2, false));
        // encryptHex: the text's bytes under all-zero keys.
        assertEquals(jce("DES/ECB/NoPadding", "0000000000000000", null, "50494E0000000000"),
                des.encryptHex("PIN"));
    }

    @Test
    public void desCbcCryptChainsBlocksFromTheIv() throws Exception {
        String iv = "1122334455667788";
        String cbc = jce("DESede/CBC/NoPadding", KEY + KEY2 + KEY, iv, DATA);
        assertEquals(cbc, des.desCbcCrypt(iv, DATA, KEY + KEY2, true));
        assertEquals(DATA, des.desCbcCrypt(iv, cbc, KEY + KEY2, false));
    }

    /** Bitwise reflected CRC-16 with the given reflected polynomial, init 0: a second formula. */
    private static int reflectedCrc(byte[] data, int reflectedPoly) {
        // Initial value 0 and no final XOR; each byte enters at the low end and is shifted out one
        // bit at a time, as a reflected CRC needs.
        int crc = 0;
        for (byte b : data) {
            crc ^= b & 0xFF;
            for (int i = 0; i < 8; i++) {
                crc = (crc & 1) != 0 ? (crc >>> 1) ^ reflectedPoly : crc >>> 1;
            }
        }
        return crc;
    }

    @Test
    public void crcVariantsMatchTheirCheckValues() {
        byte[] check = "123456789".getBytes();
        String hex = HexUtil.bytesToHex(check);
        // CRC-16/KERMIT and CRC-16/ARC, each byte of the result bit-reversed in place, which
        // leaves the two bytes swapped against the catalogue's check values 0x2189 and 0xBB3D.
        assertEquals(0x2189, reflectedCrc(check, 0x8408));
        assertEquals(0x8921, CrcUtil.crc16Ccitt(hex, check.length));
        assertEquals(0x3DBB, CrcUtil.crc16Ibm(hex, check.length));
        // Swapping the two low bytes turns the ARC check value 0xBB3D into 0x3DBB: reverseBytes
        // gives 0x3DBB0000 and the shift moves it back down.
        assertEquals(Integer.reverseBytes(reflectedCrc(check, 0xA001)) >>> 16, CrcUtil.crc16Ibm(hex, check.length));
        // CRC-16/UMTS (poly 8005, not reflected): check value 0xFEE8.
        assertEquals((short) 0xFEE8, CrcUtil.crc16(check, check.length));
    }

    @Test
    public void rsaRecoversASignatureDigestAndEnciphersToTheModulusLength() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        // Only the modulus, as hex, reaches RsaCipher; no exponent is passed to it.
        String modulus = ((RSAPublicKey) pair.getPublic()).getModulus().toString(16);
        byte[] data = "signed data".getBytes();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(data);

        // As CardSession.verifySignature reads it: the SHA-1 digest starts at character 214.
        String recovered = RsaCipher.crypt(signer.sign(), modulus, (byte) 1);
        assertEquals(new DigestUtil().digestHex(data), recovered.substring(214));

        byte[] block = new byte[128];
        block[1] = 2;
        block[127] = 0x55;
        // A 128-byte block starting 00 02, as in PKCS#1 type 2 padding, stays below the 1024-bit
        // modulus. Deciphering with the private exponent therefore returns it unchanged.
        String enciphered = RsaCipher.crypt(block, modulus, (byte) 0);
        // 256 hex characters are the 128 bytes of a 1024-bit modulus.
        assertEquals(256, enciphered.length());
        BigInteger back = new BigInteger(enciphered, 16)
                .modPow(((RSAPrivateKey) pair.getPrivate()).getPrivateExponent(), ((RSAPublicKey) pair.getPublic()).getModulus());
        assertEquals(new BigInteger(1, block), back);
        // 1 raised to any exponent is 1, so a one-byte input gives 255 zeros and a final 1: the
        // output is left-padded to the modulus length.
        assertTrue(RsaCipher.crypt(new byte[]{1}, modulus, (byte) 0).startsWith("0000"));
    }
}
