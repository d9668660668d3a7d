/*
 * The PIN is fixed at construction and can only be read afterwards, never changed.
 */
package bo;

/**
 * A PIN cached for one certificate within one session.
 */
public class Pkcs11Secure {
    private final String keyPassword;

    public Pkcs11Secure(String keyPassword) {
        this.keyPassword = keyPassword;
    }

    public String getKeyPassword() {
        return keyPassword;
    }
}
