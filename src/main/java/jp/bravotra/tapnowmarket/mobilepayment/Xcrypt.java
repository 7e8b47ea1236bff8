/*
 * Encrypts and decrypts text with RSA PKCS#1 v1.5 using Base64 X.509 public keys, splitting long
 * text into pieces that each fit in one RSA block. encrypt cuts the plaintext by key size,
 * encrypts each piece, Base64-encodes it, joins the pieces with "&" and URL-encodes the whole.
 * decrypt reverses this: URL-decode, split on "&", decrypt each piece and concatenate. Failures
 * inside the methods that catch them are printed and reported as "", or as -1 or false by the key
 * checks, rather than thrown.
 */
package jp.bravotra.tapnowmarket.mobilepayment;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class Xcrypt {
    private final static String KEY_ALGORITHM = "RSA";
    /**
     * PKCS1Padding takes 11 bytes of each block, which is why stringSegment subtracts 11.
     */
    private static final String CIPHER_ALGORITHM = "RSA/None/PKCS1Padding";
    private static final String DEFAULT_ENCODING = "UTF-8";
    /**
     * "&" never appears in Base64 output, so splitting on it recovers the chunks exactly.
     */
    private static final String SPERATOR = "&";

    /**
     * Key used by the one-argument encrypt.
     */
    private static final String PAYSERVER_PUBLICKEY = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQDXlfNwrkgBJrDXt2rQksDVBpmCweZRS5bDPiq3ToJMC/1R49oY2a97e1IBV5jGJN5eWmwqEchP4Wgc/Wv0D4ixr15bDg0DG/C/uB8NmZhCa5KfzE5wlIWz+w+2BlMnHeTmUjdSM7gwawV6bvYFc/S9NMRgbRzM+ZYIr5bedJf9XwIDAQAB";

    /**
     * Returns "" when URL-decoding or an unexpected exception fails. A chunk that fails inside
     * decryptChunk adds "" and the loop keeps going.
     */
    public static String decrypt(String crypted, String key){
        String result = "";
        try {
            // URLエンコードされた暗号文をURLデコードしてからチャンクに分割する
            String data = URLDecoder.decode(crypted, DEFAULT_ENCODING);
            String[] datas = data.split(SPERATOR);
            String decoded = "";
            for( int i=0; i < datas.length; i++ ){
                String crypted_tmp = datas[i];
                String decoded_tmp = decryptChunk( crypted_tmp, key );
                decoded += decoded_tmp;
            }
            return decoded;
        } catch (java.io.UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }
    /**
     * Parses the key on every call and runs the cipher in decrypt mode with a public key, which
     * recovers a block made with the matching private key. The bytes are read as UTF-8, and any
     * listed failure gives "".
     */
    private static String decryptChunk(String crypted, String key){
        String result = "";
        try {
            byte[] data = Base64.decode(crypted);
            byte[] decodedKey = Base64.decode(key);

            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodedKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey pk = keyFactory.generatePublic(x509KeySpec);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, pk);

            result = new String(cipher.doFinal(data), DEFAULT_ENCODING);
        }catch(Base64DecoderException e){
            e.printStackTrace();
        } catch (InvalidKeyException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        } catch (IllegalBlockSizeException e) {
            e.printStackTrace();
        } catch (BadPaddingException e) {
            e.printStackTrace();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static String encrypt(String plain){ return encrypt(plain, PAYSERVER_PUBLICKEY); }
    /**
     * Chunk sizes come from the key's modulus length. The Base64 ciphertexts keep the order of the
     * plaintext pieces, so decrypt can rebuild the text by concatenation.
     */
    public static String encrypt(String plain, String key){
        String result = "";
        try {
            plain = new String(plain.getBytes(), DEFAULT_ENCODING);
            ArrayList<String> result_ary = new ArrayList<String>();
            ArrayList<String> plains_str = segment( plain, key );
            for( int i=0; i < plains_str.size(); i++ ) {
                String plain_tmp = plains_str.get(i);
                String result_tmp = encryptChunk( plain_tmp, key );
                result_ary.add( result_tmp );
            }
            String implode = implode( result_ary );
            // URL-encoding escapes Base64's '+', '/' and '=' and the '&' separators (for example
            // '&' becomes %26), so the whole ciphertext fits in one form value.
            result = URLEncoder.encode(implode, DEFAULT_ENCODING);
            return result;
        } catch (java.io.UnsupportedEncodingException ue) {
        ue.printStackTrace();
        }
        return result;
    }
    /**
     * Each chunk is encrypted on its own with a freshly parsed key. Any listed failure returns "",
     * which is still added to the result.
     */
    private static String encryptChunk(String plain, String key){
        try {
            byte[] decodedKey = Base64.decode(key);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodedKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey publicKey = keyFactory.generatePublic(x509KeySpec);
            Cipher cipher = Cipher.getInstance(CIPHER_ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, publicKey);
            byte [] data = plain.getBytes(DEFAULT_ENCODING);
            return Base64.encode(cipher.doFinal(data));
        } catch (javax.crypto.IllegalBlockSizeException ie) {
        ie.printStackTrace();
        } catch (javax.crypto.BadPaddingException be) {
            be.printStackTrace();
        } catch (java.io.UnsupportedEncodingException ue) {
            ue.printStackTrace();
        } catch (java.security.InvalidKeyException ke) {
            ke.printStackTrace();
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        } catch (NoSuchPaddingException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * Puts "&" only between elements, for example ["A","B","C"] gives "A&B&C"; a single element is
     * returned as it is.
     */
    private static String implode(ArrayList<String> plain_str){
        String result = "";
        if( plain_str.size() == 1 ) return plain_str.get(0);
        int last_index = plain_str.size()-1;
        for( int i=0; i < last_index; i++ ){
            String tmp = plain_str.get(i);
            result += tmp;
            result += SPERATOR;
        }
        String tmp_last = plain_str.get(last_index);
        result += tmp_last;
        return result;
    }

    /**
     * Returns the modulus size in bits, for example 1024 for a 1024-bit key, or -1 if the key
     * cannot be Base64-decoded or parsed.
     */
    private static int keyLength(String key) {
        try {
            RSAPublicKey pubkey;
            byte[] decodedKey = Base64.decode(key);
            X509EncodedKeySpec x509KeySpec = new X509EncodedKeySpec(decodedKey);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            pubkey = (RSAPublicKey) keyFactory.generatePublic(x509KeySpec);
            return pubkey.getModulus().bitLength();
        } catch (Base64DecoderException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (InvalidKeySpecException e) {
            e.printStackTrace();
        }

        return -1;
    }

    /**
     * True only when the key parses as an RSA X.509 public key.
     */
    public static boolean keyValid(String key){
        int length = keyLength(key);
        return length > 0;
    }

    private static ArrayList<String> segment(String plain,String key){
        ArrayList<String> ary = new ArrayList<String>();
        int length = keyLength(key);
        if( length < 0 ){ return ary; }
        ary = stringSegment( plain, length );
        return ary;
    }

    /**
     * length is the PKCS#1 v1.5 byte limit per block: 1024 bits gives 128-11=117 and 2048 gives
     * 245. Text whose UTF-8 form fits stays in one piece. Longer text is cut by chars, and even at
     * 3 UTF-8 bytes per char, 39 chars give 117 bytes and 81 chars give 243. For example, 100
     * chars with a 1024-bit key give ceil(100/39)=3 pieces of 39, 39 and 22 chars.
     */
    private static ArrayList<String> stringSegment(String plain_str, int length_orig){
        ArrayList<String> result = new ArrayList<String>();
        int length = (length_orig / 8) - 11;
        int total_length = 0;
        try {
            total_length = plain_str.length();
            if( plain_str.getBytes(DEFAULT_ENCODING).length <= length ){
                result.add( plain_str );
                return result;
            }
            int start = 0; int end = 0;
            int cut_length = length > 117 ? 81 : 39;    // 1024bitより大きい鍵は81文字、それ以外は39文字ずつ
            double part_length_dbl = (double)total_length / (double)cut_length;
            int part_length = (int)Math.ceil(part_length_dbl);
            for( int i=0; i< part_length; i++ ){
                start = i*cut_length;
                end = start + cut_length;
                if( end > total_length ){ end = total_length; }
                String tmp = plain_str.substring(start, end);
                result.add( tmp );
            }
        } catch(java.io.UnsupportedEncodingException ee ){
            ee.printStackTrace();
        }
        return result;
    }
}
