/*
 * Reads an object type's optional "init" entry into three code fragments, for before super, after
 * super and after the body, and any of them may be absent. Unlike the other attribute directives
 * it validates none of its values. An object type holds at most one, stored directly instead of in
 * a map.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;
import java.util.Objects;

public class InitDirective extends ObjectTypeAttributeDirective {

    public static final String KEY_CONSTRUCTOR_PRE_SUPER = "pre-super";
    public static final String KEY_CONSTRUCTOR_POST_SUPER = "post-super";
    public static final String KEY_CONSTRUCTOR_POST_BODY = "post-body";

    private static final String FORMAT_TO_STRING = "{pre-super=%s, post-super=%s, post-body=%s}";

    final String preSuper;
    final String postSuper;
    final String postBody;


    InitDirective(final ObjectTypeDirective objectType, final Map<String, Object> directive) {
        super(objectType, directive);

        // These key strings match ConstructorDirective's fragment keys, so the same YAML field
        // names apply here; a non-string value throws ClassCastException.
        preSuper = (String)directive.get(KEY_CONSTRUCTOR_PRE_SUPER);
        postSuper = (String)directive.get(KEY_CONSTRUCTOR_POST_SUPER);
        postBody = (String)directive.get(KEY_CONSTRUCTOR_POST_BODY);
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
        return DirectiveType.INIT;
    }


    @Override
    public String toString() {
        // Missing fragments print as empty text; for example, only post-body "x" gives
        // {pre-super=, post-super=, post-body=x}.
        return String.format(
                FORMAT_TO_STRING,
                Objects.toString(preSuper, ""),
                Objects.toString(postSuper, ""),
                Objects.toString(postBody, "")
        );
    }
}
