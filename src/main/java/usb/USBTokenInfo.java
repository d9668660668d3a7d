package usb;

import iaik.pkcs.pkcs11.Token;

/**
 * A token found by UsbToken.init: the driver it was reached through and its display name
 * ("<n> - <label>").
 */
public class USBTokenInfo {
	private final String libName;
	private final String libPath;
	private final Token token_;
	private final String tokenName;

	public USBTokenInfo(String libName, String libPath, Token token, String tokenName) {
		this.libName = libName;
		this.libPath = libPath;
		this.token_ = token;
		this.tokenName = tokenName;
	}

	public String getLibName() {
		return libName;
	}

	public String getLibPath() {
		return libPath;
	}

	public Token getToken_() {
		return token_;
	}

	public String getTokenName() {
		return tokenName;
	}
}
