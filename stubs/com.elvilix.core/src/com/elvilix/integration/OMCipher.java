// Stand-in for the maker's com.elvilix.integration.OMCipher: reversible string encryption
// (AES-GCM with key material built into the stand-in, Base64 text). It does not interoperate with
// the maker's own cipher.
package com.elvilix.integration;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OMCipher {

	private static final String KEY_PHRASE = "com.elvilix.integration.OMCipher stand-in";
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";
	private static final int IV_LENGTH = 12;
	private static final int TAG_BITS = 128;

	private byte[] key;

	public OMCipher() {
		try {
			key = Arrays.copyOf( MessageDigest.getInstance( "SHA-256" ).digest( KEY_PHRASE.getBytes( StandardCharsets.UTF_8 ) ), 16 );
		} catch( GeneralSecurityException e ) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * Base64 of a random IV followed by the encrypted UTF-8 text.
	 */
	public String encryptString( String plain ) {
		try {
			byte[] iv = new byte[ IV_LENGTH ];
			new SecureRandom().nextBytes( iv );
			Cipher cipher = Cipher.getInstance( TRANSFORMATION );
			cipher.init( Cipher.ENCRYPT_MODE, new SecretKeySpec( key, "AES" ), new GCMParameterSpec( TAG_BITS, iv ) );
			byte[] encrypted = cipher.doFinal( plain.getBytes( StandardCharsets.UTF_8 ) );
			byte[] out = Arrays.copyOf( iv, IV_LENGTH + encrypted.length );
			System.arraycopy( encrypted, 0, out, IV_LENGTH, encrypted.length );
			return Base64.getEncoder().encodeToString( out );
		} catch( GeneralSecurityException e ) {
			throw new IllegalStateException( e );
		}
	}

	/**
	 * The plain text, or null when enc was not made by encryptString (or the cipher is destroyed).
	 */
	public String decryptString( String enc ) {
		try {
			byte[] in = Base64.getDecoder().decode( enc );
			Cipher cipher = Cipher.getInstance( TRANSFORMATION );
			cipher.init( Cipher.DECRYPT_MODE, new SecretKeySpec( key, "AES" ), new GCMParameterSpec( TAG_BITS, in, 0, IV_LENGTH ) );
			return new String( cipher.doFinal( in, IV_LENGTH, in.length - IV_LENGTH ), StandardCharsets.UTF_8 );
		} catch( GeneralSecurityException | RuntimeException e ) {
			return null;
		}
	}

	/**
	 * Wipes the key material.
	 */
	public void destroy() {
		Arrays.fill( key, ( byte )0 );
		key = null;
	}
}
