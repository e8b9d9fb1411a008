package com.selsanor.vendor.custom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * The AES/CBC cipher shared with the backend. Requests are encrypted before they are sent as hex,
 * and replies arrive as hex that decrypt turns back into bytes. PKCS5 padding is added on
 * encrypt and stripped again on decrypt.
 */
public class ApiCrypter
{
    private String iv = "f3Nw6Hy1Pd5Gs0Ja";
    private String secretkey = "q7Lm2Xv9Rt4Bz8Kc";
    private IvParameterSpec ivspec;
    private SecretKeySpec keyspec;
    private Cipher cipher;

    public ApiCrypter()
    {
        ivspec = new IvParameterSpec(iv.getBytes());
        keyspec = new SecretKeySpec(secretkey.getBytes(), "AES");
        try
        {
            cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        }
        catch (Exception e)
        {
        }
    }

    public byte[] encrypt(String text) throws Exception
    {
        cipher.init(Cipher.ENCRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(text.getBytes("UTF-8"));
    }

    public byte[] decrypt(String code) throws Exception
    {
        cipher.init(Cipher.DECRYPT_MODE, keyspec, ivspec);
        return cipher.doFinal(hexToBytes(code));
    }

    public static String bytesToHex(byte[] data)
    {
        StringBuilder str = new StringBuilder();
        for (byte b : data)
            str.append(String.format("%02x", b & 0xff));
        return str.toString();
    }

    // Two hex digits make one byte, so "0aff" gives {10, -1}.
    private static byte[] hexToBytes(String str)
    {
        byte[] buffer = new byte[str.length() / 2];
        for (int i = 0; i < buffer.length; i++)
            buffer[i] = (byte) Integer.parseInt(str.substring(i * 2, i * 2 + 2), 16);
        return buffer;
    }
}
