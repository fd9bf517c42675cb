/*
 * Keeps the Firebase on-device app index in step with a list of items fetched from the Engage API,
 * and reports view actions for indexed items. onCancel purges the whole index once, guarded by the
 * "appIndexPurged" preference, and then schedules AppIndexJobIntentService. onComplete2 queues a
 * task that fetches the item list, removes previously stored items whose ids are gone, updates
 * each returned item in Firebase and saves the new list. onError matches a URL against the saved
 * list and ends a Firebase view action for it. The item list saved in EnginePreferences is the
 * shared state: removeStaleItems and onError read it, and in this class only a successful,
 * non-empty fetch replaces it.
 */
package com.cybemex.engage;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.appindexing.Action;
import com.google.firebase.appindexing.FirebaseAppIndex;
import com.google.firebase.appindexing.FirebaseUserActions;
import com.google.firebase.appindexing.Indexable;
import com.google.firebase.appindexing.builders.Actions;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

final class AppIndexService implements EngageCallback {
    /**
     * Logs the outcome of one Firebase task, tagged with a URL and an event label. It does not
     * retry, so a failure shows up only in the log.
     */
    static final class AppIndexListener implements com.google.android.gms.tasks.OnCompleteListener<Void> {
        private final String event;
        private final String url;

        public AppIndexListener(String url, String event) {
            this.url = url;
            this.event = event;
        }

        @Override
        public final void onComplete(@NonNull Task<Void> task) {
            if (task.isSuccessful()) {
                if (Log.isLoggable("ENGAGE-AppIndexListener", Log.DEBUG)) {
                    String.format(Locale.US, "App Index Task: Status=Success, Url=%s, Event=%s", new Object[]{this.url, this.event});
                }
                // A success is logged at info level whatever the debug check found, and the early
                // return keeps the failure log from running.
                Log.i("ENGAGE-AppIndexListener", String.format(Locale.US, "App Index Task: Status=Success, Url=%s, Event=%s", new Object[]{this.url, this.event}));
                return;
            }
            // The task's exception is attached so the cause of the failure appears in the log.
            Log.e("ENGAGE-AppIndexListener", String.format(Locale.US, "App Index Task: Status=Failed, Url=%s, Event=%s", new Object[]{this.url, this.event}), task.getException());
        }
    }
    /**
     * Used for every preferences lookup, Firebase instance and job scheduling call in this class.
     */
    final Context context;

    AppIndexService(Context context) {
        this.context = context;
    }

