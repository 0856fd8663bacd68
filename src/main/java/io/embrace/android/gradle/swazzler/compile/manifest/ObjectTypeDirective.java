/*
 * Parses one class or interface entry of the swazzle manifest from a YAML-style map into a name,
 * maps of constructors, fields and methods, and an optional init entry. Subclasses only report
 * whether they are a class or an interface. The constructor uses that report to choose the key
 * that holds the name, then passes each nested list to a parser that builds the matching attribute
 * directive with this object as owner. Any invalid nested entry aborts construction of the whole
 * directive.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public abstract class ObjectTypeDirective {

    static final String KEY_CLASS_NAME = "class";
    static final String KEY_INTERFACE_NAME = "interface";
    static final String KEY_CONSTRUCTOR_LIST = "constructors";
    static final String KEY_FIELD_LIST = "fields";
    static final String KEY_METHOD_LIST = "methods";
    static final String KEY_INIT_MAP = "init";

    private static final String FORMAT_TO_STRING = "{name=%s, fields=%s, constructors=%s, methods=%s}";


    public enum DirectiveType {
        CLASS,
        INTERFACE
    }


    protected final String name;
    protected final SwazzleManifest manifest;
    protected final Map<String, ConstructorDirective> constructors;
    protected final Map<String, FieldDirective> fields;
    protected final Map<String, MethodDirective> methods;
    protected final InitDirective init;


    ObjectTypeDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        if(manifest == null) {
            throw new IllegalArgumentException("Swazzle manifest is null.");
        }
        if(directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }

        // Calling the abstract getDirectiveType from the constructor works here because both
        // subclasses return a constant and read no subclass state, which is not yet initialised at
        // this point.
        switch (this.getDirectiveType())
        {
            case CLASS:
                this.name = (String)directive.get(KEY_CLASS_NAME);
                break;
            case INTERFACE:
                this.name = (String)directive.get(KEY_INTERFACE_NAME);
                break;
            default:
                throw new UnsupportedOperationException(
                        "Unknown directive type: " + this.getDirectiveType());
        }
        // A blank or missing name throws IllegalArgumentException rather than
        // SwazzleManifestException; a non-string name fails earlier with ClassCastException from
        // the cast.
        if(StringUtils.isBlank(this.name)) {
            throw new IllegalArgumentException("Name is null or blank.");
        }

        // The manifest must be assigned before the nested parsers run, because each attribute
        // directive copies it from this object in its own constructor.
        this.manifest = manifest;
        // An absent key gives null, which each parser turns into an empty map, or into a null
        // init.
        this.constructors = parseConstructorsFromDirective((List<Map<String, Object>>)directive.get(KEY_CONSTRUCTOR_LIST));
        this.fields = parseFieldsFromDirective((List<Map<String, Object>>)directive.get(KEY_FIELD_LIST));
        this.methods = parseMethodsFromDirective((List<Map<String, Object>>)directive.get(KEY_METHOD_LIST));
        this.init = parseInitFromDirective((Map<String, Object>)directive.get(KEY_INIT_MAP));
    }


    public abstract DirectiveType getDirectiveType();


    public String getName() {
        return name;
    }


    public SwazzleManifest getManifest() {
        return manifest;
    }


    public Map<String, ConstructorDirective> getConstructors() {
        return constructors;
    }


    public Map<String, FieldDirective> getFields() {
        return fields;
    }


    public Map<String, MethodDirective> getMethods() {
        return methods;
    }


    public InitDirective getInit() {
        return init;
    }


    @Override
    public String toString() {
        return String.format(
                FORMAT_TO_STRING,
                name,
                fields,
                constructors,
                methods
        );
    }


    /**
     * Builds one ConstructorDirective per list entry, keyed by signature. Collectors.toMap throws
     * IllegalStateException when two entries share a signature, and a null list returns an
     * immutable empty map.
     */
    Map<String, ConstructorDirective> parseConstructorsFromDirective(final List<Map<String, Object>> directives)
            throws SwazzleManifestException
    {
        if(directives == null) {
            return Collections.emptyMap();
        } else {
            return directives.stream()
                    .map(directive -> new ConstructorDirective(this, directive))
                    .collect(Collectors.toMap(
                            constructor -> constructor.getSignature(),
                            constructor -> constructor
                    ));
        }
    }


    /**
     * Follows the same pattern keyed by field name: two fields named "count" in one entry make
     * toMap throw IllegalStateException.
     */
    Map<String, FieldDirective> parseFieldsFromDirective(final List<Map<String, Object>> directives) {
        if(directives == null) {
            return Collections.emptyMap();
        } else {
            return directives.stream()
                    .map(directive -> new FieldDirective(this, directive))
                    .collect(Collectors.toMap(
                            field -> field.getName(),
                            field -> field
                    ));
        }
    }


    /**
     * Keys join name and signature with no separator, so the name "run" with the signature "sig"
     * gives the key "runsig"; a repeated pair throws IllegalStateException from toMap.
     */
    Map<String, MethodDirective> parseMethodsFromDirective(final List<Map<String, Object>> directives)
            throws SwazzleManifestException
    {
        if(directives == null) {
            return Collections.emptyMap();
        } else {
            return directives.stream()
                    .map(directive -> new MethodDirective(this, directive))
                    .collect(Collectors.toMap(
                            method -> method.getName() + method.getSignature(),
                            method -> method
                    ));
        }
    }


    /**
     * Returns null, not an empty directive, when the entry has no init map, so callers of getInit
     * must handle null.
     */
    InitDirective parseInitFromDirective(final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        return directive != null ? new InitDirective(this, directive) : null;
    }
}
