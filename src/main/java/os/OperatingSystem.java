/*
 * Static helpers that sort the running JVM's os.name and os.arch properties into this package's
 * enums, reading the properties afresh on every call.
 */
package os;

public final class OperatingSystem {
    private OperatingSystem() {
    }

    /**
     * The running system from os.name; anything unrecognised counts as LINUX. Never null.
     */
    public static OperatingSystemNames getSystemOS() {
        String name = System.getProperty("os.name", "").toLowerCase();
        // This test must run before the win test, because darwin contains win and would otherwise
        // count as WINDOWS.
        if (name.contains("mac") || name.contains("darwin")) {
            return OperatingSystemNames.MACOS;
        }
        if (name.contains("win")) {
            return OperatingSystemNames.WINDOWS;
        }
        if (name.contains("sunos") || name.contains("solaris")) {
            return OperatingSystemNames.SOLARIS;
        }
        return OperatingSystemNames.LINUX;
    }

    public static OperatingSystemArch getSystemOSArch() {
        String arch = System.getProperty("os.arch", "");
        // Substring test: amd64 and aarch64 give _64BIT, while x86 or an empty value give _32BIT.
        return arch.contains("64") ? OperatingSystemArch._64BIT : OperatingSystemArch._32BIT;
    }

    public static OperatingSystemVersion getSystemOSVersionForSolaris() {
        // Exact match only: sparcv9 and an unset property both give SPARCV9.
        return "sparc".equals(System.getProperty("os.arch")) ? OperatingSystemVersion.SPARC : OperatingSystemVersion.SPARCV9;
    }
}