    @Override
    public final void onCancel() {
        // The purge runs only until it first succeeds. Once the flag is true, each later call goes
        // straight to scheduling the job.
        if (EnginePreferences.getInstance(this.context).getBoolean("appIndexPurged", false)) {
            AppIndexJobIntentService.schedule(this.context);
        } else {
            FirebaseAppIndex.getInstance(this.context).removeAll().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public final void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        Log.i("ENGAGE-AppIndexService", String.format(Locale.US, "App Index Task: Status=Success, Event=%s", new Object[]{"Index_Purge"}));
                        // The flag is set only on success, so a failed purge is tried again on the
                        // next onCancel. On failure nothing is scheduled at all.
                        EnginePreferences.getInstance(AppIndexService.this.context).putBoolean("appIndexPurged", true);
                        AppIndexJobIntentService.schedule(AppIndexService.this.context);
                        return;
                    }
                    Log.e("ENGAGE-AppIndexService", String.format(Locale.US, "App Index Task: Status=Failed, Event=%s", new Object[]{"Index_Purge"}), task.getException());
                }
            });
        }
    }

    @Override
    public final void onComplete2() {
        // The fetch is wrapped in an EngageTask tagged APP_INDEX_UPDATE and handed to Engage's
        // queue. The request is built inside run, so the URL and headers are read when the task
        // runs, not when it is queued.
        Engage.EngageTask engageTask = new Engage.EngageTask(new Runnable() {
            @Override
            public final void run() {
                // The result has the form <api url>/app/index/v1/<app name>.
                final String indexUrl = String.format("%s/app/index/v1/%s", new Object[]{EngageUtil.getApiUrl(), EngageUtil.getAppName(AppIndexService.this.context)});
                Log.i("ENGAGE-AppIndexService", "Updating app index");
                // The runnable is captured so the 401 handler below can queue the same work again.
                final Runnable runnable = this;
                ApiHelper.getInstance(AppIndexService.this.context).getRequestQueue().add(new JsonObjectRequest(Request.Method.GET, indexUrl, null, new Response.Listener<JSONObject>() {
                    @Override
                    public final void onResponse(JSONObject response) {
                        final List<AppIndexItem> items;
                        String.format(Locale.US, "App Index Items: Response=%s", new Object[]{response});
                        // The last index date is recorded as soon as any response arrives, before
                        // parsing, so a malformed body still counts as an attempt.
                        EnginePreferences.getInstance(AppIndexService.this.context).setLastIndexDateNow();
                        try {
                            // getJSONArray throws when "items" is missing. The catch below then
                            // logs the error and nothing is removed, updated or saved.
                            JSONArray itemsJson = response.getJSONArray("items");
                            items = new ArrayList<>();
                            for (int i = 0; i < itemsJson.length(); i++) {
                                // One item that fails to parse aborts the whole batch. Because
                                // removal comes after this loop, nothing is removed either.
                                items.add(AppIndexItem.fromJson(itemsJson.getJSONObject(i)));
                            }
                            // This must run before setAppIndexItems, because it compares the new
                            // list with the list saved by the previous fetch.
                            AppIndexService.this.removeStaleItems(items);
                            // With an empty list nothing changes. removeStaleItems also skips
                            // empty lists, so an empty response leaves both the index and the
                            // saved list as they were.
                            if (items.size() > 0) {
                                for (AppIndexItem appIndexItem : items) {
                                    Indexable.Builder builder = new Indexable.Builder().setId(appIndexItem.id).setName(appIndexItem.title).setDescription(appIndexItem.description).setUrl(appIndexItem.smartLinkUrl);
                                    if (!TextUtils.isEmpty(appIndexItem.contentUrl)) {
                                        builder.setSameAs(appIndexItem.contentUrl);
                                    }
                                    if (!TextUtils.isEmpty(appIndexItem.imageUrl)) {
                                        builder.setImage(appIndexItem.imageUrl);
                                    }
                                    String[] keywords = appIndexItem.keywords;
                                    if (keywords != null && keywords.length > 0) {
                                        builder.setKeywords(keywords);
                                    }
                                    Indexable indexable = builder.build();
                                    // Each item gets its own update call and listener. The loop
                                    // does not wait for these calls before saving the list.
                                    FirebaseAppIndex.getInstance(AppIndexService.this.context).update(new Indexable[]{indexable})
                                            .addOnCompleteListener(new AppIndexListener(appIndexItem.smartLinkUrl, "Index_Update"));
                                }
                                // The saved list reflects the server response, not the updates
                                // Firebase has confirmed.
                                EnginePreferences.getInstance(AppIndexService.this.context).setAppIndexItems(items);
                            }
                        } catch (Exception e) {
                            Log.e("ENGAGE-AppIndexService", "Failed to process app index items", e);
                        }
                    }
                }, new com.android.volley.Response.ErrorListener() {
                    @Override
                    public final void onErrorResponse(VolleyError volleyError) {
                        Log.w("ENGAGE-AppIndexService", "Error retrieving App Index Items", volleyError);
                        // Connection and timeout errors leave the last index date unchanged.
                        if ((volleyError instanceof NoConnectionError) || (volleyError instanceof TimeoutError)) {
                            return;
                        }
                        // An error with no network response still records the last index date.
                        // HTTP errors other than 401 record nothing.
                        if (volleyError == null || volleyError.networkResponse == null) {
                            EnginePreferences.getInstance(AppIndexService.this.context).setLastIndexDateNow();
                        } else if (volleyError.networkResponse.statusCode == 401) {
                            // Drop the rejected token and retry the update
                            EnginePreferences.getInstance(AppIndexService.this.context).remove2("authToken");
                            // Re-queuing the captured runnable builds a fresh request, whose
                            // headers come from ApiHelper after the token has been removed.
                            Engage.EngageTask engageTask = new Engage.EngageTask(runnable);
                            engageTask.jobType = Constants.Engage.RequestType.APP_INDEX_UPDATE;
                            Engage.enqueueTask(engageTask);
                        }
                    }
                }) {
                    @Override
                    public final Map<String, String> getHeaders() {
                        // Headers are read from ApiHelper for each request, not cached in this
                        // class.
                        return ApiHelper.getInstance(AppIndexService.this.context).getHeaders();
                    }
                });
            }
        });
        engageTask.jobType = Constants.Engage.RequestType.APP_INDEX_UPDATE;
        Engage.enqueueTask(engageTask);
    }

    @Override
    public final void onError(String url) {
        // A null or empty URL does nothing.
        if (!TextUtils.isEmpty(url)) {
            Action action = null;
            // The incoming URL loses both its scheme and its query, while each stored smart link
            // URL loses only its scheme. The comparison ignores case, and the first match wins.
            String strippedUrl = EngageUtil.stripQuery(EngageUtil.stripScheme(url));
            for (AppIndexItem appIndexItem : EnginePreferences.getInstance(this.context).getAppIndexItems()) {
                if (strippedUrl.equalsIgnoreCase(EngageUtil.stripScheme(appIndexItem.smartLinkUrl))) {
                    action = Actions.newView(appIndexItem.title, appIndexItem.smartLinkUrl);
                    String.format(Locale.US, "Built Firebase App Index Action: Url=%s, Title=%s", new Object[]{strippedUrl, appIndexItem.title});
                    break;
                }
            }
            if (action != null) {
                // Only a URL that matched a stored item reports an action. Unmatched URLs are
                // silently ignored.
                Task endTask = FirebaseUserActions.getInstance(this.context).end(action);
                Log.i("ENGAGE-AppIndexService", String.format(Locale.US, "Tracking Firebase App Index Action: Url=%s", new Object[]{url}));
                // The listener is tagged with the URL minus its query string.
                endTask.addOnCompleteListener(new AppIndexListener(EngageUtil.stripQuery(url), "Track_Action"));
            }
        }
    }

    /**
     * Removes from Firebase the smart link URL of each stored item whose id is missing from the
     * new list. For example, stored ids A, B, C and new ids A, C remove only B's URL. An empty new
     * list removes nothing, so an empty response never wipes the index.
     */
    final void removeStaleItems(List<AppIndexItem> list) {
        if (list.size() != 0) {
            List<AppIndexItem> appIndexItems = EnginePreferences.getInstance(this.context).getAppIndexItems();
            if (appIndexItems.size() > 0) {
                List<String> removedUrls = new ArrayList<>();
                for (AppIndexItem appItem : appIndexItems) {
                    if (findItem(appItem.id, list) == null) {
                        removedUrls.add(appItem.smartLinkUrl);
                        FirebaseAppIndex.getInstance(this.context).remove(new String[]{appItem.smartLinkUrl}).addOnCompleteListener(new AppIndexListener(appItem.smartLinkUrl, "Index_Delete"));
                    }
                }
                String.format(Locale.US, "Removing Count=%d App Index Items", new Object[]{Integer.valueOf(removedUrls.size())});
            }
        }
    }

    // Returns the item with the given id, or null when the list has none
    private static AppIndexItem findItem(String id, List<AppIndexItem> list) {
        if (list != null && list.size() > 0) {
            for (AppIndexItem appItem : list) {
                // Ids are matched exactly, with case counting.
                if (id.equals(appItem.id)) {
                    return appItem;
                }
            }
        }
        return null;
    }
}
