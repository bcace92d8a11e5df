package cn.m15.isms.util;

import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密工具
 */
public final class CryptUtils {

    private static String LOG_TAG = "Crypt";

    /**
     * 使用指定的密钥加密信息
     */
    public static String encrypt(String seed, String cleartext) throws Exception {
        if (cleartext == null) {
            return null;
        } else {
            byte[] rawKey = generateKey(seed.getBytes());
            byte[] result = cleartext.getBytes();

            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.ENCRYPT_MODE, skeySpec);

            byte[] encrypted = cipher.doFinal(result);

            return toHex(encrypted);
        }
    }

    /**
     * Decrypts a message with a given key
     *
     * @param seed
     *            the key used to decrypt the message
     * @param encrypted
     *            string containing encrypted data
     * @return the decrypted data as a string
     * @throws Exception
     */
    public static String decrypt(String seed, String encrypted) throws Exception {
        if (encrypted == null) {
            return null;
        } else {
            byte[] rawKey = generateKey(seed.getBytes());

            byte[] enc = new byte[encrypted.length() / 2];

            for (int i = 0; i < enc.length; i++) {
                String part = encrypted.substring(i * 2, i * 2 + 2);
                enc[i] = Integer.valueOf(part, 16).byteValue();
            }

            SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");
            Cipher cipher = Cipher.getInstance("AES");
            cipher.init(Cipher.DECRYPT_MODE, skeySpec);

            byte[] result = cipher.doFinal(enc);

            return new String(result);
        }
    }

    /**
     * Generates a key from the given seed
     * (the first 128 bits of its SHA-256 digest, so the same seed always gives the same key)
     *
     * @param seed
     *            seed to derive the key from
     * @return the encoded bytes of the generated key
     * @throws Exception
     */
    private static byte[] generateKey(byte[] seed) throws Exception {
        return Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(seed), 16);
    }

    /**
     * Transforms a byte array into a string of hex values in ASCII format
     *
     * @param buf
     *            array to transform
     * @return a string containing the hex values
     */
    private static String toHex(byte[] buf) {
        if (buf == null) {
            return "";
        } else {
            String result = "";
            try {
                StringBuffer result2 = new StringBuffer(2 * buf.length);
                for (int i = 0; i < buf.length; i++) {
                    byte high = (byte) ((buf[i] >> 4) & 0xf);
                    byte low = (byte) (buf[i] & 0xf);
                    result2.append("0123456789ABCDEF".charAt(high));
                    result2.append("0123456789ABCDEF".charAt(low));
                }
                return result2.toString();
            } catch (Exception e) {
                return result;
            }
        }
    }
}
