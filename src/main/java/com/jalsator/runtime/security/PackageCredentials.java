/*
 * Derives entitlement strings for installed packages from their signing certificates and declared
 * security groups, and caches them by package name. A package's signatures are hashed with SHA1 to
 * name a key in a SecKeyStore file, and that key signs each entitlement as the name, a hyphen, and
 * the hex of its HmacSHA1. One entitlement covers the package name, the rest its groups, so
 * packages sharing certificates get the same entitlement for a shared group. The onPackage
 * callbacks keep the key and entitlement caches in step with installs, removals and updates, and
 * initialize prepares the key store.
 */
package com.jalsator.runtime.security;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.util.Log;

import com.jalsator.runtime.security.types.SecException;

import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.SecretKey;

public class PackageCredentials {
    private static final String TAG = "jalsator/PackageCredentials";
    /**
     * File name of the key store passed to SecKeyStore, from which the per-signature keys are
     * fetched.
     */
    private static final String KEYSTORE_FILE = "jalsator.keystore";
    
    /**
     * Manifest meta-data key whose int value is the resource id of a string array listing the
     * package's security groups.
     */
    private static final String GROUP_KEY = "com.jalsator.runtime.security.SecurityGroup";
    
    private final Context mContext;
    private final PackageManager mPackageManager;
    /**
     * Cached signing key per package name, filled by createEntitlements and signGroupString and
     * cleared by deleteEntitlements.
     */
    private final Map<String, SecretKey> mSignatureKeys;
    /**
     * Cached entitlement arrays per package name; onPackageAdded is the only method that stores
     * into it.
     */
    private final Map<String, String[]> mEntitlements;
    private final SecKeyStore mKeyStore;

    public PackageCredentials(Context context)
    {
        this.mSignatureKeys = new HashMap<String, SecretKey>();
        this.mEntitlements = new HashMap<String, String[]>();
        this.mContext = context;
        this.mPackageManager = this.mContext.getPackageManager();
        
        this.mKeyStore = new SecKeyStore(context, KEYSTORE_FILE);
    }
    
    // private methods
    
    /**
     * Creates and returns the entitlements of the provided package: one for
     * the package name and one for each of its security groups.
     * @throws SecException 
     */
    @SuppressLint("PackageManagerGetSignatures")
    private String[] createEntitlements(PackageInfo info) throws SecException
    {
        final List<String> groups = getSecurityGroups(info);
        List<String> entitlements = new ArrayList<String>();
        
        // The key is cached before any signing, so signGroupString can reuse it without another
        // package lookup.
        final SecretKey secretKey = getKeyForSignatures(info.signatures);
        this.mSignatureKeys.put(info.packageName, secretKey);
        // The package name's own entitlement is always first; group entitlements follow in the
        // order the resource array lists them.
        entitlements.add(this.generateEntitlement(info.packageName, secretKey));
        
        for (String group : groups)
        {
            String entitlement = generateEntitlement(group, secretKey);
            if (entitlement != null)
            {
                entitlements.add(entitlement);
            }
        }
        
        final String[] entArray = entitlements.toArray(new String[entitlements.size()]);

        return entArray;
    }
    
    /**
     * Returns null when the package isn't installed, and getEntitlements passes that null on to
     * its caller.
     */
    private String[] createEntitlements(String name)
            throws SecException
    {
        try
        {
            // GET_SIGNATURES is needed so info.signatures is filled for the key lookup.
            final PackageInfo info = this.mPackageManager
                    .getPackageInfo(name, PackageManager.GET_SIGNATURES);
            return this.createEntitlements(info);
        }
        catch (NameNotFoundException ex)
        {
            return null;
        }
    }

    /**
     * Deletes any attached entitlements to the provided package name
     * @param name
     */
    private void deleteEntitlements(String name)
    {
        this.mEntitlements.remove(name);
        this.mSignatureKeys.remove(name);
    }
    
    @SuppressLint("DefaultLocale")
    private String generateEntitlement(final String group, final SecretKey key) throws SecException
    {
        // we are going to hard-code hashing to use SHA1 digest with a HMAC
        try
        {
            final Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(key);
            
            // getBytes uses the platform default charset, UTF-8 on Android, so the MAC depends on
            // it; for group g1 the result is g1, a hyphen, then the hex form of the 20-byte MAC.
            byte[] encryptedBytes = mac.doFinal(group.getBytes());
            String encryptedString = SecUtils.bytesToHexString(encryptedBytes);
    
            return group + "-" + encryptedString;
        }
        catch (GeneralSecurityException generalEx)
        {
            Log.e(TAG, "Failed to generate entitlement", generalEx);
            // Algorithm or key failures, including a key that init rejects, surface as
            // SecException with INTERNAL_COMPONENT.
            throw new SecException("Failed to generate entitlement", SecurityResult.INTERNAL_COMPONENT);
        }
    }
    
