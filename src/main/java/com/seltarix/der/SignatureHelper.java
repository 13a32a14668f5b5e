/*
 * Parses a hex-encoded X.509 certificate with the standard CertificateFactory. It passes that
 * certificate, the data, alias, key type and algorithm to SignUtil.signData with AppConfig.FLAG_AW
 * and returns the result.
 */
package com.seltarix.der;

import android.content.Context;

import com.seltarix.crypto.AppConfig;
import com.seltarix.crypto.HexUtil;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class SignatureHelper {
	
	/**
	 * The top stack frame of an Exception created during static initialization belongs to this
	 * class, so this yields its fully qualified name.
	 */
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
	private static String LOG_TAG = "<"+CLASS_NAME+">";
	
	public static String signWithCertificate(Context context, String SdkAlias, byte[] sourceData, String x509Str, int keyType, int algorithm){
		X509Certificate certificate = null;
		try {
			ByteArrayInputStream isdata = new ByteArrayInputStream(HexUtil.hexToBytes(x509Str));
			CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
			certificate = (X509Certificate) certificateFactory.generateCertificate(isdata);
		}
		catch (CertificateException ex) {
			ex.printStackTrace();
		}
		return SignUtil.signData(SdkAlias, sourceData, certificate, AppConfig.FLAG_AW, keyType, algorithm);
	}
}
