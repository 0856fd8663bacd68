package io.embrace.android.gradle.swazzler.config;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Configuration failure, such as a missing key or a YAML source that cannot be read; it is unchecked through SwazzlerException.
 */
public class ConfigStoreException extends SwazzlerException {
    public ConfigStoreException(String message) { super(message); }
    public ConfigStoreException(String message, Throwable cause) { super(message, cause); }
}
