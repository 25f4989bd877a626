/*
 * Encrypts a string with DES, Base64-encodes it and writes it to a file with a fixed name at the
 * root of external storage; reading reverses those steps. Both methods rebuild the key from the
 * same passphrase field, so text written by one instance decodes in any other. Any failure is
 * rethrown as a RuntimeException wrapping the cause.
 */
package com.ixronix.plugin.wrcswa;

import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

public class SharedSecretData {
    String MySecretKey="wrcswa-shared-string";
    String MyFileName = "BergerRetailConfig";
    public SharedSecretData() {
    }

    public String mCreateAndSaveFile(String params)
    {
        try
        {
            // DESKeySpec uses only the first 8 bytes of the passphrase and throws if fewer than 8
            // are given.
            DESKeySpec kspec = new DESKeySpec(MySecretKey.getBytes("UTF8"));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey key = skf.generateSecret(kspec);
            byte[] textAsBytes = params.getBytes("UTF8");
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.ENCRYPT_MODE, key);
            byte[] encryptedtextAsBytes = cipher.doFinal(textAsBytes);
            // Base64.DEFAULT inserts line breaks, which Base64.decode skips when reading back.
            String encryptedText = Base64.encodeToString(encryptedtextAsBytes, Base64.DEFAULT);
            String aFilePath = Environment.getExternalStorageDirectory().getPath();
            File aFile = new File(aFilePath+ "/"+MyFileName);
            if(!aFile.exists()) {
                aFile.createNewFile();
            }
            // FileWriter truncates the file, so each save replaces the previous content.
            FileWriter writer = new FileWriter(aFile);
            writer.write(encryptedText);
            writer.flush();
            writer.close();
            return "success";

        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }

    }

    public String mReadJsonData()
    {
        try
        {
            DESKeySpec kspec = new DESKeySpec(MySecretKey.getBytes("UTF8"));
            SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
            SecretKey key = skf.generateSecret(kspec);
            String aFilePath = Environment.getExternalStorageDirectory().getPath();
            File aFile = new File(aFilePath+ "/"+MyFileName);
            FileInputStream in = new FileInputStream(aFile);
            // The buffer is sized by available() and filled by a single read call.
            byte[] buffer = new byte[in.available()];
            in.read(buffer);
            in.close();
            // new String(buffer) uses the platform charset, which decodes the ASCII Base64 text
            // unchanged.
            byte[] dataAsBytes = Base64.decode(new String(buffer),Base64.DEFAULT);
            Cipher cipher = Cipher.getInstance("DES");
            cipher.init(Cipher.DECRYPT_MODE, key);
            byte[] plainText = cipher.doFinal(dataAsBytes);
            return new String(plainText, "UTF-8");

        }
        catch (Exception ex)
        {
            throw new RuntimeException(ex);
        }

    }
}
