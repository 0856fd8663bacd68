/*
 * Reads one constructor entry of a class or interface directive from a parsed map into strings: a
 * required signature, plus optional code fragments for the body and for before super, after super
 * and after the body. The owning directive keys these objects by signature.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.StringUtils;

public class ConstructorDirective extends ObjectTypeAttributeDirective {

    public static final String KEY_CONSTRUCTOR_SIGNATURE = "signature";
    public static final String KEY_CONSTRUCTOR_BODY = "body";
    public static final String KEY_CONSTRUCTOR_PRE_SUPER = "pre-super";
    public static final String KEY_CONSTRUCTOR_POST_SUPER = "post-super";
    public static final String KEY_CONSTRUCTOR_POST_BODY = "post-body";

    private static final String FORMAT_TO_STRING = "{signature=%s, body=%s, pre-super=%s, post-super=%s, post-body=%s}";

    final String signature;
    final String body;
    final String preSuper;
    final String postSuper;
    final String postBody;


    ConstructorDirective(final ObjectTypeDirective objectType, final Map<String, Object> directive) {
        super(objectType, directive);

        // Each cast throws ClassCastException if the map holds a non-string under that key; an
        // absent key leaves the field null.
        signature = (String)directive.get(KEY_CONSTRUCTOR_SIGNATURE);
        body = (String)directive.get(KEY_CONSTRUCTOR_BODY);
        preSuper = (String)directive.get(KEY_CONSTRUCTOR_PRE_SUPER);
        postSuper = (String)directive.get(KEY_CONSTRUCTOR_POST_SUPER);
        postBody = (String)directive.get(KEY_CONSTRUCTOR_POST_BODY);

        // Only the signature must be present, since it becomes this constructor's key in the
        // owning directive's map; the fragment fields may stay null.
        if(StringUtils.isBlank(signature)) {
            throw new SwazzleManifestException("Constructor signature is null or blank.");
        }
    }


    public String getSignature() {
        return signature;
    }


    public String getBody() {
        return body;
    }


    public String getPreSuper() {
        return preSuper;
    }


    public String getPostSuper() {
        return postSuper;
    }


    public String getPostBody() {
        return postBody;
    }


    @Override
    public final DirectiveType getDirectiveType() {
        return DirectiveType.CONSTRUCTOR;
    }


    @Override
    public String toString() {
        // Null fragments print as empty text, so a constructor with only the signature "s" prints
        // {signature=s, body=, pre-super=, post-super=, post-body=}.
        return String.format(
                FORMAT_TO_STRING,
                signature,
                Objects.toString(body, ""),
                Objects.toString(preSuper, ""),
                Objects.toString(postSuper, ""),
                Objects.toString(postBody, "")
        );
    }
}
