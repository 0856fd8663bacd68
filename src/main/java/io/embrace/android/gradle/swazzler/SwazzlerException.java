/*
 * Base unchecked exception for the plugin: since it extends RuntimeException, callers need not
 * catch it or its subclasses, and each constructor forwards to the matching superclass
 * constructor.
 */
package io.embrace.android.gradle.swazzler;

public class SwazzlerException extends RuntimeException {
    public SwazzlerException() { }
    public SwazzlerException(String message) { super(message); }
    public SwazzlerException(String message, Throwable cause) { super(message, cause); }
    public SwazzlerException(String message, Throwable cause, boolean enableSuppression, boolean writeableStackTrace) {
        super(message, cause, enableSuppression, writeableStackTrace);
    }
    public SwazzlerException(Throwable cause) { super(cause); }
}
