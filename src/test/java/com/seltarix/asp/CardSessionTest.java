/*
 * Drives CardSession end to end under Robolectric, with a BluetoothKey built for the channel's MAC
 * and a SmartCard that answers commands, records each one as hex and returns whatever is kept for
 * a command header. Each test checks a return code, the exact hex the card last received through
 * last(), and what the card stored.
 */
package com.seltarix.asp;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.seltarix.crypto.HexUtil;
import com.seltarix.data.CardChannel;
import com.seltarix.data.DataBuffer;
import com.seltarix.stubs.BluetoothKey;
import com.seltarix.stubs.SmartCard;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The card commands as an app runs them: CardSession over the Bluetooth key and card stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class CardSessionTest {

    private static final String MAC = "00:11:22:33:44:66";
    /**
     * Made once for the class in makeCardKey and shared by every test: the card hands out its
     * modulus, and its private half checks what the card receives.
     */
    private static KeyPair cardKey;

    private final Context context = RuntimeEnvironment.getApplication();
    private final SmartCard card = new SmartCard("31323334");
    private final CardSession session = CardSession.getInstance();
    private final CardChannel channel = new CardChannel();
    private final DataBuffer out = new DataBuffer();

    @BeforeClass
    public static void makeCardKey() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        cardKey = generator.generateKeyPair();
    }

    /**
     * Drops the sign byte that toByteArray may add: a 1024-bit modulus always has its top bit set,
     * so its 129 bytes become the low 128.
     */
    private static byte[] unsigned(BigInteger value, int length) {
        byte[] bytes = value.toByteArray();
        return Arrays.copyOfRange(bytes, bytes.length - length, bytes.length);
    }

    @Before
    public void openTheKey() throws Exception {
        new BluetoothKey(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(MAC), card);
        channel.commandCode = 256;
        channel.busy = true;
        // atrHex carries the same MAC the BluetoothKey was built for.
        channel.atrHex = MAC;
        // The handler runs on the main looper; openDevice must succeed and transmit with 5 must
        // return 0 before any test body runs.
        assertTrue(session.util.openDevice(channel, 0, context, new Handler(Looper.getMainLooper())));
        assertEquals(0, session.util.transmit(channel, 5));
        // Gives the session this channel for the calls below that take none, such as writeHashList
        // and readCardInfo.
        session.setChannel(channel);
        // The card's public key as 80F4 reads it: two bytes, the 128-byte modulus, five more.
        byte[] modulus = unsigned(((RSAPublicKey) cardKey.getPublic()).getModulus(), 128);
        card.keep("80F40000", HexUtil.hexToBytes("0080" + HexUtil.bytesToHex(modulus) + "0003010001"));
    }

    @After
    public void closeTheKey() {
        session.util.closeDevice(channel);
    }

    private String last() {
        List<String> commands = card.commands();
        // The last command hex the card received; it throws when the card has seen none.
        return commands.get(commands.size() - 1);
    }

    @Test
    public void selectsReadsAndWritesFilesAndRecords() {
        byte[] content = new byte[300];
        for (int i = 0; i < content.length; i++) {
            content[i] = (byte) i;
        }
        // These two header bytes make the file state its own size: 0x012A is 298, and 298 plus the
        // header's 2 is the 300 that readFileAll must return.
        content[0] = 0x01;
        content[1] = 0x2A;
        card.addFile(0x3F02, new byte[0]);
        assertEquals(0, session.writeFile(channel, 0x3F02, 0, content));
        // Only the header of the last chunk is checked: EB and 41 are 235 and 65, which add up to
        // the 300 bytes written.
        assertEquals("00D600EB41", last().substring(0, 10));
        assertArrayEquals(content, card.file(0x3F02));
        // The size comes from the file's first two bytes: 0x012A + 2.
        assertEquals(0, session.readFileAll(channel, 0x3F02, 0, 235, out, true));
        assertEquals(300, out.offset);
        assertArrayEquals(content, Arrays.copyOf(out.buffer, 300));
        // A file shorter than a block answers 6Cxx and is read at that length.
        card.addFile(0x3F03, HexUtil.hexToBytes("0A0B0C"));
        assertEquals(0, session.readFileAll(channel, 0x3F03, 0, 235, out, false));
        assertEquals("0A0B0C", HexUtil.bytesToHex(out.buffer, out.offset));
        assertEquals(0x6A82, session.selectFile(channel, 0x3F09));
        assertEquals(0, session.selectFileWithResult(channel, 0x3F03, out));
        assertEquals("0003", HexUtil.bytesToHex(out.buffer, out.offset));

        String record = "5A".repeat(128);
        assertEquals(0x9000, session.writeRecord(channel, 0x0101, out, 1024, record));
        assertEquals(0x9000, session.readRecord(channel, 0x0101, out, 1024));
        assertEquals(record, HexUtil.bytesToHex(out.buffer, out.offset));
        // 256 bytes come back in two GET RESPONSE parts.
        byte[] longRecord = Arrays.copyOf(content, 256);
        card.keep("80C20102", longRecord);
        assertEquals(0x9000, session.readRecord(channel, 0x0102, out, 1024));
        assertEquals(256, out.offset);
        assertArrayEquals(longRecord, Arrays.copyOf(out.buffer, 256));
        // The last request asks for 80, that is 128 bytes, and two such parts make 256.
        assertEquals("00C0000080", last());
        assertEquals(0x9000, session.writeRecord(channel, 0x0103, out, 2048, "11".repeat(128) + "22".repeat(128)));
        // Third from last is the command naming record 0103; the second half, 128 bytes of 22, is
        // what the card keeps under 80CA0302.
        assertEquals("80CA020002" + "0103", card.commands().get(card.commands().size() - 3));
        assertEquals("22".repeat(128), HexUtil.bytesToHex(card.kept("80CA0302")));

        // A wrong length (6Cxx) is sent again with the length the card gives.
        card.keep("80320005", HexUtil.hexToBytes("010203"));
        assertEquals(0, session.getResponseBytes(channel, out, 5));
        assertEquals("8032000503", last());
        assertEquals("010203", HexUtil.bytesToHex(out.buffer, out.offset));
    }

    private static String desede(String keyHex, byte[] data) throws Exception {
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        // Appends the key's first 8 bytes as K3, the same K1 K2 K1 layout that DesEngine.tripleKey
        // builds.
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(HexUtil.hexToBytes(keyHex + keyHex.substring(0, 16)), "DESede"));
        return HexUtil.bytesToHex(cipher.doFinal(data));
    }

    @Test
    public void verifiesThePinPlainAsTextUnder3DesAndRefusesAnUnsignedRsaKey() throws Exception {
        // With the last argument 0, the PIN hex goes out unchanged as the command data, as the
        // expected command shows.
        assertEquals(0, session.sendEncryptedCommand(channel, (byte) 0, (byte) 1, "31323334", (byte) 0, (byte) 0));
        assertEquals("002000010431323334", last());
        // A wrong PIN returns the card's status word, here 0x63C2, not a library error code.
        assertEquals(0x63C2, session.sendEncryptedCommand(channel, (byte) 0, (byte) 1, "39393939", (byte) 0, (byte) 0));
        // With the last argument 1, the PIN is passed as text and is also accepted.
        assertEquals(0, session.sendEncryptedCommand(channel, (byte) 0, (byte) 1, "1234", (byte) 0, (byte) 1));

        // 3DES: the card's challenge enciphered under the PIN key.
        String pinKey = "31323334FFFFFFFF31323334FFFFFFFF";
        assertEquals(0, session.sendEncryptedCommand(channel, (byte) 1, (byte) 2, pinKey, (byte) 0, (byte) 2));
        assertEquals("0420000208" + desede(pinKey, card.lastChallenge()), last());

        // The card's key is not signed under the built-in modulus, so nothing is sent under it.
        card.keep("80F40003", new byte[128]);
        // 268435457 is the same code that verifySignature returns for data whose digest does not
        // match.
        assertEquals(268435457, session.sendEncryptedCommand(channel, (byte) 1, (byte) 1, "31323334", (byte) 0, (byte) 3));
        assertEquals("80F4000380", last());

        assertEquals(0, session.encryptPin(channel, "1234", "5678"));
        // Four-character PINs give 16 enciphered bytes: 32 hex digits after the length byte 10.
        assertTrue(last().matches("80F4010010[0-9A-F]{32}"));
        // Eight characters each go out unpadded: one block under DES, the key filled with FF.
        assertEquals(0, session.encryptPin(channel, "12345678", "87654321"));
        assertEquals("80F4010008" + desede("12345678FFFFFFFF".repeat(2), HexUtil.hexToBytes("1234567887654321")), last());
        assertEquals(0, session.initSecurity(channel));
        assertEquals("003382A606800104820112", last());
    }

    @Test
    public void writesKeysDataAndCertificatesAndChecksSignatures() throws Exception {
        byte[] challenge = new byte[20];
        // Only bytes 16 to 19 of the buffer take the card's four-byte challenge.
        assertEquals(0, session.writeBlocks(channel, challenge));
        assertArrayEquals(card.lastChallenge(), Arrays.copyOfRange(challenge, 16, 20));
        assertEquals("0084000004", last());

        assertEquals(0, session.setKeyMode(channel, 0x0102, (byte) 1));
        assertEquals("80EE0001020102", last());
        assertEquals(0, session.writeKeyData(channel, 1, 2, 3, 4, 5, 6, 7, 8));
        // Values 1 and 2 go out as two bytes each, low byte first, values 3 to 8 as one byte each,
        // and a zero byte completes the 0B, that is 11, data bytes.
        assertEquals("80E002000B" + "01000200030405060708" + "00", last());
        byte[] block = new byte[64];
        Arrays.fill(block, (byte) 7);
        assertEquals(0, session.writeData(channel, (byte) 0, block, 64));
        assertArrayEquals(block, card.kept("002A9081"));
        // 65 bytes exceed the 64 accepted and get the same code as the bad arguments in the last
        // test.
        assertEquals(268435459, session.writeData(channel, (byte) 0, block, 65));
        assertEquals(0, session.writeDataWithResponse(channel, (byte) 0, block, 16, out));
        assertEquals(0, session.writeCertificateChunk(channel, 0x10, 1, -1, out, 0));
        assertEquals("80CE001001", last());

        // A 100-byte certificate behind its length, read in 64-byte steps.
        byte[] cert = new byte[102];
        // Bytes 0 and 1 hold the length 100, so the file is 102 bytes in all.
        cert[1] = 100;
        Arrays.fill(cert, 2, 102, (byte) 0x3C);
        card.addFile(0x0D, cert);
        session.certBuffer = "";
        assertEquals(0, session.readCertificate(channel, 141, 0, 64, out));
        assertEquals(HexUtil.bytesToHex(cert), session.certBuffer);
        // 102 bytes read in 64-byte steps end with a read at offset 40, that is 64, of 26, that is
        // 38 bytes.
        assertEquals("00B0004026", last());

        // Enciphered for the card under the public key it gives.
        card.keep("80F20300", new byte[]{1});
        assertEquals(0, session.encryptAndWrite(channel, "C0FFEE", (byte) 0));
        // Raising the stored block to the private exponent recovers exactly C0FFEE, so nothing but
        // leading zeros comes before the data in the block.
        BigInteger plain = new BigInteger(1, card.kept("80F40100")).modPow(
                ((RSAPrivateKey) cardKey.getPrivate()).getPrivateExponent(), ((RSAPublicKey) cardKey.getPublic()).getModulus());
        assertEquals("C0FFEE", plain.toString(16).toUpperCase());

        // The card's signature over data recovers to the data's SHA-1 digest.
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(cardKey.getPrivate());
        signer.update(HexUtil.hexToBytes("0102"));
        card.keep("80F40003", signer.sign());
        // toString(16) gives lower-case hex with no leading zeros, which HexUtil.hexToBytes reads
        // because Character.digit accepts either case.
        String modulus = ((RSAPublicKey) cardKey.getPublic()).getModulus().toString(16);
        assertEquals(0, session.verifySignature(channel, modulus, "0102"));
        assertEquals(268435457, session.verifySignature(channel, modulus, "0103"));
    }

    @Test
    public void readsCardInformationShowsTextAndKeepsSettings() {
        assertEquals(0, session.resetCard(channel, out));
        assertEquals("FEFEFEFE00", last());
        card.addFile(0x10, HexUtil.hexToBytes("313233343536373839303132"));
        assertEquals(0, session.readSerialNumber(channel, out));
        card.addFile(0x11, HexUtil.hexToBytes("00000002"));
        // checkCardType returns the value held in file 0x11 rather than a status code.
        assertEquals(2, session.checkCardType(channel, out));

        assertEquals(0, session.showBluetoothKey(channel, "PAY 100", 1));
        assertEquals("PAY 100", new String(card.kept("80C80001")));

        card.addApplication("A000000003000000", HexUtil.hexToBytes("6F00"));
        assertEquals(0, session.selectApplet(channel, out));
        assertEquals("04470001020400", last());
        card.addApplication("D156000001", new byte[0]);
        assertEquals(0, session.selectAid(channel, "D156000001", out));

        // # splits the items: each goes out as its position, its byte length and its bytes, and 08
        // counts those eight bytes before a closing 00.
        assertEquals(0, session.writeHashList("AABB#CCDD"));
        assertEquals("00D10000080102AABB0202CCDD00", last());
        card.keep("00D20000", HexUtil.hexToBytes("0405"));
        assertEquals("0405", session.readCardInfo());
        assertEquals("0102ABCD9000", session.encodeString("ABCD"));
        assertEquals(null, session.decodeString("0102ABCD"));

        session.saveValue(context, "bank", "ABC_BT");
        assertEquals("ABC_BT", session.loadValue(context, "bank"));
        assertFalse(session.isReady());
    }

    @Test
    public void refusesANullChannelAndBadArguments() {
        // 268435459 is the code for a null channel or an argument out of range: file 0, record
        // number 0x10000, which is past 16 bits, and key mode 2 where mode 1 was accepted.
        assertEquals(268435459, session.selectFile(null, 0x3F01));
        assertEquals(268435459, session.selectFile(channel, 0));
        assertEquals(268435459, session.readRecord(channel, 0x10000, out, 1024));
        assertEquals(268435459, session.setKeyMode(channel, 1, (byte) 2));
        assertEquals(268435459, session.sendEncryptedCommand(null, (byte) 0, (byte) 1, "31323334", (byte) 0, (byte) 0));
    }
}
