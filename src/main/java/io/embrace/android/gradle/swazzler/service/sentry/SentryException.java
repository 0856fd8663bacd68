/*
 * Signals failures while creating or using Sentry reporting. Because DefaultSentryImpl's
 * constructor throws it without a throws clause, it is unchecked.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.SwazzlerException;

public class SentryException extends SwazzlerException {

    public SentryException() {
    }

    public SentryException(String message) {
        super(message);
    }

    public SentryException(String message, Throwable cause) {
        super(message, cause);
    }

    public SentryException(String message, Throwable cause, boolean enableSuppression, boolean writeableStackTrace) {
        super(message, cause, enableSuppression, writeableStackTrace);
    }

    public SentryException(Throwable cause) {
        super(cause);
    }

}
