/*
 * Encrypts and decrypts strings with AES in CBC mode without cipher padding, using the password's
 * bytes as both the key and the IV, and Base64 text for the ciphertext. encrypt fills the
 * plaintext with zeros up to a whole number of blocks, and decrypt removes that fill with trim(),
 * so both sides must use the same password.
 */
package com.zalmevik.property.utils;

import android.util.Base64;
import android.util.Log;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES加密解密工具类
 *
 */
public class AESUtil {


    /**
     * 加密方法
     *
     * @param content  待加密的明文
     * @param password 密钥，同时用作IV
     * @return Base64编码的密文，出错时返回null
     */
    public static String encrypt(String content, String password) {

        String result = null;
        try {
            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            int blockSize = cipher.getBlockSize();

            byte[] dataBytes = content.getBytes();
            int plaintextLength = dataBytes.length;
            // NoPadding模式下手动补零到块大小的整数倍
            if ((plaintextLength % blockSize) != 0) {
                // AES blocks are 16 bytes, so a 20-byte input has remainder 4 and gets 12 bytes
                // added, making 32; a 16-byte input stays at 16.
                plaintextLength += (blockSize - (plaintextLength %
                        blockSize));
            }

            byte[] plaintext = new byte[plaintextLength];
            System.arraycopy(dataBytes, 0, plaintext, 0, dataBytes.length);


            // password.getBytes() must be 16 bytes here, because the same array is the IV and CBC
            // needs a 16-byte IV; any other length makes init throw, and then null is returned.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"), new IvParameterSpec(password.getBytes()));

            // 加密操作,返回加密后的字节数组，然后需要编码。主要编解码方式有Base64, HEX, UUE, 7bit等等。此处看服务器需要什么编码方式
            result = Base64.encodeToString(cipher.doFinal(plaintext), Base64.DEFAULT);

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * 解密方法
     *
     * @param base64Content Base64编码的密文
     * @param password      密钥，同时用作IV
     * @return 解密后的明文，出错时返回原字符串
     */
    public static String decrypt(String base64Content, String password) {
        try {
            byte[] bs64Bytes = Base64.decode(base64Content, Base64.DEFAULT);

            Cipher cipher = Cipher.getInstance("AES/CBC/NoPadding");

            //AES解密部分和加密部分的模式要一一对应！！！！！！！！！
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(password.getBytes(), "AES"), new IvParameterSpec(password.getBytes()));

            byte[] decryptedData = cipher.doFinal(bs64Bytes);

            // trim() drops the zero fill, and it also drops any leading or trailing whitespace the
            // original text had.
            return new String(decryptedData).trim();

        } catch (Exception e) {
            Log.e("AES解密异常", "加密字符串" + base64Content, e);
        }
        // On any exception the input comes back unchanged, not null.
        return base64Content;
    }
}
