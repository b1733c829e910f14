package com.jalsator.runtime.security;

import android.content.Context;
import android.util.Base64;

import com.jalsator.runtime.security.types.SecException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.NoSuchAlgorithmException;
import java.util.Properties;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

/**
 * Named HMAC-SHA1 keys, kept in a file of the app's files folder as name=Base64 key bytes. A key
 * made once stays the same for every later SecKeyStore on the same file.
 */
public class SecKeyStore {
    /**
     * The same algorithm name is used to make new keys and to rebuild kept ones from their bytes.
     */
    private static final String ALGORITHM = "HmacSHA1";

    private final File mFile;
    private final Properties mKeys = new Properties();

    /**
     * Nothing is read here. initialize must run before getKey; otherwise getKey misses the kept
     * keys, makes a new one and rewrites the file without them.
     */
    public SecKeyStore(Context context, String fileName) {
        mFile = new File(context.getFilesDir(), fileName);
    }

    /**
     * Reads the keys the file holds; a file not written yet holds none.
     */
    public void initialize() throws SecException {
        // No file means no keys yet. The first new key creates the file.
        if (!mFile.exists()) {
            return;
        }
        try {
            final InputStream in = new FileInputStream(mFile);
            try {
                mKeys.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new SecException("Failed to read " + mFile, SecurityResult.IO);
        }
    }

    /**
     * Returns the key kept under the name, or makes, keeps and returns a new one.
     */
    public SecretKey getKey(String name) throws SecException {
        final String encoded = mKeys.getProperty(name);
        if (encoded != null) {
            // NO_WRAP on both sides keeps the stored value on one line and decodes to the same
            // bytes.
            return new SecretKeySpec(Base64.decode(encoded, Base64.NO_WRAP), ALGORITHM);
        }

        final SecretKey key;
        try {
            key = KeyGenerator.getInstance(ALGORITHM).generateKey();
        } catch (NoSuchAlgorithmException e) {
            throw new SecException("No " + ALGORITHM + " key generator", SecurityResult.INTERNAL_COMPONENT);
        }
        // Set before writing, because store() rewrites the whole file with every key the map
        // holds.
        mKeys.setProperty(name, Base64.encodeToString(key.getEncoded(), Base64.NO_WRAP));

        try {
            final OutputStream out = new FileOutputStream(mFile);
            try {
                mKeys.store(out, null);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            // Dropped again, so a later call makes a fresh key instead of returning one the file
            // never kept.
            mKeys.remove(name);
            throw new SecException("Failed to write " + mFile, SecurityResult.IO);
        }
        return key;
    }
}
