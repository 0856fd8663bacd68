package io.embrace.android.gradle.swazzler.compile.swazzler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Contexts;
import io.embrace.android.gradle.swazzler.SwazzlerException;
import io.embrace.android.gradle.swazzler.compile.manifest.ClassDirective;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.List;
import java.util.Map;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.CtNewConstructor;
import javassist.CtNewMethod;
import javassist.Loader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class SwazzlerTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private final ClassPool pool = new ClassPool(true);

    private CtClass sampleClass(String name) throws Exception {
        CtClass sample = pool.makeClass(name);
        sample.addConstructor(CtNewConstructor.make("public " + name.substring(name.lastIndexOf('.') + 1) + "(int x) { }", sample));
        sample.addMethod(CtNewMethod.make("public int twice(int x) { return 2 * x; }", sample));
        return sample;
    }

    private Swazzler swazzler(String directive) throws Exception {
        Context context = Contexts.newContext(temp.getRoot());
        context.getSwazzleManifest().register(new Yaml().<Map<String, Object>>load(directive));
        return new Swazzler(context, pool);
    }

    @Test
    public void aClassIsSwazzledByItsDirective() throws Exception {
        CtClass sample = sampleClass("test.Sample");
        sample.addConstructor(CtNewConstructor.make("private Sample() { }", sample));
        CtClass child = pool.makeClass("test.Child", sample);
        Swazzler swazzler = swazzler("class: test.Sample\n"
                + "fields: [{name: count, type: int}]\n"
                + "init: {post-body: 'count = 1;'}\n"
                + "constructors: [{signature: '(I)V', post-body: 'count = count + $1;'}]\n"
                + "methods: [{name: twice, signature: '(I)I', body: 'public int twice(int x) { return $.METHOD(x) + count; }'}]\n");

        List<ClassDirective> directives = swazzler.getClassDirectives(child);
        assertEquals(1, directives.size());
        swazzler.onPreSwazzleClass(sample);
        swazzler.swazzleClass(sample, directives.get(0));

        Class<?> clazz = new Loader(pool).loadClass("test.Sample");
        Object instance = clazz.getConstructor(int.class).newInstance(5);
        // 2 * 3 from the renamed original, plus count = 1 (init) + 5 (constructor).
        assertEquals(12, clazz.getMethod("twice", int.class).invoke(instance, 3));
        Constructor<?> hidden = clazz.getDeclaredConstructor();
        hidden.setAccessible(true);
        // The init snippet runs in the private constructor too: 2 * 3 + 1.
        assertEquals(7, clazz.getMethod("twice", int.class).invoke(hidden.newInstance(), 3));
        Method renamed = clazz.getDeclaredMethod("twice$swazzle$0", int.class);
        assertTrue(Modifier.isPrivate(renamed.getModifiers()));
        java.lang.reflect.Field classId = clazz.getDeclaredField("$_classId");
        classId.setAccessible(true);
        assertEquals(classId.getLong(null), clazz.getMethod("$_getClassId").invoke(instance));
    }

    @Test
    public void aMethodThatTheClassDoesNotDeclareCallsTheSuperclass() throws Exception {
        CtClass sample = sampleClass("test.Parent");
        CtClass child = pool.makeClass("test.Kid", sample);
        child.addConstructor(CtNewConstructor.make("public Kid() { super(0); }", child));
        Swazzler swazzler = swazzler("class: test.Parent\n"
                + "methods: [{name: twice, signature: '(I)I', body: 'public int twice(int x) { return $.METHOD(x) + 1; }'}]\n");

        swazzler.onPreSwazzleClass(child);
        swazzler.swazzleClass(child, swazzler.getClassDirectives(child).get(0));

        Class<?> clazz = new Loader(pool).loadClass("test.Kid");
        assertEquals(7, clazz.getMethod("twice", int.class).invoke(clazz.getConstructor().newInstance(), 3));
    }

    @Test
    public void anUnknownMacroIsRefused() throws Exception {
        CtClass sample = sampleClass("test.Other");
        Swazzler swazzler = swazzler("class: test.Other\n"
                + "methods: [{name: twice, signature: '(I)I', body: 'public int twice(int x) { return $.OTHER(x); }'}]\n");
        try {
            swazzler.onPreSwazzleClass(sample);
            swazzler.swazzleClass(sample, swazzler.getClassDirectives(sample).get(0));
            fail("The unknown macro was accepted.");
        } catch (SwazzlerException e) {
            assertTrue(e.getMessage().contains("macro=OTHER"));
        }
    }
}
