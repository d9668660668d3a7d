/*
 * Word size as getSystemOSArch derives it from os.arch.
 */
package os;

public enum OperatingSystemArch {
    _32BIT, _64BIT
}
