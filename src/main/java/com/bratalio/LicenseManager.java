/*
 * Keeps activation state as a DebugLog key store and a Credentials object, both opened with a
 * fingerprint hashed from settings. The constructor loads existing state from the settings
 * directory and deletes that directory if loading fails. activate builds fresh state there, and
 * validateLicense runs the same steps against a throwaway temp file. deactivate deletes the
 * directory and clears both fields. Signing and encryption use keyStore and license directly, so
 * they need a successful load or activate first.
 */
package com.bratalio;

import com.Credentials;
import com.DebugLog;
import com.SecureChannel;
import com.belriza.FileDigest;
import com.belriza.LogWrapper;

import java.io.File;
import java.util.UUID;

public class LicenseManager {

	private SettingsSource settings;
	/**
	 * Together with license, this stays null until a load or activate succeeds, and deactivate
	 * resets it to null.
	 */
	private DebugLog keyStore;
	private Credentials license;
	private static LogWrapper log;

	private static final int[] MASK = { 8, 15, 44, 7, 78, 45, 94 };

	private static final String decoded[];

	static {
		String[] strings = new String[ 22 ];
		int index = decodeChunks( "", 41, 103, strings, 0 );
		decodeChunks( "", 46, 91, strings, index );
		decoded = strings;
		log = new LogWrapper( LicenseManager.class.getName() );
	}

	// Decodes a blob of length-prefixed chunks into out starting at index; returns the next free index.
	private static int decodeChunks( String blob, int chunkLength, int key, String[] out, int index ) {
		int pos = -1;
		while ( true ) {
			pos++;
			char[] chars = blob.substring( pos, pos + chunkLength ).toCharArray();
			for ( int i = 0; i < chars.length; i++ ) {
				chars[ i ] = (char) (chars[ i ] ^ (key ^ MASK[ i % 7 ]));
			}
			out[ index++ ] = new String( chars ).intern();
			pos += chunkLength;
			if ( pos >= blob.length() ) {
				return index;
			}
			chunkLength = blob.charAt( pos );
		}
	}

	public LicenseManager( SettingsSource s ) {

		settings = s;

		File appdir = settings.a();

		// A missing directory leaves keyStore and license null, so isActivated reports false
		// without logging an error.
		if ( appdir.exists() == false ) {
			return;
		}

		if ( appdir.canRead() == false ) {
			log.error3( decoded[ 18 ] );
			return;
		}

		if ( appdir.canWrite() == false ) {
			log.error3( decoded[ 15 ] );
			return;
		}

		try {
			String fp = getMachineFingerprint();
			keyStore = DebugLog.b( fp, appdir.getAbsolutePath() );

			if ( keyStore == null ) {
				throw new Exception( decoded[ 16 ] );
			}

			license = keyStore.e().d( settings.c() );

			log.debug( decoded[ 10 ] + ((license != null) ? license.a() : decoded[ 3 ]) );

			log.debug( decoded[ 19 ] + getExpiry() );
		}
		catch ( Exception ex ) {
			log.error3( decoded[ 13 ] + ex.getMessage() );

			// Any load failure removes the directory so that a later activate starts from nothing;
			// only a failed removal escapes the constructor, as a RuntimeException.
			if ( appdir.delete() == false ) {
				log.warn( decoded[ 5 ] );
				throw new RuntimeException( decoded[ 14 ] + appdir.getAbsolutePath() );
			}
		}
	}

	/**
	 * Returns true only when every check passes, in this order: the settings value is present, the
	 * key store is built, the static DebugLog check holds, a credential is loaded, and its g()
	 * result is non-null.
	 */
	public boolean isActivated() {
		if ( settings.c() == null ) {
			return false;
		}

		if ( keyStore == null ) {
			return false;
		}

		if ( DebugLog.a() == false ) {
			return false;
		}

		if ( license == null ) {
			return false;
		}

		if ( license.g() == null ) {
			return false;
		}

		return true;
	}

