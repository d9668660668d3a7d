/*
 * Stand-in for the PKCS#11 wrapper library's Slot: a slot id of a JDK sun.security.pkcs11.wrapper.PKCS11.
 */
package iaik.pkcs.pkcs11;

import sun.security.pkcs11.wrapper.PKCS11;

public class Slot {
	private final PKCS11 pkcs11;
	private final long slotID;

	Slot(PKCS11 pkcs11, long slotID) {
		this.pkcs11 = pkcs11;
		this.slotID = slotID;
	}

	public long getSlotID() {
		return slotID;
	}

	/**
	 * This always gives a new Token, even with no token in the slot, where the library's Slot
	 * gives null.
	 */
	public Token getToken() {
		return new Token(this);
	}

	PKCS11 getPkcs11() {
		return pkcs11;
	}
}
