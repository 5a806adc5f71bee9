/*
 * Publishes a locale event while a request with a known session is set in the execution context,
 * then checks that the newest event the analytics client collected carries that session id.
 */
package com.renrevia.analytics.event.message;

import static org.junit.Assert.assertEquals;

import com.renrevia.analytics.AnalyticsTestInstallation;
import com.renrevia.analytics.log.client.AnalyticsClientManager;
import com.renrevia.analytics.messages.LocaleEvent;
import com.renrevia.infra.ArchExecution;
import com.renrevia.search.impl.RequestInfoImpl;
import com.renrevia.util.i18n.Language;

import java.util.Arrays;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;

public class SearchEventMessageTest
{
    @BeforeClass
    public static void installation() {
        AnalyticsTestInstallation.use();
    }

    @Test
    public void aLocaleEventCarriesTheSessionOfTheRequest() {
        RequestInfoImpl requestInfo = new RequestInfoImpl();
        requestInfo.setSessionId("session-7");
        ArchExecution.assureContext().setRequestInfo(requestInfo);
        SearchEventInfo info = new SearchEventInfo();
        info.put(SearchEventInfo.REQUEST_TYPE, SearchEventMessage.LOCALES_EVENT);
        info.put(SearchEventInfo.LOCALES, Arrays.asList(new Language[] { Language.LANG_AUTO }));

        SearchEventMessage.publishEvent(info);

        List events = AnalyticsClientManager.getInstance().drain();
        // The last drained event is taken because events published earlier in this JVM can come
        // before it in the list.
        assertEquals("session-7", ((LocaleEvent) events.get(events.size() - 1)).getSessionId());
    }
}
