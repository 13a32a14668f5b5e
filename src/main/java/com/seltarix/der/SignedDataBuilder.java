/*
 * Assembles a SignedData-style DER structure from a SignerInfoParams. getEncoded lays out the
 * version, the digest-algorithm SET, the encapsulated content, optional certificates and a single
 * signer info. It wraps them in SEQUENCE and [0], then places them after the inherited
 * OID_SIGNED_DATA inside an outer SEQUENCE. Each piece is stored in a field and reused once set,
 * so pieces passed in through setters are emitted verbatim and repeated calls reuse earlier
 * pieces. setSignerParams clears these fields.
 */
package com.seltarix.der;

import com.seltarix.LogManagerMiddWare.LogManagerMiddWare;
import com.seltarix.crypto.HexUtil;

import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;

public class SignedDataBuilder extends Asn1Encoder {
	
	private static String CLASS_NAME = new Exception().getStackTrace()[0].getClassName();
	private static String LOG_TAG = "<"+CLASS_NAME+">";
	
	private byte[] digestAlgorithms;
	private byte[] encapContentInfo;
	private byte[] certificateSet;
	private byte[] signerIdentifier;
	private byte[] digestAlgorithmEncoding;
	private byte[] digestAlgorithmOid;
	private byte[] signedDigest;
	private byte[] reservedR;
	private byte[] reservedS;
	/**
	 * DER INTEGER 1 (tag 02, length 01, value 01), placed first in both the outer content and the
	 * signer info.
	 */
	private byte[] version = new byte[] {
			0x02, 0x01, 0x01
	};
	private SignerInfoParams signerParams;

	/**
	 * Constructs a SignedDataBuilder for the given signer parameters.
	 * 
	 * @param signerInfoParams
	 *            the signer parameters desired
	 */
	public SignedDataBuilder(SignerInfoParams signerInfoParams) {
		this.signerParams = signerInfoParams;
	}

	/**
	 * Produces SET { SEQUENCE { version, signer identifier, digestAlgorithmEncoding, digest
	 * algorithm id, OCTET STRING of the subject key id } }. It must run after getEncoded has set
	 * digestAlgorithmEncoding, because concat throws on a null second argument.
	 */
	private byte[] encodeSignerInfo() {
		byte[] content = DerUtils.concat(new byte[0], version);
		// The identifier is built only when none was supplied: the encoded subject, or
		// encodeIssuerName of the subject name, followed by the serial as an INTEGER, all inside a
		// SEQUENCE.
		if (signerIdentifier == null) {
			if (signerParams.getSubjectEncoded() == null) {
				signerIdentifier = encodeIssuerName(signerParams.getSubjectName());
			} else {
				signerIdentifier = signerParams.getSubjectEncoded();
			}

			// toByteArray gives two's complement, so a serial of 128 becomes 00 80 and still reads
			// as positive.
			byte[] sn = DerUtils.encodeElement(0x02, signerParams.getSerialNumber().toByteArray());// SN
			signerIdentifier = DerUtils.concat(signerIdentifier, sn);

			signerIdentifier = DerUtils.encodeElement(0x30, signerIdentifier);
		}

		content = DerUtils.concat(content, signerIdentifier);

		content = DerUtils.concat(content, digestAlgorithmEncoding);

		// This field and signedDigest are rebuilt on every call, so values passed to
		// setDigestAlgorithmOid or setSignedDigest are replaced here.
		digestAlgorithmOid= encodeAlgorithmId(signerParams.getDigestAlgorithm());
		content = DerUtils.concat(content, digestAlgorithmOid);

		signedDigest = DerUtils.encodeElement(0x04, signerParams.getSubjectKeyId());

		content = DerUtils.concat(content, signedDigest);

		content = DerUtils.encodeElement(0x30, content);
		content = DerUtils.encodeElement(DerUtils.TAG_SET, content);

		return content;
	}

	/**
	 * Clears every stored piece except version, so the next getEncoded derives them from the new
	 * params.
	 */
	public void setSignerParams(SignerInfoParams signerParams) {
		this.signerParams = signerParams;
		digestAlgorithms = null;
		encapContentInfo = null;
		certificateSet = null;
		signerIdentifier = null;
		digestAlgorithmEncoding = null;
		digestAlgorithmOid = null;
		signedDigest = null;
	}

	public void setDigestAlgorithms(byte[] digestAlgorithms) {
		this.digestAlgorithms = digestAlgorithms;
	}

