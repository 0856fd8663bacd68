/*
 * Writes a build-info.json for one variant into whichever intermediate asset directory exists.
 * onInit resolves the app id and build id and fails if either is blank. onRun then calls
 * writeBuildInfoFile, which picks the directory and fills the file from generateBuildInfoJson.
 * That JSON combines the ids, build type, flavor and the network and session settings, which are
 * read from the plugin extension and validated first. Invalid DSL values surface as
 * ExtensionException wrapped in TaskException.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.plugin.PluginErrorMessages;
import io.embrace.android.gradle.swazzler.plugin.extension.DomainsExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.ExtensionException;
import io.embrace.android.gradle.swazzler.plugin.extension.NetworkExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.SessionExtension;
import io.embrace.android.gradle.swazzler.util.VariantUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;

import org.apache.commons.lang3.StringUtils;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * Gradle task for embrace resources available to have a complete view of the configuration Embrace needs to load from
 * the project for further project seamless integration.
 */
@SuppressWarnings("WeakerAccess")
public class ResourceInjectionTask<
        Variant extends ApplicationVariant,
        AndroidExtension extends AppExtension>
        extends GradleTask<Variant, AndroidExtension> {
    public final static String NAME = "injectEmbraceResources";

    private static final Logger logger = Logger.newLogger(ResourceInjectionTask.class);

    /**
     * Keys of the written JSON; network and session settings nest under their own objects.
     */
    private static final String BUILD_INFO_APP_ID = "app-id";
    private static final String BUILD_INFO_BUILD_ID = "build-id";
    private static final String BUILD_INFO_BUILD_TYPE = "build-type";
    private static final String BUILD_INFO_BUILD_FLAVOR = "build-flavor";

    private static final String BUILD_INFO_NETWORK = "network-config";
    private static final String NETWORK_DEFAULT_CAPTURE_LIMIT = "default-capture-limit";
    private static final String NETWORK_DOMAINS = "domains";
    private static final String NETWORK_DOMAIN_NAME = "domain-name";
    private static final String NETWORK_DOMAIN_LIMIT = "domain-limit";

    private static final String BUILD_INFO_SESSION = "session-config";
    private static final String SESSION_MAX_SESSION_SECONDS = "max-session-seconds";

    private static final String FILE_BUILD_INFO_JSON = "build-info.json";

    private String appId;
    private String buildId;

    /**
     * Set through setUnitTestRun; when true, a missing asset directory ends writeBuildInfoFile
     * quietly instead of failing.
     */
    private Boolean unitTestRun = false;

    @Override
    public void onInit(Context context, AndroidExtension androidExtension, Variant variant) {
        String errorMsg = null;

        // Retrieves upload parameters
        appId = VariantUtils.getAppIdForVariant(context.getSwazzlerExtension(), variant);
        // Comes from the context's per-variant build info, the same value the Proguard upload
        // sends.
        buildId = context.getBuildInfo(variant).getBuildId();

        // Performs one last sanity check and fail fast in case something is wrong
        if (StringUtils.isBlank(appId)) {
            errorMsg = PluginErrorMessages.getNotSetAppIdError();
        } else if (StringUtils.isBlank(buildId)) {
            // A blank build id throws at once; only the app id goes through the logged error path.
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
        try {
            // Guards against the task running before init has set the build id.
            if (StringUtils.isBlank(buildId)) throw new IllegalStateException("Build ID has not been defined.");
            writeBuildInfoFile();
        } catch (FileNotFoundException | UnsupportedEncodingException e) {
            // Only the writer's two checked exceptions are wrapped here; TaskException from a
            // missing directory or from invalid settings propagates as is.
            throw new SwazzlerException("Failed injecting build-info file.", e);
        }
    }

    void writeBuildInfoFile() throws FileNotFoundException, UnsupportedEncodingException {

        File buildInfoFile = null;
        boolean injectionPathExists = false;

        final String buildTypePath = getBuildTypePath();
        final String intermediatesDirPath = getProject().getBuildDir().getPath() + "/intermediates";

        // For variant freeDebug the candidates are intermediates/assets/free/debug,
        // intermediates/merged_assets/freeDebug/mergeFreeDebugAssets/out and
        // intermediates/merged_assets/freeDebug/out.
        String pathToIntermediate[] = {
                String.format(
                        "%s/assets/%s",
                        intermediatesDirPath,
                        buildTypePath),
                String.format(
                        "%s/merged_assets/%s/merge%sAssets/out",
                        intermediatesDirPath,
                        variant.getName(),
                        StringUtils.capitalize(variant.getName())),
                String.format("%s/merged_assets/%s/out",
                        intermediatesDirPath,
                        variant.getName())
        };

        // Every candidate is checked and the last existing one wins, so when several exist the
        // file goes into the final one in the list.
        for (String dirPath : pathToIntermediate) {
            if (new File(dirPath).exists()) {
                buildInfoFile = new File(String.format("%s/%s", dirPath, FILE_BUILD_INFO_JSON));
                injectionPathExists = true;
            }
        }

        // When no candidate exists, test runs may accept this; otherwise the task fails, because
        // buildInfoFile is still null.
        if (!injectionPathExists) {
            // Check to see if we're currently runing a Unit Test
            if (unitTestRun) {
                logger.info("Failed to write build-info file but UnitTest run detected. " +
                        "Accepting file injection failure.");
                return;
            } else {
                throw new TaskException("Failed to write build-info file because asset directory could not be found.");
            }
        }

        // Create directories of build-info file if they don't exist
        //noinspection ResultOfMethodCallIgnored
        buildInfoFile.getParentFile()
                .mkdirs();


        // Overwrites any existing file with the JSON on one line in UTF-8; try-with-resources
        // closes the writer even if JSON generation throws.
        try (PrintWriter writer = new PrintWriter(
                buildInfoFile, StandardCharsets.UTF_8.toString())) {
            writer.println(generateBuildInfoJson().toString());
        }

        logger.info("Successfully wrote Embrace build info file into project.");
    }

    public void setUnitTestRun(Boolean unitTestRun) {
        this.unitTestRun = unitTestRun;
    }

    /**
     * Wraps ExtensionException from the network or session validation in TaskException.
     */
    JSONObject generateBuildInfoJson() throws TaskException {
        JSONObject buildInfoJson = new JSONObject();

        try {
            buildInfoJson.put(BUILD_INFO_APP_ID, appId);
            buildInfoJson.put(BUILD_INFO_BUILD_ID, buildId);
            buildInfoJson.put(BUILD_INFO_NETWORK, generateNetworkConfigJson());
            buildInfoJson.put(BUILD_INFO_SESSION, generateSessionConfigJson());

            // Build type and flavor are taken from the variant itself, not from the DSL.
            buildInfoJson.put(BUILD_INFO_BUILD_TYPE, variant.getBuildType()
                    .getName());
            buildInfoJson.put(BUILD_INFO_BUILD_FLAVOR, variant.getFlavorName());
        } catch (ExtensionException e) {
            throw new TaskException("Failed generating build information json.", e);
        }

        return buildInfoJson;
    }

    /**
     * Omits the key when maxSessionSeconds is unset, which yields an empty object; otherwise the
     * value must be at least 60, so 59 throws and 60 is written.
     */
    JSONObject generateSessionConfigJson() throws ExtensionException {
        JSONObject sessionConfig = new JSONObject();

        SessionExtension sessionExtension = context.getSwazzlerExtension().getSession();
        Integer maxSessionSeconds = sessionExtension.getMaxSessionSeconds();

        if (maxSessionSeconds != null) {
            if (maxSessionSeconds < 60) {
                throw new ExtensionException("SessionMaxSeconds cannot be shorter than 60 seconds.");
            }
            sessionConfig.put(SESSION_MAX_SESSION_SECONDS, sessionExtension.getMaxSessionSeconds());
        }

        return sessionConfig;
    }

    /**
     * Builds network-config from the default limit, if it is set and non-negative, then adds a
     * domains array only when at least one domain is configured. Each domain needs a name and uses
     * its own limit if set, else the default. With default 10 and entries a (limit 5) and b (no
     * limit), the array holds a with 5 and b with 10. A domain with neither limit throws.
     */
    JSONObject generateNetworkConfigJson() throws ExtensionException {
        JSONObject networkInfo = new JSONObject();

        NetworkExtension networkExtension = context.getSwazzlerExtension().getNetwork();

        Integer defaultCaptureLimit = networkExtension.getDefaultCaptureLimit();
        if (defaultCaptureLimit != null) {
            // TODO: validate limit when number or zero
            if (defaultCaptureLimit < 0) {
                throw new ExtensionException("Network's defaultCaptureLimit has to be a positive integer value or 0.");
            }
            networkInfo.put(NETWORK_DEFAULT_CAPTURE_LIMIT, networkExtension.getDefaultCaptureLimit());
        }

        // No domains configured
        if (networkExtension.getDomains().size() == 0) {
            return networkInfo;
        }

        JSONArray domainsArray = new JSONArray();
        // Domains are emitted in declaration order, and each is validated before it is added; one
        // invalid entry aborts the whole section.
        for (DomainsExtension.Domain domain : networkExtension.getDomains()) {
            JSONObject domainJson = new JSONObject();

            // Domain is required property
            if (domain.getDomain() == null) {
                throw new ExtensionException("Domains name can't be null.");
            }
            domainJson.put(NETWORK_DOMAIN_NAME, domain.getDomain());

            // Domain Limit override - if defined
            if (domain.getLimit() != null) {
                // TODO: validate limit when number or zero
                if (domain.getLimit() < 0) {
                    // Zero is accepted; only a negative limit throws.
                    throw new ExtensionException("Domains limit have to be a positive integer value or 0.");
                }
                domainJson.put(NETWORK_DOMAIN_LIMIT, domain.getLimit());
            } else {
                if (defaultCaptureLimit == null) {
                    throw new ExtensionException("A valid limit has to be defined for a domain; " +
                            "either a default capture limit or a domain specific one.");
                } else {
                    // TODO: validate limit when number or zero
                    if (defaultCaptureLimit < 0) {
                        throw new ExtensionException("Network's defaultCaptureLimit has to be a positive integer " +
                                "value or 0.");
                    }
                    domainJson.put(NETWORK_DOMAIN_LIMIT, defaultCaptureLimit);
                }
            }

            domainsArray.add(domainJson);
        }

        networkInfo.put(NETWORK_DOMAINS, domainsArray);

        return networkInfo;
    }

    /**
     * Flavor "free" and build type "debug" give free/debug; a blank flavor gives just debug.
     */
    String getBuildTypePath() {
        String buildTypeName = variant.getBuildType()
                .getName();
        String flavorName = variant.getFlavorName();

        return StringUtils.isBlank(flavorName) ?
                buildTypeName :
                String.format("%s/%s", flavorName, buildTypeName);
    }

}
