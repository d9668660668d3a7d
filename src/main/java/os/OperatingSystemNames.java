/*
 * The four results of getSystemOS, which never returns anything else.
 */
package os;

public enum OperatingSystemNames {
    WINDOWS, LINUX, MACOS, SOLARIS
}
