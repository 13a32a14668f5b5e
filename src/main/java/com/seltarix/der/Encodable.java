/*
 * Contract for objects that return their encoded bytes or throw CertificateEncodingException.
 */
package com.seltarix.der;

import java.security.cert.CertificateEncodingException;

public interface Encodable {

	public byte[] getEncoded() throws CertificateEncodingException;

}
