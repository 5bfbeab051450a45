/*
 * initialize must run before generateResponse, which computes the digest from the stored fields as
 * 32 lowercase hex digits. Called first, generateResponse fails with a NullPointerException on the
 * null method.
 */
package ipc.sdk.sip;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Answers a SIP digest challenge (RFC 2617, algorithm MD5, no qop):
 * response = MD5(MD5(user:realm:password):nonce:MD5(method:uri)). The client nonce is only
 * used with qop, which these challenges do not ask for.
 */
public class DigestClientAuthenticationMethod {
	private String realm;
	private String userName;
	private String uri;
	private String nonce;
	private String password;
	private String method;

	public void initialize(String realm, String userName, String uri, String nonce,
			String password, String method, String cnonce, String algorithm) throws NoSuchAlgorithmException {
		// cnonce is accepted but not stored, and a null algorithm counts as MD5.
		if (realm == null || userName == null || uri == null || nonce == null || password == null || method == null) {
			throw new IllegalArgumentException("digest: realm, user, uri, nonce, password and method are required");
		}
		if (algorithm != null && !algorithm.equalsIgnoreCase("MD5")) {
			throw new NoSuchAlgorithmException("digest algorithm " + algorithm);
		}
		this.realm = realm;
		this.userName = userName;
		this.uri = uri;
		this.nonce = nonce;
		this.password = password;
		this.method = method;
	}

	public String generateResponse() {
		String ha1 = md5(userName + ":" + realm + ":" + password);
		// The method is upper-cased, so "register" and "REGISTER" give the same ha2.
		String ha2 = md5(method.toUpperCase() + ":" + uri);
		return md5(ha1 + ":" + nonce + ":" + ha2);
	}

	private static String md5(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				// Masking gives 0 to 255, so each byte prints as exactly two hex digits, -1 as ff.
				hex.append(String.format("%02x", b & 0xFF));
			}
			return hex.toString();
		} catch (Exception e) {
			// Every Java platform must provide MD5 and UTF-8, so this should not be reached.
			throw new IllegalStateException(e);
		}
	}
}
