/*
 * Collects the class and interface directives read from YAML resources, together with a method
 * suffix and a version taken from the config store. buildManifest creates an empty manifest, gets
 * a resource directory from the config store, loads each listed resource as YAML and registers the
 * resulting map. Registration classifies each map as a class or an interface and stores it by
 * name. Config, I/O and validation failures surface as SwazzleManifestException or as the
 * unchecked exceptions the directive parsers throw.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.embrace.android.gradle.swazzler.config.ConfigStore;
import io.embrace.android.gradle.swazzler.config.ConfigStoreException;
import io.embrace.android.gradle.swazzler.util.FileUtils;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.Validate;
import org.yaml.snakeyaml.Yaml;

public final class SwazzleManifest {

    private static final Logger logger = Logger.newLogger(SwazzleManifest.class);

    private static final String FORMAT_TO_STRING = "{method-suffix=%s, classes=%s, interfaces=%s}";

    /**
     * Class and interface use separate bits, so getDirectiveType can detect an entry that declares
     * both.
     */
    static final int DIRECTIVE_TYPE_UNKNOWN = 0;
    static final int DIRECTIVE_TYPE_CLASS = 1;
    static final int DIRECTIVE_TYPE_INTERFACE = 2;


    final String methodSuffix;
    final String version;
    final Map<String, ClassDirective> classes;
    final Map<String, InterfaceDirective> interfaces;


    public SwazzleManifest(final Context context) throws SwazzleManifestException {
        Validate.notNull(context, "Context is null.");

        classes = new HashMap<>();
        interfaces = new HashMap<>();

        try {
            // Both values come from the "swazzler" section of the config store and must be
            // non-blank; the casts throw ClassCastException for non-string values.
            this.methodSuffix = (String)context.getConfigStore().get("swazzler", "method-suffix");
            this.version = (String)context.getConfigStore().get("swazzler", "version");

            if(StringUtils.isBlank(methodSuffix)) {
                throw new SwazzleManifestException("Swazzle method suffix is null or blank.");
            }

            if(StringUtils.isBlank(version)) {
                throw new SwazzleManifestException("Swazzle version is null or blank.");
            }
        }

        catch(final ConfigStoreException e) {
            // Config lookup failures are wrapped, so callers see one manifest exception type with
            // the original cause attached.
            throw new SwazzleManifestException(
                    "An exception was thrown while generating SwazzleManifest instance.", e);
        }
    }


    public void register(final Map<String, Object> directive) throws SwazzleManifestException {
        if(directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }

        // An entry with exactly one of the "class" or "interface" keys is built and stored under
        // its name, replacing any earlier entry with the same name; any other entry is rejected.
        switch(getDirectiveType(directive)) {
            case DIRECTIVE_TYPE_CLASS:
                final ClassDirective clazz = new ClassDirective(this, directive);
                classes.put(clazz.getName(), clazz);
                break;
            case DIRECTIVE_TYPE_INTERFACE:
                final InterfaceDirective iface = new InterfaceDirective(this, directive);
                interfaces.put(iface.getName(), iface);
                break;
            default:
                throw new SwazzleManifestException("Directive type could not be determined.");
        }
    }


    public Map<String, ClassDirective> getClasses() {
        return classes;
    }


    public Map<String, InterfaceDirective> getInterfaces() {
        return interfaces;
    }


    public String getMethodSuffix() {
        return methodSuffix;
    }


    public String getVersion() {
        return version;
    }


    @Override
    public String toString() {
        return String.format(FORMAT_TO_STRING, methodSuffix, classes, interfaces);
    }


    public static SwazzleManifest buildManifest(final Context context) throws SwazzleManifestException {
        long startTime = System.currentTimeMillis();
        final ConfigStore configStore = context.getConfigStore();
        // The constructor reads the suffix and the version first, so a bad config fails before any
        // resource is read.
        final SwazzleManifest manifest = new SwazzleManifest(context);
        try {
            // Each path listed under the configured manifest directory gets a leading slash, is
            // read from resources, parsed as YAML and registered in list order, so a later file
            // with the same class or interface name replaces an earlier one.
            for(final String path : FileUtils.getResourceFiles(
                    (String)configStore.get("swazzler", "manifest-dir")))
            {
                manifest.register(
                        new Yaml().load(FileUtils.readFileFromResources("/" + path)));
            }
            logger.debug(String.format("Swazzle manifest successfully built in %dms.", System.currentTimeMillis() - startTime));
        } catch(final ConfigStoreException|IOException e) {
            throw new SwazzleManifestException(
                    "An exception was thrown while building the SwazzleManifest " +
                            "instance using the values in the ConfigStore", e);
        }
        return manifest;
    }


    static int getDirectiveType(final Map<String, Object> directive) {
        int directiveType = DIRECTIVE_TYPE_UNKNOWN;
        if(directive.get(ObjectTypeDirective.KEY_CLASS_NAME) != null) {
            directiveType = directiveType | DIRECTIVE_TYPE_CLASS;
        }
        if(directive.get(ObjectTypeDirective.KEY_INTERFACE_NAME) != null) {
            directiveType = directiveType | DIRECTIVE_TYPE_INTERFACE;
        }
        // With only "class" set the value is 1, one bit, so the result is CLASS; with both keys
        // set the value is 3, two bits, and with neither it is 0, and both of these give UNKNOWN.
        return Integer.bitCount(directiveType) == 1 ? directiveType : DIRECTIVE_TYPE_UNKNOWN;
    }

}
