package io.embrace.android.gradle.swazzler.plugin.extension;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Failure while building or validating the plugin's DSL extensions; it is unchecked through SwazzlerException.
 */
public class ExtensionException extends SwazzlerException {
    public ExtensionException(String message) { super(message); }
    public ExtensionException(String message, Throwable cause) { super(message, cause); }
}
