package io.embrace.android.gradle.swazzler.plugin.task;

import io.embrace.android.gradle.swazzler.SwazzlerException;

/**
 * Failure while initializing or running one of the plugin's tasks; it is unchecked through SwazzlerException.
 */
public class TaskException extends SwazzlerException {
    public TaskException(String message) { super(message); }
    public TaskException(String message, Throwable cause) { super(message, cause); }
}
