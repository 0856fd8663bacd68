/*
 * Uploads one variant's mapping.txt over HTTP to the symbol-store host named in the config store.
 * onInit resolves the upload URL, app id, API token and build id, and throws TaskException if any
 * of them is blank, so misconfiguration shows up before execution. onRun looks for mapping.txt
 * under the variant's mapping output folder and skips with an info log when it is absent.
 * Otherwise it posts the file as a multipart form through the context's OkHttp client. A 403 reply
 * fails the task with an invalid-token message; other unsuccessful codes only log a warning.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.constant.HttpConstants;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.extension.SwazzlerExtension;
import io.embrace.android.gradle.swazzler.util.FileUtils;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.IOException;

import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.apache.commons.lang3.StringUtils;

/**
 * Gradle task for uploading Proguard artifacts to Embrace symbolication service.
 */
@SuppressWarnings("WeakerAccess")
public class ProguardArtifactUploadTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    /**
     * Prefix passed to createTaskForVariant, which appends the capitalized variant name.
     */
    public final static String NAME = "uploadEmbraceProguardArtifact";

    private final static String FILE_NAME_MAPPING_TXT = "mapping.txt";
    private final static String KEY_APP_ID = "app";
    private final static String KEY_API_TOKEN = "token";
    private final static String KEY_BUILD_ID = "id";
    private final static String KEY_MAPPING_FILE = "file";
    /**
     * Header that carries the app id alongside the form field of the same value.
     */
    private final static String HEADER_APP_ID = "X-EM-AID";

    private final static Logger logger = Logger.newLogger(ProguardArtifactUploadTask.class);

    private String appId;
    private String apiToken;
    private String buildId;
    private String urlSymbolUpload;

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant)
            throws ConfigStoreException {
        // Stays null unless the app id or token check fails; a blank build id throws directly
        // instead.
        String errorMsg = null;
        // Reference Swazzler extension
        SwazzlerExtension swazzlerExtension = context.getSwazzlerExtension();

        // Retrieves symbolication service host from configuration
        urlSymbolUpload = String.format(
                "https://%s/v2/store/proguard",
                (String) context.getConfigStore().get("embrace", "services", "symbol-store", "host"));

        // Retrieves Proguard upload parameters
        appId = VariantUtils.getAppIdForVariant(swazzlerExtension, variant);
        // getOrNull yields null when no token was configured, and the blank check below reports
        // that case.
        apiToken = swazzlerExtension.getApiToken().getOrNull();
        buildId = context.getBuildInfo(variant).getBuildId();

        // Performs one last sanity check and fail fast in case something is wrong
        if (StringUtils.isBlank(appId)) {
            // Checks run in order and only the first problem is reported, so a missing app id
            // masks a missing token.
            errorMsg = PluginErrorMessages.getNotSetAppIdError();
        } else if (StringUtils.isBlank(apiToken)) {
            errorMsg = PluginErrorMessages.getNotSetApiTokenError();
        } else if (StringUtils.isBlank(buildId)) {
            // A blank build id throws at once, without the error log used for the two user
            // settings.
            throw new TaskException("Build ID is null or blank.");
        }

        // Handles error if any is encountered
        if (errorMsg != null) {
            logger.error(errorMsg);
            throw new TaskException(errorMsg);
        }
    }

    @Override
    public void onRun() {
        // Every exception below, including the TaskException from a 403 reply, is rewrapped as
        // TaskException with the upload failure message.
        try {
            // Logs the start of the task with upload parameters
            logger.info(String.format(
                    "Starting Proguard artifact upload task {app-id=%s, build-id=%s}.",
                    appId,
                    buildId));

            // Defines mapping.txt's proguard file and verifies that it exists
            final String mappingFilePath = String.format(
                    "%s/%s",
                    getProguardFilesPath(),
                    FILE_NAME_MAPPING_TXT);
            // A null result is taken to mean there is no mapping file, and the upload is skipped
            // rather than failed.
            File mappingFile = FileUtils.getFileAtPath(mappingFilePath);

            if ( mappingFile == null ) {
                logger.info(String.format(
                        "Proguard symbol mapping file could not be found at path: %s. Skipping artifact upload.",
                        mappingFilePath));
            } else {
                uploadMappingFile(mappingFile);
                logger.info("Proguard symbol mapping file was successfully uploaded.");
            }
        } catch (Exception e) {
            throw new TaskException("Failed uploading mapping artifact.", e);
        }
    }

    /**
     * Sends appId, apiToken and buildId as form fields, plus the file as a part named mapping.txt
     * with the HttpConstants text media type. It executes the call synchronously and inspects the
     * status inside try-with-resources, so the response is closed on every path.
     */
    private void uploadMappingFile(File file) throws IOException {
        if ( file == null ) {
            throw new IllegalArgumentException("File cannot be null.");
        }

        // Builds HTTP Request
        RequestBody requestBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart(KEY_APP_ID, appId)
                .addFormDataPart(KEY_API_TOKEN, apiToken)
                .addFormDataPart(KEY_BUILD_ID, buildId)
                .addFormDataPart(KEY_MAPPING_FILE, FILE_NAME_MAPPING_TXT,
                        RequestBody.create(HttpConstants.MEDIA_TYPE_TEXT_PLAIN, file))
                .build();
        Request request = new Request.Builder()
                .url(urlSymbolUpload)
                .addHeader(HEADER_APP_ID, appId)
                .post(requestBody)
                .build();

        // Performs network operation
        Response response = context.getOkHttpClient().newCall(request).execute();

        // Reads status code, closes socket reference and if operation failed, take appropriate action.
        try (Response ignored = response) {
            // Only non-2xx codes are handled here; a successful reply falls through silently and
            // onRun logs the success.
            if (!response.isSuccessful())  {
                String errorMsg = null;

                // Handles specific HTTP error codes
                switch ( response.code() ) {
                    // 403 is the only code mapped to a message, and it fails the build; a 500
                    // reply, for example, just logs a warning and the task succeeds.
                    case 403:
                        errorMsg = PluginErrorMessages.getInvalidApiTokenError(appId, apiToken);
                        break;

                    default:
                        // TODO: handle more HTTP error codes
                }

                // TODO: handle non-http errors

                // Fails on known errors, otherwise only warns
                if ( errorMsg != null ) {
                    logger.error(errorMsg);
                    throw new TaskException(errorMsg);
                } else {
                    logger.warn(String.format(
                            "Proguard symbol upload service did not return a successful response code: %d. " +
                                    "Skipping Proguard artifact upload.",
                            response.code()));
                }
            }
        }
    }

    /**
     * Flavor "free" and build type "release" give <buildDir>/outputs/mapping/free/release, while
     * an unflavored release build gives <buildDir>/outputs/mapping/release.
     */
    private String getProguardFilesPath() {
        String mappingFileFolder = StringUtils.isBlank(variant.getFlavorName()) ?
                variant.getBuildType().getName() :
                String.format(
                        "%s/%s",
                        variant.getFlavorName(),
                        variant.getBuildType().getName());

        return String.format("%s/outputs/mapping/%s", this.getProject().getBuildDir(), mappingFileFolder);
    }
}
