/*
 * Checks the JSON that the resource injection task builds from the network and session settings,
 * and which settings it refuses. Each test gets a fresh project from Contexts, creates the task
 * there and assigns its context. Settings are changed by writing private extension fields through
 * reflection. A domain keeps its own limit or falls back to the default capture limit. A session
 * of less than 60 seconds is refused.
 */
package io.embrace.android.gradle.swazzler.plugin.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import io.embrace.android.gradle.swazzler.Contexts;
import io.embrace.android.gradle.swazzler.plugin.extension.DomainsExtension;
import io.embrace.android.gradle.swazzler.plugin.extension.ExtensionException;
import io.embrace.android.gradle.swazzler.plugin.extension.NetworkExtension;

import org.apache.commons.lang3.reflect.FieldUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ResourceInjectionTaskTest {

    @Rule
    public TemporaryFolder temp = new TemporaryFolder();

    private ResourceInjectionTask<?, ?> task;
    private NetworkExtension network;

    @Before
    public void setUp() throws Exception {
        io.embrace.android.gradle.swazzler.Context context = Contexts.newContext(temp.getRoot());
        task = context.getProject().getTasks().create("inject", ResourceInjectionTask.class);
        // Assigned directly so that the generate methods read the same extension that network
        // below points at.
        task.context = context;
        network = context.getSwazzlerExtension().getNetwork();
    }

    private void addDomain(String name, Integer limit) throws Exception {
        // The domains field is private, so it is read by reflection. Domain is an inner class and
        // must be created through that DomainsExtension instance.
        DomainsExtension domains = (DomainsExtension) FieldUtils.readField(network, "domains", true);
        DomainsExtension.Domain domain = domains.new Domain();
        FieldUtils.writeField(domain, "domain", name, true);
        // A null limit leaves the domain to take the default capture limit, when one is set.
        FieldUtils.writeField(domain, "limit", limit, true);
        // Added through getDomains(), the list the tests later clear() to start over.
        network.getDomains().add(domain);
    }

    private void assertRefused(String what) {
        try {
            // Only ExtensionException counts as a refusal; any other exception makes the test
            // error.
            task.generateNetworkConfigJson();
            fail(what);
        } catch (ExtensionException expected) {
            // expected
        }
    }

    @Test
    public void domainsTakeTheirOwnLimitOrTheDefault() throws Exception {
        FieldUtils.writeField(network, "defaultCaptureLimit", 10, true);
        // A limit of 0 stays 0 and is not replaced by the default. The null limit of b takes the
        // default of 10.
        addDomain("a.example.com", 0);
        addDomain("b.example.com", null);

        // The exact expected string fixes the key order, so the JSON must keep the order in which
        // entries and domains were added.
        assertEquals("{\"domains\":[{\"domain-name\":\"a.example.com\",\"domain-limit\":0},"
                        + "{\"domain-name\":\"b.example.com\",\"domain-limit\":10}],\"default-capture-limit\":10}",
                task.generateNetworkConfigJson().toJSONString());
    }

    @Test
    public void badNetworkLimitsAreRefused() throws Exception {
        // With no default capture limit set, a domain without its own limit has nothing to fall
        // back to.
        addDomain("a.example.com", null);
        assertRefused("A domain without any limit was accepted.");

        network.getDomains().clear();
        addDomain("a.example.com", -1);
        assertRefused("A negative domain limit was accepted.");

        network.getDomains().clear();
        addDomain(null, 5);
        assertRefused("A domain without a name was accepted.");

        network.getDomains().clear();
        // With no domains left, a negative default on its own is enough to be refused.
        FieldUtils.writeField(network, "defaultCaptureLimit", -1, true);
        assertRefused("A negative default limit was accepted.");
    }

    @Test
    public void sessionsShorterThanAMinuteAreRefused() throws Exception {
        Object session = task.context.getSwazzlerExtension().getSession();
        // While maxSessionSeconds is unset the key is left out, which gives an empty object.
        assertEquals("{}", task.generateSessionConfigJson().toJSONString());

        // 60 is the smallest value accepted; the 59 below is refused.
        FieldUtils.writeField(session, "maxSessionSeconds", 60, true);
        assertEquals("{\"max-session-seconds\":60}", task.generateSessionConfigJson().toJSONString());

        FieldUtils.writeField(session, "maxSessionSeconds", 59, true);
        try {
            task.generateSessionConfigJson();
            fail("A session of 59 seconds was accepted.");
        } catch (ExtensionException expected) {
            // expected
        }
    }
}
