/*
 * Reports exceptions to Sentry through one SentryClient that the constructor builds and pre-tags
 * with every entry in Sentry's shared globalTags map. Only Sentry.newInstance calls the
 * constructor, while it holds the Sentry class lock, so globalTags is read under the same lock
 * that addGlobalTag takes. Tags registered globally after construction never reach an existing
 * client. Instance methods are synchronized on the instance, so tag changes and sends from several
 * threads do not interleave on the client.
 */
package io.embrace.android.gradle.swazzler.service.sentry;

import io.embrace.android.gradle.swazzler.Context;
import io.embrace.android.gradle.swazzler.Logger;
import io.sentry.SentryClient;
import io.sentry.SentryClientFactory;
import io.sentry.dsn.Dsn;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

final class DefaultSentryImpl extends Sentry {

    private static final Logger logger = Logger.newLogger(DefaultSentryImpl.class);

    private final SentryClient sentryClient;

    DefaultSentryImpl(Context context) {
        super(context);
        try {
            // In debug mode the DSN is Sentry's no-op DSN, so nothing is sent. A blank configured
            // value is turned into null, so SentryClientFactory never receives an empty or
            // whitespace DSN and looks up SENTRY_DSN itself.
            String dsn = context.isDebugMode() ? Dsn.DEFAULT_DSN : (String) context.getConfigStore().get("services", "sentry", "dsn");
            if (StringUtils.isBlank(dsn)) {
                dsn = null;
            }
            sentryClient = SentryClientFactory.sentryClient(dsn);

            /* Add all global tags to sentry client */
            globalTags.entrySet().stream()
                .forEach(entry -> sentryClient.addTag(entry.getKey(), entry.getValue()));

        } catch (Exception ex) {
            // Any failure, including a ClassCastException when the configured DSN is not a String,
            // surfaces as an unchecked SentryException.
            throw new SentryException("An exception was thrown while creating the DefaultSentryImpl instance.", ex);
        }
    }

    @Override
    public synchronized void addTag(Object key, Object value) {
        if (key != null) {
            String tagKey = key.toString();
            // Keys that are blank after toString are dropped, and a null value is stored as the
            // string "null" by String.valueOf.
            if (StringUtils.isNotBlank(tagKey)) {
                sentryClient.addTag(tagKey, String.valueOf(value));
            }
        }
    }

    @Override
    public synchronized Map<String, String> getTags() {
        return sentryClient.getTags();
    }

    @Override
    public synchronized void sendException(Throwable throwable) {
        if (throwable != null) {
            try {
                sentryClient.sendException(throwable);
            } catch (Exception ex) {
                // Client failures are logged and swallowed, so reporting an exception never throws
                // into the caller.
                logger.error("An exception was thrown by the SentryClient while attempting to send an exception.", ex);
            }
        }
    }

}
