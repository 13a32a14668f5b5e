/*
 * Covers the DER helpers and CMS signing. DerUtils encodes and walks tag-length-value elements,
 * OIDs and times, and Asn1Encoder builds algorithm identifiers, names and extension blocks.
 * SignUtil, SignerInfoParams and SignatureHelper wrap a signature made elsewhere into PKCS#7
 * SignedData. The signed results are parsed back with Bouncy Castle's CMS classes, which also
 * verify the signature against the certificate.
 */
package com.seltarix.der;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.seltarix.crypto.HexUtil;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DerAndSignTest {

    @BeforeClass
    public static void registerBouncyCastle() {
        // Android ships the "BC" provider that SignUtil.sign asks for.
        Security.addProvider(new BouncyCastleProvider());
    }

    private static byte[] hex(String s) {
        return HexUtil.hexToBytes(s);
    }

    @Test
    public void encodesAndWalksDerElements() {
        assertEquals("0403010203", HexUtil.bytesToHex(DerUtils.encodeElement(0x04, hex("010203"))));
        byte[] longForm = DerUtils.encodeElement(0x04, new byte[300]);
        // 300 is over 127, so the length takes the long form: 82 says two length bytes follow,
        // 012C is 300, and the header is 4 bytes.
        assertEquals("0482012C", HexUtil.bytesToHex(longForm, 4));
        assertEquals(304, longForm.length);

        SignParams header = DerUtils.parseElement(longForm, 0);
        // parseElement reports the tag through getSignatureType, the content length through
        // getPayloadLength and the header size through getKeyType.
        assertEquals(0x04, header.getSignatureType());
        assertEquals(300, header.getPayloadLength());
        assertEquals(4, header.getKeyType());

        // SEQUENCE { INTEGER 5, OCTET STRING 0A0B, NULL }
        byte[] sequence = hex("300902010504020A0B0500");
        byte[] content = DerUtils.getContent(sequence);
        assertEquals("020105", HexUtil.bytesToHex(DerUtils.getElement(content)));
        // Positions count from 1: index 2 picks the OCTET STRING, and skipElements with 2 passes
        // both the INTEGER and the OCTET STRING.
        assertEquals("04020A0B", HexUtil.bytesToHex(DerUtils.getElementAt(content, 2)));
        assertEquals("0A0B", HexUtil.bytesToHex(DerUtils.getContentAt(content, 2)));
        assertEquals("0500", HexUtil.bytesToHex(DerUtils.skipElements(content, 2)));
        assertEquals("04020A0B0500", HexUtil.bytesToHex(DerUtils.skipElement(content)));
        // A short-form sibling after a long-form one has a two-byte header again.
        byte[] siblings = hex("0481C8" + "00".repeat(200) + "02012A" + "0500");
        // 81 C8 states the length 200 in one extra byte, so the first element spans 203 bytes and
        // the walker must read each sibling's own header length.
        assertEquals("02012A", HexUtil.bytesToHex(DerUtils.getElementAt(siblings, 2)));
        assertEquals("2A", HexUtil.bytesToHex(DerUtils.getContentAt(siblings, 2)));
        assertEquals("0500", HexUtil.bytesToHex(DerUtils.skipElements(siblings, 2)));

        byte[] nested = "key".getBytes();
        for (int i = 0; i < 6; i++) {
            nested = DerUtils.encodeElement(0x30, nested);
        }
        // Even six SEQUENCE wrappers deep, decodeString still reaches the innermost text.
        assertEquals("key", DerUtils.decodeString(nested));
    }

    @Test
    public void oidsAlgorithmIdsAndNamesMatchTheirStandardEncodings() {
        byte[] signedData = DerUtils.encodeOid("1.2.840.113549.1.7.2");
        // encodeOid gives only the content bytes; adding tag 6 and the length makes the full OID
        // element.
        assertArrayEquals(Asn1Encoder.OID_SIGNED_DATA, DerUtils.encodeElement(6, signedData));
        assertEquals("1.2.840.113549.1.7.2", DerUtils.decodeOid(signedData));
        assertEquals("2.16.840.1.101.3.4.2.1", DerUtils.decodeOid(DerUtils.encodeOid("2.16.840.1.101.3.4.2.1")));
        // Zero arcs, last and inside.
        assertEquals("2.5.29.32.0", DerUtils.decodeOid(hex("551D2000")));
        // 28 is 1*40+0, and CF 06 is a two-byte arc, (0x4F << 7) + 6 = 10118, with the zero arc
        // following in the middle.
        assertEquals("1.0.10118.3.0.55", DerUtils.decodeOid(hex("28CF06030037")));

        Asn1Encoder encoder = new Asn1Encoder();
        // A SEQUENCE of the SHA-1 OID 2B0E03021A and a NULL parameter.
        assertEquals("300906052B0E03021A0500", HexUtil.bytesToHex(encoder.encodeAlgorithmId("1.3.14.3.2.26")));
        assertEquals(null, encoder.encodeAlgorithmId(null));
        assertArrayEquals(new X500Principal("CN=Key, O=Bank").getEncoded(), encoder.encodeIssuerName("CN=Key, O=Bank"));

        DerEntry plain = new DerEntry();
        plain.setName("2.5.29.14");
        plain.setContent(hex("0401AA"));
        DerEntry critical = new DerEntry();
        critical.setName("2.5.29.15");
        critical.setConstructed(true);
        critical.setContent(hex("0401BB"));
        ArrayList<DerEntry> entries = new ArrayList<DerEntry>();
        entries.add(plain);
        entries.add(critical);
        // [3] { SEQUENCE { SEQUENCE { OID, content }, SEQUENCE { OID, TRUE, content } } }
        assertEquals("A319301730080603551D0E0401AA300B0603551D0F0101FF0401BB",
                HexUtil.bytesToHex(encoder.encodeSignerInfos(entries)));
    }

    @Test
    public void encodeTimeWritesUtcBefore2050AndGeneralizedTimeFrom2050() {
        TimeZone saved = TimeZone.getDefault();
        // A zone off UTC shows that encodeTime converts to UTC rather than formatting local time.
        // The old default is restored in finally so later tests keep theirs.
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            // Tag 17 is UTCTime, here with 13 characters in YYMMDDhhmmssZ form.
            assertEquals("170D3730303130313030303030305A", HexUtil.bytesToHex(DerUtils.encodeTime(new Date(0))));
            // 2020-07-01T12:00:00Z, in the local summer time
            assertEquals("170D3230303730313132303030305A", HexUtil.bytesToHex(DerUtils.encodeTime(new Date(1593604800000L))));
            // 2050-01-01T00:00:00Z
            assertEquals("180F32303530303130313030303030305A",
                    HexUtil.bytesToHex(DerUtils.encodeTime(new Date(2524608000000L))));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    private static X509Certificate certificate(KeyPair pair, BigInteger serial) throws Exception {
        X500Name name = new X500Name("CN=Test Key, O=Test Bank, C=CN");
        // Self-signed: subject and issuer are the same name, and the certificate is signed with
        // the pair's own private key.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(
                name, serial, new Date(0), new Date(4102444800000L), name, pair.getPublic())
                .build(new JcaContentSignerBuilder("SHA1withRSA").build(pair.getPrivate())));
    }

    @Test
    public void signDataBuildsSignedDataThatACmsParserVerifies() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        KeyPair pair = generator.generateKeyPair();
        X509Certificate cert = certificate(pair, BigInteger.valueOf(0x1234));
        byte[] content = "pay 100".getBytes();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(pair.getPrivate());
        signer.update(content);
        byte[] signature = signer.sign();

        // The JCE makes the signature over the raw content here and hands it in; signData only
        // wraps it. With true the content is embedded, as the next assertion reads back.
        String p7 = SignUtil.signData(HexUtil.bytesToHex(content), signature, cert, true, 0, 0);
        CMSSignedData signed = new CMSSignedData(Base64.decode(p7, Base64.NO_WRAP));
        assertArrayEquals(content, (byte[]) signed.getSignedContent().getContent());
        assertEquals(1, signed.getCertificates().getMatches(null).size());
        SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
        // The signer is identified by the serial taken from the certificate.
        assertEquals(BigInteger.valueOf(0x1234), info.getSID().getSerialNumber());
        assertEquals("1.3.14.3.2.26", info.getDigestAlgOID());
        assertEquals("1.2.840.113549.1.1.1", info.getEncryptionAlgOID());
        // The signature bytes are stored as given. The verify below passes only if the signer info
        // carries no signed attributes, since the signature covers the bare content.
        assertArrayEquals(signature, info.getSignature());
        assertTrue(info.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        // The signed text stays out of the log.
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // Each logged message is checked for the content's hex, and item.msg names the
            // offending entry on failure.
            assertFalse(item.msg, item.msg.contains(HexUtil.bytesToHex(content)));
        }

        // Without content, every rebuild leaves the content out.
        SignerInfoParams params = new SignerInfoParams();
        params.setAlias("1.3.14.3.2.26");
        params.setDigestAlgorithm("1.2.840.113549.1.1.1");
        params.setSubjectName("CN=Test Key, O=Test Bank, C=CN");
        // Reading the encoded subject once and then changing the name shows that the encoding
        // follows the newest name.
        params.getSubjectEncoded();
        params.setSubjectName("CN=Other");
        assertArrayEquals(new X500Principal("CN=Other").getEncoded(), params.getSubjectEncoded());
        params.setSerialNumber(BigInteger.ONE);
        params.setSubjectKeyId(signature);
        byte[] detached = params.getEncoded();
        // Setting the same serial again must not change the encoding.
        params.setSerialNumber(BigInteger.ONE);
        assertArrayEquals(detached, params.getEncoded());
        assertEquals(null, new CMSSignedData(detached).getSignedContent());

        // SignatureHelper parses the certificate from hex; AppConfig.FLAG_AW embeds the content.
        String viaHelper = SignatureHelper.signWithCertificate(RuntimeEnvironment.getApplication(),
                HexUtil.bytesToHex(content), signature, HexUtil.bytesToHex(cert.getEncoded()), 0, 1);
        CMSSignedData helperSigned = new CMSSignedData(Base64.decode(viaHelper, Base64.NO_WRAP));
        // With these arguments the digest algorithm named is SHA-256, unlike the SHA-1 that
        // signData gave above.
        assertEquals("2.16.840.1.101.3.4.2.1",
                helperSigned.getSignerInfos().getSigners().iterator().next().getDigestAlgOID());

        // An unparsable certificate is passed on as null, which signData cannot read.
        assertThrows(NullPointerException.class, () -> SignatureHelper.signWithCertificate(
                RuntimeEnvironment.getApplication(), "", signature, "00", 0, 0));
    }

    @Test
    public void signUsesItsEmbeddedCertificateAndDetachedContent() throws Exception {
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray("x".getBytes()),
                Base64.decode(SignUtil.sign("ignored"), Base64.NO_WRAP));
        SignerInformation info = signed.getSignerInfos().getSigners().iterator().next();
        assertEquals(BigInteger.valueOf(0x0BBE628EL), info.getSID().getSerialNumber());
        // 128 signature bytes mean the embedded key has a 1024-bit modulus.
        assertEquals(128, info.getSignature().length);
    }
}