	/**
	 * Fills each missing piece in order from the params and throws CertificateEncodingException if
	 * a certificate cannot be encoded.
	 */
	public byte[] getEncoded() throws CertificateEncodingException {
		byte[] content = DerUtils.concat(new byte[0], version);

		if (digestAlgorithmEncoding == null){
			// Derived from the params' alias; the same bytes go into the SET below and inside the
			// signer info.
			digestAlgorithmEncoding = encodeAlgorithmId(signerParams.getAlias());
			LogManagerMiddWare.MiddAndTransE("!!!!", "digestAlgorithm ="+HexUtil.bytesToHex(digestAlgorithmEncoding));
		}

		if (digestAlgorithms == null) {
			digestAlgorithms = DerUtils.encodeElement(DerUtils.TAG_SET, digestAlgorithmEncoding);
			LogManagerMiddWare.MiddAndTransE("!!!!", "digestAlgorithms ="+HexUtil.bytesToHex(digestAlgorithms));
		}
		content = DerUtils.concat(content, digestAlgorithms);
		
		LogManagerMiddWare.MiddAndTransE("!!!!", "content0000 ="+HexUtil.bytesToHex(content));
		
		// With content this builds SEQUENCE { OID_DATA, [0] { OCTET STRING content } }; without
		// content it builds SEQUENCE { OID_DATA }.
		if (encapContentInfo == null) {
			encapContentInfo = OID_DATA;
			// Without content only the data OID is embedded, on every rebuild.
			if(signerParams.getContent()==null) {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"=== paras.getContent() == null");
			}else {
				LogManagerMiddWare.MiddAndTransE(LOG_TAG,"=== paras.getContent() != null");
				byte[] plainText = signerParams.getContent();
				LogManagerMiddWare.MiddAndTransE(LOG_TAG, "=== plainText.length =" + plainText.length);
				plainText = DerUtils.encodeElement(0x04, plainText);
				plainText = DerUtils.encodeElement(0xa0, plainText);
				
				encapContentInfo = DerUtils.concat(encapContentInfo, plainText);
				LogManagerMiddWare.MiddAndTransE(LOG_TAG, "===contentInfo.length =" + encapContentInfo.length);
			}
			encapContentInfo = DerUtils.encodeElement(0x30, encapContentInfo);
			LogManagerMiddWare.MiddAndTransE(LOG_TAG, "===111 contentInfo.length =" + encapContentInfo.length);
		}
		
		content = DerUtils.concat(content, encapContentInfo);
		
		LogManagerMiddWare.MiddAndTransE(LOG_TAG, "===content111.length =" + content.length);
		// A preset certificateSet is used as is, so it must already carry its 0xa0 tag. Otherwise
		// each certificate's DER is concatenated and wrapped in [0], and with no certificates the
		// field is omitted and stays null.
		if (certificateSet != null) {
			content = DerUtils.concat(content, certificateSet);
			LogManagerMiddWare.MiddAndTransE(LOG_TAG, "===111 content.length =" + content.length);
		} else {
			if ((signerParams.getCertificates() != null) && (signerParams.getCertificates().length > 0)) {
				certificateSet = new byte[0];
				Certificate[] c = signerParams.getCertificates();
				for (int i = 0; i < c.length; i++) {
					byte[] encodedCer = c[i].getEncoded();
					certificateSet = DerUtils.concat(certificateSet, encodedCer);
				}

				certificateSet = DerUtils.encodeElement(0xa0, certificateSet);
				content = DerUtils.concat(content, certificateSet);
				
				LogManagerMiddWare.MiddAndTransE(LOG_TAG, "===222 content.length =" + content.length);
			}
		}

		byte[] signerInfo = encodeSignerInfo();

		content = DerUtils.concat(content, signerInfo);
		// Nesting from here out: SEQUENCE { OID_SIGNED_DATA, [0] { SEQUENCE { ... } } }.
		content = DerUtils.encodeElement(0x30, content);
		content = DerUtils.encodeElement(DerUtils.TAG_CONTEXT_0, content);
		
		content = DerUtils.concat(OID_SIGNED_DATA, content);

		content = DerUtils.encodeElement(0x30, content);
		return content;
	}

	public SignerInfoParams getSignerParams() {
		return signerParams;
	}

	/**
	 * Expects a complete SEQUENCE element, because getEncoded inserts it without wrapping.
	 */
	public void setEncapContentInfo(byte[] encapContentInfo) {
		this.encapContentInfo = encapContentInfo;
	}

	public void setCertificateSet(byte[] certificateSet) {
		this.certificateSet = certificateSet;
	}

	public byte[] getDigestAlgorithms() {
		return digestAlgorithms;
	}

	public void setSignerIdentifier(byte[] signerIdentifier) {
		this.signerIdentifier = signerIdentifier;
	}

	public byte[] getEncapContentInfo() {
		return encapContentInfo;
	}

	public void setDigestAlgorithmEncoding(byte[] digestAlgorithm) {
		this.digestAlgorithmEncoding = digestAlgorithm;
	}

	public byte[] getCertificateSet() {
		return certificateSet;
	}

	public void setDigestAlgorithmOid(byte[] digestAlgorithmOid) {
		this.digestAlgorithmOid = digestAlgorithmOid;
	}

	public byte[] getSignerIdentifier() {
		return signerIdentifier;
	}

	public void setSignedDigest(byte[] signedDigest) {
		this.signedDigest = signedDigest;
	}

	public byte[] getDigestAlgorithmEncoding() {
		return digestAlgorithmEncoding;
	}

	public void setVersion(byte[] version) {
		this.version = version;
	}

	public byte[] getDigestAlgorithmOid() {
		return digestAlgorithmOid;
	}

	public byte[] getSignedDigest() {
		return signedDigest;
	}

	public byte[] getVersion() {
		return version;
	}
}
