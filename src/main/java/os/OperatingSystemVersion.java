/*
 * The two Solaris variants getSystemOSVersionForSolaris tells apart by os.arch.
 */
package os;

public enum OperatingSystemVersion {
    SPARC, SPARCV9
}
