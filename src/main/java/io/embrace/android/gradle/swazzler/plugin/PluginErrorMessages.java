package io.embrace.android.gradle.swazzler.plugin;

import org.apache.commons.lang3.Validate;

/**
 * Centralizes plugin error message construction.
 */
public final class PluginErrorMessages {

    /**
     * Error when the App ID is not set.
     */
    static final String ERROR_NOT_SET_APP_ID =
            "The Embrace App ID was not set."
            + " Go to https://docs.sdkvendor.example/docs/android-integration-guide for instructions on how to set this value.";

    /**
     * Error when the API token is not set.
     */
    static final String ERROR_NOT_SET_API_TOKEN =
            "The Embrace API token was not set."
            + " Go to https://docs.sdkvendor.example/docs/android-integration-guide for instructions on how to set this value.";

    /**
     * Error when the App ID is invalid.
     */
    static final String ERROR_INVALID_APP_ID =
            "The Embrace App ID (%s) is invalid."
            + " Go to https://docs.sdkvendor.example/docs/android-integration-guide for instructions on how to set this value.";

    /**
     * Error when the API Token for an App ID is invalid.
     */
    static final String ERROR_INVALID_API_TOKEN =
            "The Embrace API token (%s) is invalid for the App ID (%s)."
            + " Please check https://dash.sdkvendor.example/app/%s/setting/app and verify that the API token"
            + " displayed matches what was provided.";

    /**
     * Error suggesting that the user clean the project.
     */
    static final String ERROR_PROJECT_CLEAN_NEEDED = "Please run 'Build > Clean project' first to solve this.";

    /**
     * Constructs the error message for when the App ID has not been set.
     */
    public static String getNotSetAppIdError() {
        return ERROR_NOT_SET_APP_ID;
    }

    /**
     * Constructs the error message for when the API token has not been set.
     */
    public static String getNotSetApiTokenError() {
        return ERROR_NOT_SET_API_TOKEN;
    }

    /**
     * Constructs the error message for when the App ID is invalid.
     *
     * @param appId App ID used
     */
    public static String getInvalidAppIdError(String appId) {
        // Only null is rejected here; an empty App ID still formats into the message.
        Validate.notNull(appId, "App ID is null.");

        return String.format(ERROR_INVALID_APP_ID, appId);
    }

    /**
     * Constructs the error message for when the API Token for an App ID is invalid.
     *
     * @param appId App ID used
     * @param apiToken API token used
     */
    public static String getInvalidApiTokenError(String appId, String apiToken) {
        // The App ID must be non-empty because it also forms part of the settings link.
        Validate.notEmpty(appId, "App ID is null or blank.");
        Validate.notNull(apiToken, "API token is null.");

        // Arguments match the placeholders in order: the token first, then the App ID twice, once
        // in the text and once in the link.
        return String.format(ERROR_INVALID_API_TOKEN, apiToken, appId, appId);
    }

    /**
     * Constructs the error message that recommends a clean project action.
     */
    public static String getProjectCleanNeeded() {
        return ERROR_PROJECT_CLEAN_NEEDED;
    }

    /**
     * Private constructor to prevent instantiation.
     */
    private PluginErrorMessages() {}

}
