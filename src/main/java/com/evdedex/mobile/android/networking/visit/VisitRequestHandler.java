/*
 * Makes the visit calls to the chat server through HttpHelper with JSON bodies from JsonGenerator.
 * sendVisitRequest launches the visit, or continues it through its continue URL, and passes a 200
 * answer to JsonParser. sendFunnelEvent reports a funnel state and records it on the visit only
 * after the post has been sent. The first throws on failure, while the second logs failures and
 * returns normally.
 */
package com.evdedex.mobile.android.networking.visit;

import com.evdedex.mobile.android.json.JsonGenerator;
import com.evdedex.mobile.android.json.JsonParser;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.networking.HttpHelper;
import com.evdedex.mobile.android.networking.LPNetworkException;
import com.evdedex.mobile.android.service.StateHandler;

import org.apache.http.HttpResponse;
import org.apache.http.util.EntityUtils;

import java.util.Map;

/**
 * The visit calls: launch or continue the visit (its answer updates the visit and settings), and
 * report a funnel state.
 */
public final class VisitRequestHandler
{
    /** The outcome of a visit call. */
    public static final class VisitResponse
    {
        /**
         * A returned response is always successful; failures come back as exceptions instead.
         */
        private final boolean success;

        VisitResponse(boolean success)
        {
            this.success = success;
        }

        public boolean isSuccess()
        {
            return success;
        }
    }

    private VisitRequestHandler()
    {
    }

    /** Posts the visit request to the launch URL, or to the visit's continue URL once launched. */
    public static VisitResponse sendVisitRequest(LPMobileEnvironment env, Map<String, Object> extras, LPMobileVisit visit,
            String launchUrl, String visitorId) throws Exception
    {
        // The body carries the visit's current id, which is empty before the first launch.
        String body = JsonGenerator.generateVisitRequest(env, extras, visit.getVisitID(), visitorId, null);
        // A null or empty continue URL means the visit has not been launched, so the launch URL is
        // used.
        String url = visit.getContinueURL() == null || visit.getContinueURL().isEmpty() ? launchUrl : visit.getContinueURL();
        HttpResponse response = HttpHelper.sendPostRequest(url, "", body, null, visitorId);
        int code = response.getStatusLine().getStatusCode();
        // Any status but 200 throws, including other 2xx codes such as 204, and the code is kept
        // in the exception.
        if (code != 200)
        {
            throw new LPNetworkException("visit request answered " + code, code);
        }
        // The response body is parsed only after the status check, so a failed call never reaches
        // the parser.
        JsonParser.parseVisitResponse(EntityUtils.toString(response.getEntity()));
        return new VisitResponse(true);
    }

    public static void sendFunnelEvent(StateHandler.Funnels funnel, LPMobileVisit visit, String visitDomain)
    {
        try
        {
            // The funnel is sent by its lower-case name, for example HOT_LEAD as "hot_lead". The
            // response status is not checked.
            HttpHelper.sendPostRequest(visit.getContinueURL(), "", JsonGenerator.generateFunnelRequest(funnel.name().toLowerCase()), null, null);
            // Reached only if the post did not throw, so a failed report leaves the visit's
            // recorded funnel unchanged.
            visit.setFunnel(funnel);
        }
        catch (Exception e)
        {
            // Errors are logged and not rethrown, so callers never see a failed funnel report.
            com.evdedex.mobile.android.LPMobileLog.e(e);
        }
    }
}
