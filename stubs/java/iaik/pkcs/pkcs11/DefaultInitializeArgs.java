/*
 * Stand-in for the PKCS#11 wrapper library's DefaultInitializeArgs: an empty marker, the JDK
 * wrapper (see Module) initialises the library with its own arguments.
 */
package iaik.pkcs.pkcs11;

public class DefaultInitializeArgs {
}
