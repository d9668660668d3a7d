/*
 * Stand-in for the outside PDF-signer library (its hash algorithm choice); written from the calls in
 * pdf/SignPdfFileAdvance.java, see README.
 */
package advance.common;

/** Digest used for the document and the signed attributes; the name is iText's and the JCA's prefix. */
public enum HashAlgorithm {
    SHA1, SHA256, SHA384, SHA512;

    /** JCA signature name for an RSA key, e.g. "SHA256withRSA". */
    public String signatureName() {
        return name() + "withRSA";
    }
}
