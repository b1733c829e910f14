package com.jalsator.runtime.security;

/**
 * Keys and values of the keychain's attribute maps, named as in Keychain Services. A constant's
 * name() is its key string in the maps.
 */
public enum SecKeyConstant {
    // item class and its values
    kSecClass,
    /**
     * The values of kSecClass, compared by name() in SecService. Renaming any constant changes its
     * key string, so maps already stored under the old name stop matching.
     */
    kSecClassGenericPassword,
    kSecClassInternetPassword,
    kSecClassCertificate,

    // item attributes
    kSecAttrAccessGroup,
    kSecAttrAccessible,
    kSecAttrAccount,
    kSecAttrAuthenticationType,
    kSecAttrCertificateEncoding,
    kSecAttrCertificateType,
    kSecAttrComment,
    kSecAttrCreationDate,
    kSecAttrCreator,
    kSecAttrDescription,
    kSecAttrGeneric,
    kSecAttrIsInvisible,
    kSecAttrIsNegative,
    kSecAttrIssuer,
    kSecAttrLabel,
    kSecAttrModificationDate,
    kSecAttrPath,
    kSecAttrPort,
    kSecAttrProtocol,
    kSecAttrPublicKeyHash,
    kSecAttrSecurityDomain,
    kSecAttrSerialNumber,
    kSecAttrServer,
    kSecAttrService,
    kSecAttrSubject,
    kSecAttrSubjectKeyID,
    kSecAttrType,
    kSecValueData,

    // what a query returns, and how many
    kSecReturnData,
    kSecReturnAttributes,
    kSecMatchLimit,
    /**
     * The one kSecMatchLimit value that returns every match. Any other value returns only the
     * first.
     */
    kSecMatchLimitAll,
}
