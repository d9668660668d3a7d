/*
 * Stand-in for the PKCS#11 wrapper library's Token, handing on to the JDK's
 * sun.security.pkcs11.wrapper.PKCS11. The JDK wrapper has no C_CloseAllSessions: closeAllSessions
 * closes the sessions this Token opened, which also leaves the SunPKCS11 provider's sessions alone.
 */
package iaik.pkcs.pkcs11;

import java.util.ArrayList;
import java.util.List;

import iaik.pkcs.pkcs11.wrapper.PKCS11Exception;
import sun.security.pkcs11.wrapper.PKCS11Constants;

public class Token {
	private final Slot slot;
	private final List<Session> sessions = new ArrayList<Session>();

	Token(Slot slot) {
		this.slot = slot;
	}

	public Slot getSlot() {
		return slot;
	}

	public TokenInfo getTokenInfo() throws TokenException {
		try {
			return new TokenInfo(slot.getPkcs11().C_GetTokenInfo(slot.getSlotID()).label);
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	public synchronized void closeAllSessions() throws TokenException {
		List<Session> open = new ArrayList<Session>(sessions);
		sessions.clear();
		for (Session session : open) {
			session.closeSession();
		}
	}

	/**
	 * application and notify are ignored and no callback is ever registered, unlike the library,
	 * which passes them on to C_OpenSession.
	 */
	public synchronized Session openSession(boolean serialSession, boolean rwSession, Object application, Object notify)
			throws TokenException {
		long flags = (serialSession ? PKCS11Constants.CKF_SERIAL_SESSION : 0) | (rwSession ? PKCS11Constants.CKF_RW_SESSION : 0);
		try {
			Session session = new Session(this, slot.getPkcs11().C_OpenSession(slot.getSlotID(), flags, null, null));
			sessions.add(session);
			return session;
		} catch (sun.security.pkcs11.wrapper.PKCS11Exception e) {
			throw new PKCS11Exception(e);
		}
	}

	synchronized void forget(Session session) {
		sessions.remove(session);
	}
}
