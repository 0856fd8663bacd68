package io.embrace.android.gradle.swazzler.compile.manifest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import io.embrace.android.gradle.swazzler.Contexts;

import java.util.Map;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.yaml.snakeyaml.Yaml;

public class SwazzleManifestTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private SwazzleManifest manifest;

    @Before
    public void setUp() throws Exception {
        manifest = new SwazzleManifest(Contexts.newContext(temp.getRoot()));
    }

    private static Map<String, Object> yaml(String text) {
        return new Yaml().load(text);
    }

    @Test
    public void directivesAreParsedAndKeyed() {
        manifest.register(yaml("class: a.B\n"
                + "fields: [{name: count, type: int}]\n"
                + "constructors: [{signature: '(I)V', post-body: 'x();'}]\n"
                + "methods: [{name: run, signature: ()V, body: 'public void run() {}'}]\n"));
        manifest.register(yaml("interface: a.I\ninit: {pre-super: 'y();'}"));

        ClassDirective clazz = manifest.getClasses().get("a.B");
        assertEquals("int", clazz.getFields().get("count").getType());
        assertEquals("x();", clazz.getConstructors().get("(I)V").getPostBody());
        assertNull(clazz.getConstructors().get("(I)V").getBody());
        assertEquals("public void run() {}", clazz.getMethods().get("run()V").getBody());
        assertNull(clazz.getInit());
        assertEquals("y();", manifest.getInterfaces().get("a.I").getInit().getPreSuper());
    }

    @Test
    public void incompleteDirectivesAreRefused() {
        String[] directives = {
            "class: a.B\ninterface: a.I",
            "other: a.B",
            "class: a.B\nmethods: [{name: run, signature: ()V}]",
            "class: a.B\nmethods: [{name: run, body: 'x'}]",
            "class: a.B\nfields: [{name: count}]",
            "class: a.B\nconstructors: [{body: 'x'}]",
        };
        for (String directive : directives) {
            try {
                manifest.register(yaml(directive));
                fail("Accepted: " + directive);
            } catch (SwazzleManifestException expected) {
                // expected
            }
        }
    }
}
