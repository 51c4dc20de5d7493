package norbelio.misc;

import com.evnoria.EvnoriaException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reversible encryption of short strings such as stored passwords (AES with a key made from the
 * system property stringEncrypter.key; the result is Base64 text that fits a VARCHAR column).
 */
public class StringEncrypter {

	public static final String KEY_SETTING = "stringEncrypter.key";

	private SecretKeySpec key;

	public StringEncrypter() throws Exception {
		String keyText = System.getProperty(KEY_SETTING, "");
		if (keyText.isEmpty()) {
			throw new EvnoriaException("No key for encrypted passwords: set the system property " + KEY_SETTING);
		}
		byte[] digest = MessageDigest.getInstance("SHA-256").digest(keyText.getBytes(StandardCharsets.UTF_8));
		key = new SecretKeySpec(Arrays.copyOf(digest, 16), "AES");
	}

	public String encrypt(String plain) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] out = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
		return Base64.getEncoder().encodeToString(out);
	}

	public String decrypt(String encrypted) throws Exception {
		Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, key);
		byte[] out = cipher.doFinal(Base64.getDecoder().decode(encrypted));
		return new String(out, StandardCharsets.UTF_8);
	}
}
