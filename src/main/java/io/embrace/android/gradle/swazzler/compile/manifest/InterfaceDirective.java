/*
 * Marks a manifest entry as an interface: reporting INTERFACE makes the shared parser read the
 * entry's name from its "interface" key.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

public class InterfaceDirective extends ObjectTypeDirective {

    InterfaceDirective(final SwazzleManifest manifest, final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        super(manifest, directive);
    }


    @Override
    public final DirectiveType getDirectiveType() {
        return DirectiveType.INTERFACE;
    }
}
