/*
 * Moves the GC password between the key file and Global: decrypting loads gc_key, gc_iv and
 * gc_password into Global, while encrypting writes only those three entries from a new Properties,
 * so any other entry in the file is lost. An empty password makes encrypting write nothing.
 */
package belbeNia;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.Properties;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

// Keeps the GC password in the key file (gc_key, gc_iv, gc_password), the password AES encrypted.
// mode is Cipher's: DECRYPT_MODE (2) reads Global.gc_password, ENCRYPT_MODE (1) writes it back encrypted.
public class Encryption {

	public static void main(int mode) throws Exception {
		Properties p = new Properties();

		if (mode == Cipher.DECRYPT_MODE) {
			try (FileInputStream in = new FileInputStream(Global.gc_key_file)) {
				p.load(in);
			}
			Global.gc_key = p.getProperty("gc_key", "");
			Global.gc_iv = p.getProperty("gc_iv", "");
			String sPassword = p.getProperty("gc_password", "");

			// An empty gc_key means the stored password is plain text, so it is used as is and no
			// cipher is built.
			if (Global.gc_key.isEmpty()) {
				Global.gc_password = sPassword;
			}
			else {
				Global.gc_password = new String(cipher(mode).doFinal(Base64.getDecoder().decode(sPassword)), "UTF-8");
			}
		}
		else if (mode == Cipher.ENCRYPT_MODE && !Global.gc_password.isEmpty()) {
			// A key loaded by an earlier decrypt call is reused; only without one are a new
			// 128-bit key and IV made.
			if (Global.gc_key.isEmpty()) {
				KeyGenerator kg = KeyGenerator.getInstance("AES");
				kg.init(128);
				byte[] iv = new byte[16];
				new SecureRandom().nextBytes(iv);
				Global.gc_key = Base64.getEncoder().encodeToString(kg.generateKey().getEncoded());
				Global.gc_iv = Base64.getEncoder().encodeToString(iv);
			}

			p.setProperty("gc_key", Global.gc_key);
			p.setProperty("gc_iv", Global.gc_iv);
			p.setProperty("gc_password", Base64.getEncoder().encodeToString(cipher(mode).doFinal(Global.gc_password.getBytes("UTF-8"))));

			try (FileOutputStream out = new FileOutputStream(Global.gc_key_file)) {
				p.store(out, "GC password key file");
			}
		}
	}

	/**
	 * Key and IV are decoded from Global on every call; init throws if the key is not 16, 24 or 32
	 * bytes or the IV is not 16.
	 */
	private static Cipher cipher(int mode) throws Exception {
		Cipher c = Cipher.getInstance("AES/CBC/PKCS5Padding");
		c.init(mode, new SecretKeySpec(Base64.getDecoder().decode(Global.gc_key), "AES"),
				new IvParameterSpec(Base64.getDecoder().decode(Global.gc_iv)));
		return c;
	}
}
