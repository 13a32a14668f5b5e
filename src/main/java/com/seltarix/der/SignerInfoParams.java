/*
 * Holds the inputs for one signature and produces its DER form through getEncoded. getEncoded runs
 * a new SignedDataBuilder over this object and caches the bytes until a setter clears them. The
 * subject and issuer each keep a string name and a DER encoding, and either one is derived from
 * the other on demand through X500Principal. getX509Certificate searches the certificate list for
 * the entry whose serial and issuer match.
 */
package com.seltarix.der;

import java.math.BigInteger;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Arrays;

import javax.security.auth.x500.X500Principal;

/**
 *签名参数
 */
public class SignerInfoParams
  implements Encodable
{
  private String alias;
  private byte[] content;
  private Certificate[] certificates;
  private String digestAlgorithm;//摘要算法
  private String subjectName;
  private byte[] subjectEncoded;
  private String issuerName;
  private byte[] issuerEncoded;
  private BigInteger serialNumber;//序列号
  private byte[] subjectKeyId;
  /**
   * Result of getEncoded. Every setter clears it so the next call rebuilds. Changing an array in
   * place after passing it in does not clear it.
   */
  private byte[] encodedCache;
  private X509Certificate x509Certificate;
  
  public void setAlias(String alias)
  {
    this.alias = alias;
    encodedCache = null;
  }

  public void setSerialNumber(BigInteger serialNumber) {
    this.serialNumber = serialNumber;
    encodedCache = null;
  }

  /**
   * Allocates an array one longer and copies the old entries into it, so each add costs O(n). An
   * array obtained earlier from getCertificates does not see the new entry.
   */
  public void addCertificate(Certificate certificate)
  {
    encodedCache = null;

    Certificate[] c = new Certificate[certificates == null ? 1 : certificates.length + 1];
    
    if (certificates == null)
    {
      c[0] = certificate;
      certificates = c;
    }
    else
    {
      System.arraycopy(certificates, 0, c, 0, certificates.length);
      c[certificates.length] = certificate;
      certificates = c;
    }
  }

  public void setSubjectEncoded(byte[] subjectEncoded) {
    this.subjectEncoded = subjectEncoded;
    encodedCache = null;
  }

  public void setCertificates(Certificate[] certificates) {
    this.certificates = certificates;
    encodedCache = null;
  }

  /**
   * A fresh builder starts with no stored pieces, so everything comes from this object's current
   * state. If encoding throws, the cache stays null and the next call tries again.
   */
  @Override
  public byte[] getEncoded() throws CertificateEncodingException
  {
    if (encodedCache == null) {
      encodedCache = new SignedDataBuilder(this).getEncoded();
    }
    
    return encodedCache;
  }

  public void setDigestAlgorithm(String digestAlgorithm) {
    this.digestAlgorithm = digestAlgorithm;
    encodedCache = null;
  }

  public void setIssuerEncoded(byte[] issuerEncoded) {
    this.issuerEncoded = issuerEncoded;
    encodedCache = null;
  }

  /**
   * Derives the DER from subjectName on first use and keeps it; X500Principal throws
   * IllegalArgumentException on a malformed name. Returns null when neither form is set.
   */
  public byte[] getSubjectEncoded()
  {
    if (subjectEncoded != null)
      return subjectEncoded;
    if (subjectName != null) {
      subjectEncoded = new X500Principal(subjectName).getEncoded();
      return subjectEncoded;
    }

    return null;
  }

  public void setSubjectName(String subjectName) {
    this.subjectName = subjectName;
    // Dropping the old encoding makes getSubjectEncoded rebuild it from the new name.
    subjectEncoded = null;
    encodedCache = null;
  }

  public void setContent(byte[] content) {
    this.content = content;
    encodedCache = null;
  }

  /**
   * Same on-demand derivation as the subject pair, using issuerName.
   */
  public byte[] getIssuerEncoded() {
    if (issuerEncoded != null)
      return issuerEncoded;
    if (issuerName != null) {
      issuerEncoded = new X500Principal(issuerName).getEncoded();
      return issuerEncoded;
    }

    return null;
  }

  public String getAlias()
  {
    return alias;
  }

  public void setIssuerName(String issuerName) {
    this.issuerName = issuerName;
    issuerEncoded = null;
    encodedCache = null;
  }

  public void setSubjectKeyId(byte[] subjectKeyId) {
    this.subjectKeyId = subjectKeyId;
    encodedCache = null;
  }

  public byte[] getContent()
  {
    return content;
  }

  public Certificate[] getCertificates() {
    return certificates;
  }

  public String getDigestAlgorithm() {
    return digestAlgorithm;
  }

  /**
   * Falls back to decoding subjectEncoded into X500Principal's default string form and keeps that
   * result.
   */
  public String getSubjectName() {
    if (subjectName != null)
      return subjectName;
    if (subjectEncoded != null) {
      subjectName = new X500Principal(subjectEncoded).getName();
      return subjectName;
    }

    return null;
  }

  public String getIssuerName() {
    if (issuerName != null)
      return issuerName;
    if (issuerEncoded != null) {
      issuerName = new X500Principal(issuerEncoded).getName();
      return issuerName;
    }

    return null;
  }

  public BigInteger getSerialNumber()
  {
    return serialNumber;
  }

  public byte[] getSubjectKeyId()
  {
    return subjectKeyId;
  }

  /**
   * Returns the first certificate whose serial equals serialNumber and whose issuer DER equals
   * subjectEncoded, and caches it; no setter clears that cached value. With no match it returns
   * null and searches again on the next call. Entries that are not X509Certificate fail the cast
   * and are logged and skipped.
   */
  public X509Certificate getX509Certificate()
  {
    if (x509Certificate == null) {
      if ((certificates != null) && (certificates.length > 0))
      {
        int len = certificates.length;

        for (int i = 0; i < len; i++) {
          X509Certificate cert = null;
          try {
            cert = (X509Certificate)certificates[i];
          } catch (Exception e) {
            ExceptionLogger.log(e);
            continue;
          }

          // Fills subjectEncoded from subjectName before the byte comparison below.
          if (subjectEncoded == null) {
          	getSubjectEncoded();
          }
          if ((cert.getSerialNumber().equals(serialNumber)) && (Arrays.equals(cert.getIssuerX500Principal().getEncoded(), subjectEncoded)))
          {
            x509Certificate = cert;

            break;
          }
        }
      }
    }

    return x509Certificate;
  }
}
