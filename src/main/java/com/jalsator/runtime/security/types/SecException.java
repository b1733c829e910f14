package com.jalsator.runtime.security.types;

import com.jalsator.runtime.security.SecurityResult;

/**
 * A failure of the security code, with the result that the service answers for it.
 */
public class SecException extends Exception {
    private final SecurityResult mResult;

    /**
     * The service answers with the result. The message stays with the exception.
     */
    public SecException(String message, SecurityResult result) {
        super(message);
        mResult = result;
    }

    public SecurityResult getResult() {
        return mResult;
    }
}
