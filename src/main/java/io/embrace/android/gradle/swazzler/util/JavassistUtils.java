/*
 * Looks up Javassist methods by an exact JVM descriptor. It returns null instead of throwing when
 * nothing matches.
 */
package io.embrace.android.gradle.swazzler.util;

import javassist.CtClass;
import javassist.CtMethod;
import javassist.NotFoundException;

import org.apache.commons.lang3.StringUtils;

public final class JavassistUtils {

    private JavassistUtils() {}

    public static CtMethod findMethodWithSignature(CtMethod[] methods, String signature) {
        if (methods == null) {
            throw new IllegalArgumentException("Methods collection is null.");
        }
        if (StringUtils.isBlank(signature)) {
            throw new IllegalArgumentException("Method signature is null or blank.");
        }
        for (CtMethod method : methods) {
            // getSignature returns the JVM descriptor, for example "(Ljava/lang/String;)V". The
            // string must match exactly, and the first match in array order wins.
            if (method.getSignature().equals(signature)) {
                return method;
            }
        }
        return null;
    }

    public static CtMethod findDeclaredMethod(CtClass clazz, String name, String signature) {
        if (clazz == null) {
            throw new IllegalArgumentException("CtClass reference is null.");
        }
        if (StringUtils.isBlank(name)) {
            throw new IllegalArgumentException("Method name is null or blank.");
        }
        if (StringUtils.isBlank(signature)) {
            throw new IllegalArgumentException("Method signature is null or blank.");
        }
        try {
            // getDeclaredMethods(name) covers only methods declared on this class, not inherited
            // ones, and throws NotFoundException when none have that name. Catching it means an
            // unknown name and an unmatched descriptor both return null.
            return findMethodWithSignature(clazz.getDeclaredMethods(name), signature);
        } catch (NotFoundException e) {
            return null;
        }
    }

}
