package com.selrolix;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Random;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

final class TokenEncryptor {

	private Cipher cipher;
	private SecretKey key;
	private IvParameterSpec iv;

	TokenEncryptor(String token) {
		if (token.length() == 64) {
			try {
				byte[] siv = SelrolixSdk.hexToBytes(token.substring(0, 32));
				byte[] sek = SelrolixSdk.hexToBytes(token.substring(32, 64));
				iv = new IvParameterSpec(siv);
				key = new SecretKeySpec(sek, "AES");
				cipher = Cipher.getInstance("AES/CBC/NoPadding");
				cipher.init(Cipher.ENCRYPT_MODE, key, iv);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static byte[] randomBytes(int count) {
		byte[] bytes = new byte[12];
		Random rnd = new SecureRandom();
		for (int x = 0; x < 12; x++) {
			bytes[x] = (byte) rnd.nextInt();
		}
		return bytes;
	}

	final String encrypt(String token) {
		try {
			byte[] bytes = randomBytes(12); // 12 bytes
			// 256 bit hash
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			md.update(token.getBytes());
			byte[] thash = md.digest();
			long timeMillis = System.currentTimeMillis();
			// 64 bit timestamp
			ByteBuffer buffer = ByteBuffer.allocate(Long.BYTES);
			buffer.putLong(timeMillis);
			byte[] timeBytes = buffer.array();
			byte[] remaining = randomBytes(12); // 12 bytes
			byte[] message = new byte[64];
			System.arraycopy(bytes, 0, message, 0, 12);
			System.arraycopy(thash, 0, message, 12, 32);
			System.arraycopy(timeBytes, 0, message, 44, 8);
			System.arraycopy(remaining, 0, message, 52, 12);
			// Cifriamo il messaggio
			byte[] cipherText = cipher.doFinal(message);
			return SelrolixSdk.toHexString(cipherText);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
