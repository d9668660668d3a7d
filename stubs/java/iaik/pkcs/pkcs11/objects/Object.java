/*
 * Stand-in for the PKCS#11 wrapper library's base class of token objects (package
 * iaik.pkcs.pkcs11.objects). Inside this package the simple name Object shadows java.lang.Object.
 */
package iaik.pkcs.pkcs11.objects;

/**
 * This class is empty, whereas the library's base class holds the object's attributes, its object
 * class among them.
 */
public class Object {
}