	public String getExpiry() {
		if ( (license == null) ||
			(license.a() == null) ) {
			return decoded[ 17 ];
		}

		// Reached only with a loaded license; it re-reads credentials by the license's own a()
		// value and returns their f() result as a decimal string.
		Credentials c = keyStore.e().d( license.a() );
		return Long.toString( c.f() );
	}

	public void activate() throws Exception {

		log.info( decoded[ 6 ] );

		File appdir = settings.a();

		try {
			String fp = getMachineFingerprint();
			keyStore = DebugLog.b( fp, appdir.getAbsolutePath() );
			keyStore.e().a( appdir.getAbsolutePath(), getMachineFingerprint() );
			license = keyStore.b( settings.c() );

			if ( license == null ) {
				throw new Exception( decoded[ 11 ] );
			}
			log.debug( decoded[ 2 ] +
				((license != null) ? license.a() : decoded[ 17 ]) );
		}
		catch ( Exception ex ) { throw ex; }
	}

	public void validateLicense() throws Exception {

		log.info( decoded[ 20 ] );

		// The trial runs against a fresh temp file, which finally deletes whatever the outcome.
		File f = File.createTempFile( UUID.randomUUID().toString(), null );
		try {
			DebugLog ks = DebugLog.b( getMachineFingerprint(),
				f.getAbsolutePath() );
			ks.e().a( f.getAbsolutePath(),
				getMachineFingerprint() );

			Credentials c = ks.b( settings.c() );

			if ( c == null ) {
				throw new Exception( decoded[ 9 ] );
			}

			log.debug( decoded[ 7 ] +
				((c != null) ? c.a() : decoded[ 17 ]) );
		}
		catch ( Exception ex ) { throw ex; }
		finally {
			f.delete();
			// Only when a license was loaded before, the key store and license are rebuilt from
			// the app directory, so the held fields refer to that store again.
			if ( license != null ) {
				File appdir = settings.a();
				keyStore = DebugLog.b( getMachineFingerprint(), appdir.getAbsolutePath() );
				license = keyStore.e().d( settings.c() );
			}
		}
	}

	public void deactivate() throws Exception {
		File appdir = settings.a();
		try {
			if ( (appdir.exists() == true) &&
				(appdir.delete() == false) ) {
				log.error3( decoded[ 8 ] + appdir.getAbsolutePath() );
			}
		}
		catch ( Exception ex ) { throw ex; }

		this.keyStore = null;
		this.license = null;
	}

	public String generateSignature( String msg ) throws Exception {

		try {
			// Needs a loaded license; a trimmed message shorter than license.d() is rejected
			// before the key store is used.
			if ( msg.trim().length() < license.d() ) {
				throw new Exception( decoded[ 1 ] );
			}
		}
		catch ( Exception ex ) { throw ex; }
		String retVal = keyStore.a( license, msg );
		keyStore.g();
		return retVal;
	}

	public String encrypt( String msg ) throws Exception {
		try {
			// An unready manager returns decoded[12] with a warning instead of throwing.
			if ( (keyStore == null) ||
				(license == null) ) {
				log.warn( decoded[ 0 ] );
				return decoded[ 12 ];
			}
		}
		catch ( Exception ex ) { throw ex; }

		try {
			log.debug( decoded[ 4 ] );
			return SecureChannel.sendEncrypted( msg.toCharArray(),
				keyStore.e(), license );
		}
		catch ( Exception ex ) { throw ex; }
	}

	public int getMinLength() {
		return license.e();
	}

	public int getMaxLength() {
		return license.d();
	}

	public boolean isEnabled() {
		return settings.d();
	}

	private String getMachineFingerprint() {
		// getBytes uses the platform default charset, so the fingerprint stays the same only while
		// that encoding is unchanged.
		return FileDigest.toHex( FileDigest.digest( settings.b().getBytes(),
			decoded[ 21 ] ) );
	}

}
