/*
 * Common base for the constructor, field, init and method entries inside a class or interface
 * directive. It rejects null inputs, links each entry to its owning object type and copies that
 * owner's manifest, so entries can reach the manifest directly.
 */
package io.embrace.android.gradle.swazzler.compile.manifest;

import java.util.Map;

public abstract class ObjectTypeAttributeDirective {

    public enum DirectiveType {
        CONSTRUCTOR,
        FIELD,
        INIT,
        METHOD
    }


    protected final SwazzleManifest manifest;
    protected final ObjectTypeDirective objectType;



    ObjectTypeAttributeDirective(final ObjectTypeDirective objectType, final Map<String, Object> directive)
            throws SwazzleManifestException
    {
        if(objectType == null) {
            throw new IllegalArgumentException("Object type directive is null.");
        }

        if(directive == null) {
            throw new IllegalArgumentException("Directive map is null.");
        }

        // The owner must already have its manifest set when this runs; otherwise this copy is
        // null.
        manifest = objectType.getManifest();
        this.objectType = objectType;
    }


    public abstract DirectiveType getDirectiveType();


    public SwazzleManifest getManifest() {
        return manifest;
    }


    public ObjectTypeDirective getObjectType() {
        return objectType;
    }
}
