/*
 * Reads one field entry of an object-type directive and requires a non-blank name and type; the
 * owning directive keys fields by name.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class FieldDirective extends ObjectTypeAttributeDirective {

    static final String KEY_FIELD_NAME = "name";
    static final String KEY_FIELD_TYPE = "type";

    private static final String FORMAT_TO_STRING = "{name=%s, type=%s}";

    final String name;
    final String type;


    FieldDirective(final ObjectTypeDirective objectType, final Map<String, Object> directive) {
        super(objectType, directive);

        // A non-string value under either key throws ClassCastException from the cast, before the
        // blank checks run.
        name = (String)directive.get(KEY_FIELD_NAME);
        type = (String)directive.get(KEY_FIELD_TYPE);

        // Blank counts as missing, so null, empty and whitespace-only values all throw; the name
        // is checked before the type, so an entry missing both reports the name.
        if(StringUtils.isBlank(name)) {
            throw new SwazzleManifestException("Field name is null or blank.");
        }

        if(StringUtils.isBlank(type)) {
            throw new SwazzleManifestException("Field type is null or blank.");
        }
    }


    public String getName() {
        return name;
    }


    public String getType() {
        return type;
    }


    @Override
    public final DirectiveType getDirectiveType() {
        return DirectiveType.FIELD;
    }


    @Override
    public final String toString() {
        return String.format(FORMAT_TO_STRING, name, type);
    }
}
