/*
 * Reads one method entry of an object-type directive and requires a non-blank name, signature and
 * body. The owning directive keys each method by its name joined directly to its signature, so
 * methods with the same name and different signatures can coexist.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class MethodDirective extends ObjectTypeAttributeDirective {

    static final String KEY_METHOD_NAME = "name";
    static final String KEY_METHOD_SIGNATURE = "signature";
    static final String KEY_METHOD_BODY = "body";

    private static final String FORMAT_TO_STRING = "{name=%s, signature=%s, body=%s}";

    final String name;
    final String signature;
    final String body;

    MethodDirective(final ObjectTypeDirective objectType, final Map<String, Object> directive) {
        super(objectType, directive);

        // A value of the wrong type under any key throws ClassCastException here, before
        // validation.
        name = (String)directive.get(KEY_METHOD_NAME);
        signature = (String)directive.get(KEY_METHOD_SIGNATURE);
        body = (String)directive.get(KEY_METHOD_BODY);

        // The checks run in the order name, signature, body and stop at the first blank value, so
        // only that value is reported.
        if(StringUtils.isBlank(name)) {
            throw new SwazzleManifestException("Method name is null or blank.");
        }

        if(StringUtils.isBlank(signature)) {
            throw new SwazzleManifestException("Method signature is null or blank.");
        }

        if(StringUtils.isBlank(body)) {
            throw new SwazzleManifestException("Method body is null or blank.");
        }
    }


    public String getName() {
        return name;
    }


    public String getSignature() {
        return signature;
    }


    public String getBody() {
        return body;
    }


    @Override
    public final DirectiveType getDirectiveType() {
        return DirectiveType.METHOD;
    }


    @Override
    public String toString() {
        // All three values are non-null after construction, so toString needs no substitute text
        // for null.
        return String.format(FORMAT_TO_STRING, name, signature, body);
    }
}
