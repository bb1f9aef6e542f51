package net.norvalix.bdtc.storage;

import android.content.Context;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import net.norvalix.bdtc.BDTC;

/**
 * Provides methods for opening cipher encrypted input and output streams
 */
public abstract class CipherStreams
{

	/**
	 * @param context context
	 * @param name file name in a private data-directory
	 */
	public static ObjectInputStream openEncryptedInput(
			final Context context, final String name)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		Cipher cipher = createCipher(Cipher.DECRYPT_MODE);
		return new ObjectInputStream(new CipherInputStream(context.openFileInput(name), cipher));
	}

	/**
	 * A fresh cipher is built on every call, and the key is derived again each time from
	 * BDTC.deviceKey.
	 */
	private static Cipher createCipher(final int mode)
		throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
	{

		// The key is a digest of the device key alone, so encryption and decryption derive the same
		// key from the same device key. The key length is 128 bits, meaning 16 key bytes.
		byte[] raw = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(BDTC.deviceKey), 16);

		SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
		// The plain "AES" transformation uses the provider's default mode and padding, so both
		// directions must use this same string to read back what was written.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(mode, skeySpec);
		return cipher;
	}

	/**
	 * @param context context
	 * @param name file name in a private data-directory
	 */
	public static ObjectOutputStream openEncryptedOutput(
			final Context context, final String name)
		throws IOException, InvalidKeyException, NoSuchAlgorithmException, NoSuchPaddingException
	{
		// Encrypted output only becomes complete when the stream is closed, because the cipher's
		// final block is flushed at that point.
		Cipher cipher = createCipher(Cipher.ENCRYPT_MODE);
		return new ObjectOutputStream(new CipherOutputStream(context.openFileOutput(name,
				Context.MODE_PRIVATE), cipher));
	}

}
