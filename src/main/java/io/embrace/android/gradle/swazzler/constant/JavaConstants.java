package io.embrace.android.gradle.swazzler.constant;

/**
 * Constants related to the standard Java Runtime.
 */
public final class JavaConstants {

    /**
     * File extension associated with class files.
     */
    public static final String FILE_EXTENSION_CLASS = ".class";

    /**
     * Private constructor to prevent instantiation.
     */
    private JavaConstants() {}

}
