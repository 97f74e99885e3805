/*
 * Static helpers: AES encryption and decryption of byte arrays with a key built from SECRET_KEY,
 * plus copy-based append and remove for String arrays. Both cipher methods return null on any
 * exception instead of throwing.
 */
package jp.ne.obbelor.googleplay_nizikano;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 基本的な処理を切り出したクラス
 */
public class Basic {
	private static final String SECRET_KEY = "0123456789012345"; 
	private static final String METHOD = "AES/ECB/PKCS5Padding";
	
	/**
	 * データを暗号化する.
	 * 
	 * @param val 暗号化対象データ
	 * @return 暗号化データ（失敗時はnull）
	 */
	public static byte[] Cipher_Encode(byte[] val)
	{
		byte[] output = null;
		// getBytes uses the platform default charset, and the resulting byte count sets the AES
		// key size, which must be 16, 24 or 32 bytes.
		byte[] keyBytes = SECRET_KEY.getBytes(); 
		SecretKeySpec sKey = new SecretKeySpec(keyBytes, "AES"); 
		
		try {
			Cipher cipher = Cipher.getInstance(METHOD); 
		    cipher.init(Cipher.ENCRYPT_MODE, sKey); 
		    // PKCS5 padding rounds the output up to whole 16-byte blocks, so 20 input bytes give
		    // 32, and 16 give 32.
		    output = cipher.doFinal(val);
		    
		} catch (Exception e) {
		}
		
		return output;
	}
	
	/**
	 * データを復号化する.
	 * 
	 * @param val 復号化対象データ
	 * @return 復号化データ（失敗時はnull）
	 */
	public static byte[] Cipher_Decode(byte[] val)
	{
		byte[] output = null;
		byte[] keyBytes = SECRET_KEY.getBytes(); 
		SecretKeySpec sKey = new SecretKeySpec(keyBytes, "AES"); 
		
		try {
			Cipher cipher = Cipher.getInstance(METHOD); 
		    cipher.init(Cipher.DECRYPT_MODE, sKey); 
		    // Input with a wrong length or bad padding makes doFinal throw, and the caller then
		    // receives null.
		    output = cipher.doFinal(val);
		    
		} catch (Exception e) {
		}
		
		return output;
	}
	
    public static String[] ArrayInsert(String[] original, String val){
        // The original array is left as is; for example, a length-3 array gives a new length-4
        // array with val at index 3.
        String[] copy = new String[original.length + 1];
        System.arraycopy(original, 0, copy, 0, original.length);
        copy[copy.length - 1] = val;

        return copy;
    }
	
    public static String[] ArrayDelete(String[] original, int location){
        // location must be between 0 and length-1; ["a","b","c"] with location 1 gives ["a","c"],
        // and an empty array throws NegativeArraySizeException.
        String[] copy = new String[original.length - 1];
        System.arraycopy(original, 0, copy, 0, location);
        System.arraycopy(original, location + 1, copy, location, original.length - (location + 1));
       
        return copy;
    }
}
