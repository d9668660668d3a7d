/*
 * Stand-in for the outside PDF-signer library (its document kinds); written from the calls in
 * pdf/SignPdfFileAdvance.java, see README.
 */
package advance.signer;

public enum DocumentType {
    PDF
}
