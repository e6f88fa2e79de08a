/*
 * Provides lowercase hex MD5, NO_WRAP Base64 helpers and a decoder that combines them.
 * selfCryptDecode builds a 64-character key from MD5 hashes of the given key and of the input's
 * first four characters. It then Base64-decodes the rest of the input, XORs it with an RC4-style
 * keystream, and reads everything after a 26-byte header as UTF-8.
 */
package com.fensatec.libs;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class CryptTool {
	private static CryptTool instance = null;

	public CryptTool() {
	}

	/**
	 * Lazy and unsynchronized; the public constructor still allows other instances.
	 */
	public static CryptTool getInstance() {
		if (instance == null) {
			instance = new CryptTool();
		}
		return instance;
	}

	/**
	 * Always 32 lowercase hex characters: each byte is masked to 0..255 and zero-padded, so 0x0A
	 * becomes "0a". Returns null if MD5 or UTF-8 is unavailable.
	 */
	public String MD5(String val) {
		String ret = null;
		byte[] digest;
		try {
			digest = MessageDigest.getInstance("MD5")
					.digest(val.getBytes("UTF-8"));

			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				if ((b & 0xFF) < 0x10) {
					sb.append("0");
				}
				sb.append(Integer.toHexString(b & 0xFF));
			}
			ret = sb.toString();
		} catch (NoSuchAlgorithmException e1) {
			e1.printStackTrace();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return ret;
	}

	public String base64Encode(String str) {
		// Uses the platform default charset, as base64Decode does, not the UTF-8 that MD5 uses.
		String base64 = Base64.encodeToString(str.getBytes(), Base64.NO_WRAP);
		return base64;
	}
	public String base64Encode(byte[] str) {
		String base64 = Base64.encodeToString(str, Base64.NO_WRAP);
		return base64;
	}

	public String base64Decode(String str) {
		String ret = new String(Base64.decode(str, Base64.NO_WRAP));
		return ret;
	}

	/**
	 * cryptStr must hold a four-character salt followed by Base64 text; the same salt and key are
	 * needed to get the plain text back.
	 */
	public String selfCryptDecode(String cryptStr, String key) {
		int ckey_length = 4;
		String keyh = MD5(key);
		String keya = MD5(keyh.substring(0, 16));
		String keyb = MD5(keyh.substring(16, 32));
		String keyc = ckey_length > 0 ? cryptStr.substring(0, ckey_length)
				: "";
		// 32 hex characters of keya plus 32 of the salted hash give a 64-character key.
		String cryptkey = keya + MD5(keya + keyc);
		int key_length = cryptkey.length();
		byte[] decodedBytes = Base64.decode(cryptStr.substring(ckey_length), Base64.NO_WRAP);
		int string_length = decodedBytes.length;

		int[] box = new int[256];
		for (int i = 0; i < 256; i++) {
			box[i] = i;
		}
		int[] rndkey = new int[256];
		for (int i = 0; i < 256; i++) {
			// Repeats the key across 256 slots; slot 70 takes character 70 % 64 = 6.
			rndkey[i] = cryptkey.charAt(i % key_length);
		}

		byte[] r = new byte[string_length];

		int j = 0;
		int i;
		int a, t;
		int temp;

		// Key scheduling: each slot is swapped with a position driven by the key, giving a
		// key-dependent permutation of 0..255.
		for (i = 0; i < 256; i++) {
			j = (j + box[i] + rndkey[i]) % 256;
			temp = box[i];
			box[i] = box[j];
			box[j] = temp;
		}

		i = a = j = 0;
		// One keystream byte per input byte, and the state carries over, so bytes must be
		// processed in order; XOR makes this the inverse of the matching encoder.
		for (; i < string_length; i++) {
			a = (a + 1) % 256;
			j = (j + box[a]) % 256;

			temp = box[a];
			box[a] = box[j];
			box[j] = temp;

			t = (box[a] + box[j]) % 256;
			r[i] = (byte) (decodedBytes[i] ^ box[t]);
		}
		String ret = "";
		// The decoded data must hold at least 26 bytes.
		try {
			// 跳过前26字节的头部
			ret = new String(r, 26, r.length - 26, "utf-8");
		} catch (UnsupportedEncodingException e1) {
			e1.printStackTrace();
		}
		return ret;
	}

}
