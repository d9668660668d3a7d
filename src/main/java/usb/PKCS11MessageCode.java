package usb;

/**
 * Result of TokenManager.login. The codes and what each one means are listed in TokenManager.
 */
public class PKCS11MessageCode {
	private final int resultCode;

	public PKCS11MessageCode(int resultCode) {
		this.resultCode = resultCode;
	}

	public int getResultCode() {
		return resultCode;
	}
}
