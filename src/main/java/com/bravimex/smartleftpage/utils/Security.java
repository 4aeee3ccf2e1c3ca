/*
 * Static helpers for SHA-1 and MD5 hashing, Base64, and DES and AES string encryption. Most
 * methods catch their exceptions and return null when they fail. For AES, the text is padded with
 * spaces to a multiple of 16 UTF-8 bytes, encrypted with one shared CBC cipher that has no
 * padding, and returned as lowercase hex. decryptAES reverses these steps and trims the spaces.
 * The singleton holds no fields of its own; the only shared state is the static cipher, which is
 * set up again on every AES call.
 */
package com.bravimex.smartleftpage.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;

import com.telmera.utils.LogUtil;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Security {
	 public static String TAG = "Security";
	 /**
	  * Created on the first AES call and then reused. getCipherAES initializes it again with the
	  * key, mode and IV on each call.
	  */
	 private static  Cipher mCipherAES  = null;
 
	 private static String ASCII = "ASCII";
	 private static String UTF8 = "UTF-8";
	 
	 private static Security mInstance = null;
	 
	 public static Security getInstance(){
		 if(mInstance == null){
			 mInstance = new Security();
		 }
		 return mInstance;
	 }

	 private Security(){
		 
	 }
	
	 /**
	  * Hashes only the first signing certificate with SHA and Base64-encodes the result with flags
	  * 0, which adds line breaks. It returns null if no signatures are found or any step throws.
	  */
	 public static String getKeystoreHash(Context context) {
		 String hashkey = null;
		 try {
			 PackageInfo info = context.getPackageManager().getPackageInfo(context.getApplicationInfo().packageName,
					 PackageManager.GET_SIGNATURES);
			 for (Signature signature : info.signatures) {
				 MessageDigest md = MessageDigest.getInstance("SHA");
				 md.update(signature.toByteArray());
				 hashkey = new String(Base64.encode(md.digest(), 0));
				 break;
			 }
		 } catch (PackageManager.NameNotFoundException e) {
			 LogUtil.e("Name Not Found", e.toString());
		 } catch (NoSuchAlgorithmException e) {
			 LogUtil.e("No Such Algorithm", e.toString());
		 } catch (Exception e) {
			 LogUtil.e("Exception", e.toString());
		 }

		 return hashkey;
	 }

	public static String digestSHA1(String str) {
		return digestSHA1(str, false);
	}

	/**
	 * The Base64 branch hashes ASCII bytes, while the hex branch uses the platform default
	 * charset, so non-ASCII input can hash differently in the two branches. Hex output is
	 * left-padded to 40 characters.
	 */
	public static String digestSHA1(String str, boolean useBase64) {
		String hashStr = null;

		try {
			if (useBase64) {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(str.getBytes(ASCII));
				byte[] hashedByte = md.digest();
				hashStr = Base64.encodeToString(hashedByte, 0);
			} else {
				MessageDigest md = MessageDigest.getInstance("SHA1");
				md.update(str.getBytes());
				hashStr = digestToString(md.digest(), 40);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return hashStr;
	}
	
	/**
	 * Only NoSuchAlgorithmException is caught here, so a null str throws out of this method
	 * instead of returning null.
	 */
	public static  String digestMD5(String str) {
        String digest = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(str.getBytes());

            byte[] digestStr = md.digest();

            digest = digestToString(digestStr, 32);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        return digest;  
    }
	
	/**
	 * A null str throws inside the try, so the result is null.
	 */
	public static String encodeBase64(String str) {
        String digest = null;
        try {
        	byte []b = Base64.encode(str.getBytes(UTF8), Base64.DEFAULT);
            digest = new String(b, UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;  
    }
	
	public static String decodeBase64(String str) {
        String digest = null;
        try {
        	byte []b = Base64.decode(str.getBytes(UTF8), Base64.DEFAULT);
            digest = new String(b, UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return digest;  
    }

	/**
	 * BigInteger prints no leading zeros, so zeros are added in front up to length. Example: a
	 * 20-byte digest whose first byte is 0x0a prints 39 characters and is padded to 40. A length
	 * of 0 or less turns off the padding.
	 */
	private static String digestToString(byte[] src, int length) {
        if (src != null) {
            String str = new BigInteger(1, src).toString(16);
            if (0 < length) {
                while (str.length() < length) {
                    str = "0" + str;
                }
            }
            return str;
        }
        return null;
    }
	 
	public static String encryptDES(String key, String plainText) {
        String str = null;
        try {
            // DESKeySpec uses the first 8 bytes of the key and throws if there are fewer, which
            // makes the method return null.
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes(UTF8));
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

            byte []plaintext = plainText.getBytes(UTF8);
            // "DES" alone leaves the mode and padding to the provider's defaults, so decryptDES
            // must run with the same defaults.
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, secretKey);
            str = Base64.encodeToString(cipher.doFinal(plaintext), 0);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }

    public static String decryptDES(String key, String encryptedText) {
        String str = null;
        try {
            DESKeySpec desKeySpec = new DESKeySpec(key.getBytes(UTF8));
            SecretKey secretKey = SecretKeyFactory.getInstance("DES").generateSecret(desKeySpec);

            // The input is Base64 text, as encryptDES produces.
            byte[] ciphertext = Base64.decode(encryptedText, 0);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, secretKey);
            str = new String(cipher.doFinal(ciphertext), UTF8);
        } catch (Exception e) {
            e.printStackTrace();
        }

        return str;
    }
    
    //AES 
    public static String encryptAES(String key, String value, String iv) {
		// Example: "hello" is 5 bytes, gets 11 spaces to reach 16, and encrypts to 16 bytes, which
		// is 32 hex characters.
		String result = null;
		try {
			result = bytesToHex(getCipherAES(key, Cipher.ENCRYPT_MODE, iv).doFinal(padString(value).getBytes(UTF8)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	public static String decryptAES(String key, String value, String iv) {
		String result = null;
		try {
			byte[] raw = getCipherAES(key, Cipher.DECRYPT_MODE, iv).doFinal(hexToBytes(value));
			// trim removes the added spaces, but it also removes any spaces the original text had
			// at its start or end.
			result = (new String(raw, UTF8)).trim();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return result;
	}

	/**
	 * The key's UTF-8 bytes must be 16, 24 or 32 long, and the IV must be 16 bytes. If init
	 * throws, the exception is only printed and the cipher is returned anyway.
	 */
	private static Cipher getCipherAES(String key, int mode, String iv) {
		try {
			if (mCipherAES == null){
				mCipherAES = Cipher.getInstance("AES/CBC/NoPadding");
			}
			SecretKeySpec keySpec = getSecretKeySpecAES(key);
			IvParameterSpec ivSpec = getIvParameterSpecAES(iv);	
			mCipherAES.init(mode, keySpec, ivSpec);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return mCipherAES;
	}

	private static IvParameterSpec getIvParameterSpecAES(String iv) {
		IvParameterSpec ivParameterSpec = null;
		try {
			ivParameterSpec = new IvParameterSpec(iv.getBytes(UTF8));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ivParameterSpec;
	}

	private static SecretKeySpec getSecretKeySpecAES(String key) {
		SecretKeySpec secretKeySpec = null;
		try {
			byte[] raw = key.getBytes(UTF8);
			secretKeySpec = new SecretKeySpec(raw, "AES");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return secretKeySpec;
	}

	/**
	 * Each byte becomes two lowercase hex digits; values under 16 get a leading zero. Example:
	 * 0x0F gives "0f" and -1 gives "ff".
	 */
	public static String bytesToHex(byte[] data) {
        if (data == null){
        	return null;
        }
		int len = data.length;
        String str = "";
        for (int i = 0; i < len; i++) {
            if ((data[i] & 0xFF) < 16) {
                str = str + "0" + java.lang.Integer.toHexString(data[i] & 0xFF);
            }else{
                str = str + java.lang.Integer.toHexString(data[i] & 0xFF);
            }
        }
        return str;
    }

    /**
     * Reads the text two characters at a time and ignores a final odd character. Only lowercase
     * digits are found; any other character gives -1, which the 0x0f mask turns into 15.
     */
    private static byte[] hexToBytes(String str) {
        byte[] bytes = new byte[str.length() / 2];
        String hexString = "0123456789abcdef";
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) (((hexString.indexOf(str.charAt(2 * i)) & 0x0f) << 4) + 
            		(hexString.indexOf(str.charAt(2 * i + 1)) & 0x0f));  
        }
        return bytes;
    }

	/**
	 * Adds spaces, one byte each, until the UTF-8 length is a multiple of 16. Example: 20 bytes
	 * leave 4, so 12 spaces are added to reach 32. A length that is already a multiple of 16 gets
	 * 16 more.
	 */
	private static String padString(String source) {
		char paddingChar = ' ';
		int size = 16;
		int x = source.getBytes(java.nio.charset.Charset.forName(UTF8)).length % size;
		int padLength = size - x;

		for (int i = 0; i < padLength; i++) {
			source += paddingChar;
		}
		return source;
	}

	/**
	 * Returns a random UUID as 36 characters: hex digits and hyphens.
	 */
	public static String randomUUID() {
		String uuid = UUID.randomUUID().toString();
		return uuid;
	}
}
