/*
 * Unchecked exception for invalid or unreadable swazzle manifests; it extends SwazzlerException,
 * so a handler for that base type also catches it, and each constructor forwards its arguments to
 * the matching superclass constructor.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.SwazzlerException;

public class SwazzleManifestException extends SwazzlerException {
    public SwazzleManifestException() { }
    public SwazzleManifestException(String message) { super(message); }
    public SwazzleManifestException(String message, Throwable cause) { super(message, cause); }
    public SwazzleManifestException(String message, Throwable cause, boolean enableSuppression, boolean writeableStackTrace) {
        super(message, cause, enableSuppression, writeableStackTrace);
    }
    public SwazzleManifestException(Throwable cause) { super(cause); }
}
