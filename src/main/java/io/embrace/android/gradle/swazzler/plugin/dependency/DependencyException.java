package io.embrace.android.gradle.swazzler.plugin.dependency;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Failure while setting up or running a dependency resolver; it is unchecked through SwazzlerException.
 */
public class DependencyException extends SwazzlerException {
    public DependencyException(String message, Throwable cause) { super(message, cause); }
}
