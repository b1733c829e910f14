/*
 * Describes one attribute an item may carry, as a SecKeyConstant key with a required flag and an
 * optional default value, and holds three fixed tables of these descriptors. The tables differ in
 * which keys they list and which are required: two entries in GENERIC_PASSWORD_ATTRIBUTES and
 * INTERNET_PASSWORD_ATTRIBUTES, four in CERT_ATTRIBUTES. Every descriptor is immutable once built,
 * since all three fields are final.
 */
package com.jalsator.runtime.security;

public class SecClassAttribute
{
    public final SecKeyConstant constant;
    /**
     * True when the descriptor marks the attribute as required for its table.
     */
    public final boolean required;
    /**
     * Value paired with the attribute when one is given; null for every descriptor built with the
     * two-argument constructor.
     */
    public final Object defaultValue;
    
    /**
     * Named flags so each table row reads as REQUIRED or OPTIONAL instead of a bare boolean.
     */
    private static final boolean REQUIRED = true;
    private static final boolean OPTIONAL = false;
    
    /**
     * Leaves defaultValue null.
     */
    public SecClassAttribute(SecKeyConstant key, boolean required)
    {
        this(key, required, null);
    }
    
    public SecClassAttribute(SecKeyConstant key, boolean required, Object value)
    {
        this.constant = key;
        this.required = required;
        this.defaultValue = value;
    }
    
    /**
     * Fifteen entries; kSecAttrAccount and kSecAttrService are the only required ones and default
     * to the empty string, while every other entry defaults to null.
     */
    public static final SecClassAttribute[] GENERIC_PASSWORD_ATTRIBUTES = new SecClassAttribute[]
        {
            new SecClassAttribute(SecKeyConstant.kSecAttrAccount, REQUIRED, ""),
            new SecClassAttribute(SecKeyConstant.kSecAttrService, REQUIRED, ""),
            new SecClassAttribute(SecKeyConstant.kSecAttrCreationDate, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrModificationDate, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrAccessGroup, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrAccessible, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrComment, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrCreator, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrDescription, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrGeneric, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrIsInvisible, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrIsNegative, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrLabel, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrType, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecValueData, OPTIONAL),
        };

    /**
     * Nineteen entries; kSecAttrAccount and kSecAttrServer are required with an empty-string
     * default, and the other seventeen are optional with a null default.
     */
    public static final SecClassAttribute[] INTERNET_PASSWORD_ATTRIBUTES = new SecClassAttribute[]
        {
            // required
            new SecClassAttribute(SecKeyConstant.kSecAttrAccount, REQUIRED, ""),
            new SecClassAttribute(SecKeyConstant.kSecAttrServer, REQUIRED, ""),
            // optional
            new SecClassAttribute(SecKeyConstant.kSecAttrCreationDate, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrModificationDate, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrAccessGroup, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrAccessible, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrAuthenticationType, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrComment, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrCreator, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrDescription, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrIsInvisible, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrIsNegative, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrLabel, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrPath, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrPort, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrProtocol, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrSecurityDomain, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrType, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecValueData, OPTIONAL),
        };

    /**
     * Twelve entries; kSecAttrCertificateType, kSecAttrIssuer and kSecAttrSerialNumber are
     * required, and so is kSecAttrAccessGroup even though it sits below the optional comment. No
     * entry here passes a default, so every defaultValue in this table is null.
     */
    public static final SecClassAttribute[] CERT_ATTRIBUTES = new SecClassAttribute[]
        {
            new SecClassAttribute(SecKeyConstant.kSecAttrCertificateType, REQUIRED),
            new SecClassAttribute(SecKeyConstant.kSecAttrIssuer, REQUIRED),
            new SecClassAttribute(SecKeyConstant.kSecAttrSerialNumber, REQUIRED),
            // optional
            new SecClassAttribute(SecKeyConstant.kSecAttrCreationDate, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrModificationDate, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrCertificateEncoding, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrSubject, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrSubjectKeyID, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrPublicKeyHash, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrAccessGroup, REQUIRED),
            new SecClassAttribute(SecKeyConstant.kSecAttrAccessible, OPTIONAL),
            new SecClassAttribute(SecKeyConstant.kSecAttrLabel, OPTIONAL),
        };
}
