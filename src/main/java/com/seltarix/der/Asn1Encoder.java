/*
 * Builds DER byte arrays for parts of a signed message: algorithm identifiers, signer-info
 * sequences wrapped in a context tag, and X.500 names. Each method builds from the inside out. It
 * encodes an OID under tag 6, appends further elements with DerUtils.concat, then wraps the result
 * in a SEQUENCE (tag 48). encodeSignerInfos runs each DerEntry through the private
 * encodeSignerInfo and joins the results. The public byte arrays are complete OID elements (tag,
 * length and value), so they can be concatenated directly. The encoder keeps no state between
 * calls.
 */
package com.seltarix.der;

import java.util.ArrayList;

import javax.security.auth.x500.X500Principal;

public class Asn1Encoder {
    /**
     * Each OID_ constant starts with tag 0x06 and length 0x09, and the six differ only in their
     * last byte.
     */
    public static final byte[] OID_DATA = {
            (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
            (byte) 0x07, (byte) 0x01
    };
    public static final byte[] OID_SIGNED_DATA = {
            (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
            (byte) 0x07, (byte) 0x02
    };
    public static final byte[] OID_ENVELOPED_DATA = {
            (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
            (byte) 0x07, (byte) 0x03
    };
    public static final byte[] OID_SIGNED_AND_ENVELOPED_DATA = {
            (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
            (byte) 0x07, (byte) 0x04
    };
    public static final byte[] OID_DIGESTED_DATA = {
            (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
            (byte) 0x07, (byte) 0x05
    };
    public static final byte[] OID_ENCRYPTED_DATA = {
            (byte) 0x06, (byte) 0x09, (byte) 0x2a, (byte) 0x86, (byte) 0x48, (byte) 0x86, (byte) 0xf7, (byte) 0x0d, (byte) 0x01,
            (byte) 0x07, (byte) 0x06
    };

    // SEQUENCE { OID, [BOOLEAN TRUE], content }
    private byte[] encodeSignerInfo(DerEntry derEntry) {
        // The entry's name is used as a dotted OID string.
        String oid = derEntry.getName();
        byte[] data = DerUtils.encodeElement(6, DerUtils.encodeOid(oid));
        // Only a constructed entry gets DerUtils.TRUE_VALUE between the OID and the content, which
        // fills the optional middle slot of the sequence.
        if (derEntry.isConstructed()) {
            data = DerUtils.concat(data, DerUtils.TRUE_VALUE);
        }
        // The content is appended without any wrapping, so it must already be encoded.
        data = DerUtils.concat(data, derEntry.getContent());
        byte[] encoded = DerUtils.encodeElement(48, data);
        return encoded;
    }

    public byte[] encodeAlgorithmId(String algorithm) {
        // A null algorithm returns null, not an empty element, and callers must handle that before
        // concatenating.
        if (algorithm == null) {
            return null;
        } else {
            byte[] oid = DerUtils.encodeOid(algorithm);
            byte[] algorithmId = DerUtils.encodeElement(6, oid);
            // The parameters slot is filled with DerUtils.NULL_VALUE, giving SEQUENCE { OID, NULL
            // }.
            algorithmId = DerUtils.concat(algorithmId, DerUtils.NULL_VALUE);
            byte[] result = DerUtils.encodeElement(48, algorithmId);
            return result;
        }
    }

    // [3] { SEQUENCE { entries } }
    public byte[] encodeSignerInfos(ArrayList derEntries) {
        byte[] result = new byte[0];
        // An empty list still yields both wrappers around zero bytes of content.
        int length = derEntries.size();
        for (int i = 0; i < length; i++) {
            byte[] entry = encodeSignerInfo((DerEntry) derEntries.get(i));
            result = DerUtils.concat(result, entry);
        }
        // All entries share one SEQUENCE, which is then wrapped in tag 163 (0xA3), the
        // context-specific constructed tag [3].
        result = DerUtils.encodeElement(48, result);
        result = DerUtils.encodeElement(163, result);
        return result;
    }

    public byte[] encodeIssuerName(String issuerName) {
        // X500Principal parses the distinguished-name string and throws IllegalArgumentException
        // if it is malformed; getEncoded gives its DER form.
        X500Principal x500Principal = new X500Principal(issuerName);
        return x500Principal.getEncoded();
    }

    public byte[] encodeSubjectName(String subjectName) {
        // This works the same as encodeIssuerName.
        X500Principal x500Principal = new X500Principal(subjectName);
        return x500Principal.getEncoded();
    }
}
