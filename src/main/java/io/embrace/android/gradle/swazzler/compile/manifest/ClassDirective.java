/*
 * Marks a manifest entry as a class: reporting CLASS makes the shared parser read the entry's name
 * from its "class" key.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

public class ClassDirective extends ObjectTypeDirective {

    ClassDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        super(manifest, directive);
    }


    @Override
    public final DirectiveType getDirectiveType() {
        return DirectiveType.CLASS;
    }
}
