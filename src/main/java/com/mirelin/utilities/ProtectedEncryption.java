/*
 * Derives an AES key from three identifying strings and uses it to encrypt text into a file, then
 * decrypt a file or a byte array back into text. generateKey hashes the inputs into a 128-bit key.
 * saveFile encrypts a string through encodeFile and writes the bytes, while the decodeFile
 * overloads read through readFile or take bytes directly, decrypt them and build a string. Both
 * directions need the same key from the same inputs; otherwise decryption fails and the string
 * overloads return their fallback.
 */
package com.mirelin.utilities;

import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import opt.log.OmLogger;

public class ProtectedEncryption {

    static private String algorithm="AES";

    public static SecretKey generateKey(String pin, String deviceId, String imei)
            throws NoSuchAlgorithmException, InvalidKeySpecException {
        byte[] key= new byte[0];
        OmLogger.logger.info("HomeActivity", "Generating key");
        try {
            // The concatenation order imei, deviceId, pin is part of the key. Swapping any two
            // inputs gives a different key, and files written earlier can no longer be decrypted.
            key = (imei+deviceId+pin).getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        OmLogger.logger.info("HomeActivity", "Key ====" + key);
        MessageDigest sha = null;
        try{
            sha = MessageDigest.getInstance("SHA-1");
        }catch(NoSuchAlgorithmException e){

            e.printStackTrace();
        }

        key = sha.digest(key);
        key = Arrays.copyOf(key, 16); // use only first 128 bit
        return new SecretKeySpec(key, "AES");
    }

    public static byte[] encodeFile(SecretKey key, byte[] fileData)
            throws Exception
    {
        byte[] data = key.getEncoded();
        SecretKeySpec secretKey = new SecretKeySpec(data, 0, data.length, algorithm);

        // A bare "AES" transformation uses the provider's default mode and padding. encodeFile and
        // decodeFile must get the same defaults for ciphertext to round-trip.
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.ENCRYPT_MODE, secretKey);

        return cipher.doFinal(fileData);
    }

    public static byte[] decodeFile(SecretKey key, byte[] fileData) throws Exception
    {
        byte[] data = key.getEncoded();
        SecretKeySpec secretKey = new SecretKeySpec(data, 0, data.length, algorithm);
        Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, secretKey);
        return cipher.doFinal(fileData);
    }


    public static byte[] saveFile(String body, File dest,SecretKey secretKey) {
        try {
            BufferedOutputStream bos=new BufferedOutputStream(new FileOutputStream(dest));
            // getBytes uses the platform default charset, which matches new String in the
            // decodeFile overloads. The method returns the bytes written, or null if any step
            // throws.
            byte[] data=encodeFile(secretKey, body.getBytes());
            bos.write(data);
            bos.flush();
            bos.close();
            return  data;
        }catch(FileNotFoundException e){e.printStackTrace();}
        catch(IOException e1){e1.printStackTrace();}
        catch(Exception e){
            e.printStackTrace();
        }
        return null;
    }


    public static String decodeFile(File src,SecretKey secretKey){
        // On any failure this returns the literal text "Null" rather than a null reference, so
        // callers must compare against that string.
        String decodedData="Null";
        try{
            decodedData=new String(decodeFile(secretKey, readFile(src)));
            Log.e("MainActivity","DECODED FILE LENGTH : "+ decodedData.length());
        }catch(Exception e){e.printStackTrace();}
        return decodedData;
    }

    public static String decodeFile(byte[] src,SecretKey secretKey){
        String decodedData="Null";
        try{
            decodedData=new String(decodeFile(secretKey, src));
            Log.e("MainActivity","DECODED FILE LENGTH : "+ decodedData.length());
        }catch(Exception e){e.printStackTrace();}
        return decodedData;
    }


    public static byte[] readFile(File file){
        // The buffer size comes from File.length, which is 0 for a missing file. That gives an
        // empty array, which then fails to decrypt.
        int size=(int) file.length();
        OmLogger.logger.info("MainActivity", "Decrypting file size ===" + size);
        byte[] data=new byte[size];

        try{
            BufferedInputStream bis=new BufferedInputStream(new FileInputStream(file));
            try {
                bis.read(data);
                bis.close();
            } catch (IOException e) {e.printStackTrace();}
        } catch (FileNotFoundException e) {e.printStackTrace();}
        return data;
    }
}
