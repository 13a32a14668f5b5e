/*
 * Produces a Base64 string of the structure SignedDataBuilder encodes for a string, or an error
 * string. sign parses a fixed certificate with the BC provider and calls signData with fixed
 * key-id bytes and zero-valued choices. signData fills a SignerInfoParams from the certificate and
 * the chosen algorithm codes, passes it to SignedDataBuilder, and Base64-encodes the output.
 * Encoding and I/O failures come back as return values, not exceptions. They start with "20009001"
 * for certificate errors or "20009002" for I/O errors, followed by the exception message.
 */
package com.seltarix.der;

import android.util.Base64;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.crypto.HexUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.NoSuchProviderException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignUtil {
    /**
     * The class name is read from the current stack frame when the class loads, then used in angle
     * brackets as the log tag.
     */
    private static String className = new Exception().getStackTrace()[0].getClassName();
    private static String logTag = "<" + className + ">";

    /**
     * Parses the embedded PKCS7 cert path with the "BC" provider and signs with fixed settings.
     * NoSuchProviderException propagates when that provider is not registered; a certificate the
     * factory rejects gives "20009001" and the message, as in signData.
     */
    public static String sign(String str) throws NoSuchProviderException {
        X509Certificate cert = null;
        try {
            // generateCertPath reads the hex bytes as a PKCS7 stream, and only the first
            // certificate of the path is kept.
            cert = (X509Certificate) CertificateFactory
                    .getInstance("X.509", "BC")
                    .generateCertPath(
                            new ByteArrayInputStream(HexUtil.hexToBytes("308202D63082023FA00302010202040BBE628E300D06092A864886F70D010105050030818C310B300906035504061302434E310C300A060355040A130343434231143012060355040B130B4343425F4E657462616E6B310B300906035504081302424A311430120603550403130B43434220434120524F4F543111300F060355040713085869204368656E673123302106092A864886F70D010901161463612F7A682F636362406363622E636F6D2E636E301E170D3133303930353139313735375A170D3138303930353233313735375A304231123010060355040313093931333933373631533111300F060355040B0C084E45545F42414E4B310C300A060355040A1303434342310B300906035504061302434E30819F300D06092A864886F70D010101050003818D0030818902818100A7E9078F8BC4A3B39E54D88F2529A7FDDA4162DCE5719B873C7BA1CD026D1F0982FB473D08DAB6B8CE372D7E56A2106D8A82FE894B6713DF66C828B30AA78B9D0AAB867D3E01B671555516198E4933B88C12A3516769E205675A08062A9D3A32C545BB9D73B908CBBA3508DE4DC4979A45A6957FBBDED602A8BE252A69FEF4D50203010001A3818D30818A301106096086480186F84201010404030205A0301F0603551D230418301680140DFFDA82A5327EF2785BD746F599D17C2770182F30090603551D1304023000300B0603551D0F0404030206C0301D0603551D0E041604143655CC2112E72EF847C823A0BA0BC1F04957912A301D0603551D250416301406082B0601050507030206082B06010505070304300D06092A864886F70D0101050500038181004FC16F9A124BB6A586C473EC80DD82F018687C1125A26522E281DC1F06B8DA8E9F5CA6AC4A5DC8B1A36888C81227904F94767C7CF43A279AD461F5F948ABE286A98CA138424E197F2589EFB434AA5E16590C9BBB9C5950F52DEF6380DE97A20023D327EAAB20D02E609C2C3FD7C62417EFBC68814C7EE6345FAD241106341DDB")),
                            "PKCS7")
                    .getCertificates().get(0);
        } catch (CertificateException e) {
            // The stack trace is printed and an error string is returned, so the caller gets no
            // exception from a rejected certificate.
            e.printStackTrace();
            return "20009001" + e.getMessage();
        }
        // With content false, signType 0 and encodeWay 0, signData sets alias to 1.3.14.3.2.26 and
        // the digest algorithm to 1.2.840.113549.1.1.1, and leaves the content unset.
        String retstr = SignUtil.signData(str,
                HexUtil.hexToBytes("2695882C9FD6F99104C32039396B6437D06B2104AFC4A3D93C4F35DA2D3FFCC3132225A97AFA92ADB48EBF408A2D7BE9DF4939E0499FF982A343D60892864945FD345CADBA28EA5B31E29D3584CA5711812A563095149E6A2FF183FECCAF84BE8A9598BC34DA2F31172F7DF1809FBA7C1059F8B23326AC2FEB696317A906278D"),
                cert, false, 0, 0);
        return retstr;
    }

    public static String signData(String str, byte[] bArr, X509Certificate x509Certificate, boolean content, int signType, int encodeWay) {

        LogManagerMiddWare.MiddAndTransD(logTag, "=== CommonSignUtil SignSD");
        SignerInfoParams signerInfoParams = new SignerInfoParams();
        // Only when content is true is str read as hex and decoded into the content; otherwise str
        // is not used at all.
        if (content){
            signerInfoParams.setContent(HexUtil.hexToBytes(str));
        }
        // encodeWay 0, 1 or 2 picks the OID stored as the alias; any other value leaves the alias
        // unset.
        if (encodeWay == 0) {
            signerInfoParams.setAlias("1.3.14.3.2.26");
        } else if (encodeWay == 1) {
            signerInfoParams.setAlias("2.16.840.1.101.3.4.2.1");
        } else if (encodeWay == 2) {
            signerInfoParams.setAlias("1.2.156.10197.1.401");
        }
        // signType 0 or 1 picks the OID stored as the digest algorithm; any other value leaves it
        // unset.
        if (signType == 0) {
            signerInfoParams
                    .setDigestAlgorithm("1.2.840.113549.1.1.1");
        } else if (signType == 1) {
            signerInfoParams
                    .setDigestAlgorithm("1.2.156.10197.1.301.1");
        }
        signerInfoParams.setSubjectEncoded(x509Certificate
                .getIssuerX500Principal().getEncoded());
        // The issuer's DER name and the serial number are copied from the certificate to identify
        // the signer.
        signerInfoParams.setIssuerEncoded(x509Certificate
                .getIssuerX500Principal().getEncoded());
        signerInfoParams.setSerialNumber(x509Certificate.getSerialNumber());
        // bArr is stored unchanged as the subject key id.
        signerInfoParams.setSubjectKeyId(bArr);
        // The certificate list holds only the single certificate passed in.
        signerInfoParams.setCertificates(new Certificate[]{x509Certificate});
        SignedDataBuilder signedDataBuilder = new SignedDataBuilder(
                signerInfoParams);
        try {
            if (false) {
                throw (IOException) null;
            }
            // SignedDataBuilder encodes from the params set above, and its
            // CertificateEncodingException maps to the 20009001 prefix.
            byte[] encoded = signedDataBuilder.getEncoded();
            LogManagerMiddWare.MiddAndTransI("XYZ", "p7.length=" + encoded.length);
            // NO_WRAP keeps the Base64 output on one line with no line breaks.
            String encode = Base64.encodeToString(encoded, Base64.NO_WRAP);
            return encode;
        } catch (CertificateEncodingException e) {
            return "20009001" + e.getMessage();
        } catch (IOException e) {
            // I/O failures get the separate 20009002 prefix so callers can tell them apart from
            // certificate errors.
            return "20009002" + e.getMessage();
        }

    }
}