    /**
     * Looks up the key store key named after the SHA1 digest of the given signatures.
     */
    @SuppressLint("DefaultLocale")
    private SecretKey getKeyForSignatures(Signature[] signatures) throws SecException
    {
        try
        {
            MessageDigest digest = MessageDigest.getInstance("SHA1");
            // Signatures are fed in array order, so the same certificates in another order would
            // name a different key.
            for (Signature signature : signatures)
            {
                digest.update(signature.toByteArray());
            }
            // The hex digest is the key's name in the store, so every package with these
            // signatures gets the same key.
            final String keyName = SecUtils.bytesToHexString(digest.digest());
            SecretKey key = this.mKeyStore.getKey(keyName);
            return key;
        }
        catch (NoSuchAlgorithmException noSuchEx)
        {
            Log.e(TAG, "Failed to generate key", noSuchEx);
            throw new SecException("Failed to get SHA1 digest instance", SecurityResult.INTERNAL_COMPONENT);
        }
    }
    
    private List<String> getSecurityGroups(PackageInfo info)
    {
        try
        {
            // Meta-data is only filled when GET_META_DATA is requested; without it no groups would
            // be found.
            final ApplicationInfo appInfo = mPackageManager.getApplicationInfo(info.packageName, PackageManager.GET_META_DATA);
            
            if (appInfo.metaData != null)
            {
                if (appInfo.metaData.containsKey(GROUP_KEY))
                {
                    final int groupResId = appInfo.metaData.getInt(GROUP_KEY);
                    // The resource id belongs to the other package, so that package's own
                    // Resources must resolve it.
                    final Resources res = this.mContext.getPackageManager().getResourcesForApplication(appInfo);
                    final String[] groups = res.getStringArray(groupResId);
                    
                    // Arrays.asList gives a fixed-size view of the resource array.
                    return Arrays.asList(groups);
                }
            }
            return Collections.emptyList();
        }
        catch (NameNotFoundException nameEx)
        {
            Log.w(TAG, "Bad package name " + info.packageName, nameEx);
            return Collections.emptyList();
        }
    }
    
    // public methods
    
    public String[] getEntitlements(int uid)
        throws SecException
    { 
        // Resolves the uid to a name through the PackageManager, then uses the name-based lookup.
        return this.getEntitlements(this.mPackageManager.getNameForUid(uid));
    }
    
    public String[] getEntitlements(String name)
        throws SecException    
    {
        String[] entitlements = null;
        // A cache hit returns the stored array; a miss computes a fresh one without storing it, or
        // null for an unknown package.
        if (mEntitlements.containsKey(name))
        {
            entitlements = mEntitlements.get(name);
        }
        else
        {
            entitlements = this.createEntitlements(name);
        }
        return entitlements;
    }
    
    /**
     * Sets up any required internal members
     */
    public void initialize() throws SecException
    {
        this.mKeyStore.initialize();
    }
    
    /**
     * Creates and stores the entitlements of a newly added package.
     * @param name 
     */
    public void onPackageAdded(String name)
    {
        PackageInfo info;
        try
        {
            info = this.mPackageManager.getPackageInfo(name, PackageManager.GET_SIGNATURES);
            // Stored under info.packageName; a SecException or unknown name leaves mEntitlements
            // unchanged for that package.
            this.mEntitlements.put(info.packageName, this.createEntitlements(info));
        }
        catch (SecException ex)
        {
        }
        catch (NameNotFoundException ex)
        {
        }
    }
    
    public void onPackageRemoved(String name)
    {
        this.deleteEntitlements(name);
    }
    
    /**
     * Ignores unknown packages and any SecException.
     * @param name
     */
    public void onPackageReplaced(String name)
    {
        try
        {
            final PackageInfo info = this.mPackageManager
                    .getPackageInfo(name, PackageManager.GET_SIGNATURES);
            // Drops both cached entries first, so a changed certificate yields a new key; the
            // rebuilt array is not stored, only the key cache is refilled.
            this.deleteEntitlements(info.packageName);
            this.createEntitlements(info);
        }
        catch (NameNotFoundException nameEx)
        {
            
        }
        catch (SecException secEx)
        {
        }
    }
       
    /**
     * Produces the same string generateEntitlement gives under this package's key, so it can be
     * matched against an entry from getEntitlements; returns null for an unknown package.
     */
    public String signGroupString(String packageName, String group) throws SecException
    {
        SecretKey key = this.mSignatureKeys.get(packageName);
        if (key == null)
        {
            try
            {
                final PackageInfo info = this.mPackageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
                key = this.getKeyForSignatures(info.signatures);
                this.mSignatureKeys.put(info.packageName, key);
            }
            catch (NameNotFoundException nameEx)
            {
                return null;
            }
        }
        return this.generateEntitlement(group, key);
    }
}
