/*
 * Report-chain handler that posts a whole list of analytics events as one JSON array to the URL
 * given at construction. The device's http.agent property is used as the User-Agent. Request
 * failures reach the caller as the declared exceptions.
 */
package com.renratro.android.psscore.analytics;

import com.renratro.android.util.exception.RequestFailedException;
import com.renratro.android.util.exception.RestException;
import com.renratro.android.util.http.HttpUtil;
import com.renratro.android.util.json.JsonUtil;
import com.renratro.psscore.analytics.AnalyticsEventEntity;
import com.renratro.psscore.chain.ReportChain;

import java.util.List;

import org.apache.http.client.methods.HttpPost;

public class AnalyticsTaskProcessor implements ReportChain<AnalyticsEventEntity> {

    private final String mAnalyticsUrl;

    public AnalyticsTaskProcessor(String analyticsUrl) {
        mAnalyticsUrl = analyticsUrl;
    }

    @Override
    public void handle(List<AnalyticsEventEntity> list) throws RequestFailedException, RestException {
        HttpPost httpPost = new HttpPost(mAnalyticsUrl);
        httpPost.addHeader("User-Agent", System.getProperty("http.agent"));

        // getBytes uses the platform default charset, which is UTF-8 on Android.
        HttpUtil.sendPost(httpPost, JsonUtil.GSON.toJson(list).getBytes(), "application/json");
    }
}
