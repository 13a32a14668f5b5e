/*
 * Mutable holder for a signature request: signature type, flags, payload bytes with a separately
 * stored length, and a key type. Setters store values as given, without checks, so payloadLength
 * is never compared with payload.length. The payload array is kept by reference.
 */
package com.seltarix.der;

public class SignParams {

	private byte signatureType;
	private byte flags;
	private int payloadLength;
	private byte[] payload;
	private int keyType;


	public int getKeyType() {
		return keyType;
	}

	public SignParams() {
		super();
	}

	public void setSignatureType(byte signatureType) {
		this.signatureType = signatureType;
	}

	public void setKeyType(int keyType) {
		this.keyType = keyType;
	}

	public void setPayload(byte[] payload) {
		this.payload = payload;
	}

	public byte getSignatureType() {
		return signatureType;
	}

	public void setFlags(byte flags) {
		this.flags = flags;
	}

	public void setPayloadLength(int payloadLength) {
		this.payloadLength = payloadLength;
	}

	public byte[] getPayload() {
		return payload;
	}

	public int getPayloadLength() {
		return payloadLength;
	}

	public byte getFlags() {
		return flags;
	}



}
