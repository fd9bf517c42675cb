/*
 * Shared base for receivers that turn recognized broadcasts into background work. handleBroadcast
 * resolves the action through QuaveVexIntents and hands the match to the subclass's handleIntent.
 * Subclasses then call startIntentService, which routes the action to one of two places: on
 * Android O and later it schedules a JobScheduler job run by VFWSchedulerService, and on older
 * releases it starts VZWService with the action's intent. Both targets dispatch on the same eight
 * actions, so a new action needs a branch in scheduleJob, a VZWSAndroidJob id and a case in each
 * service.
 */
package com.zenrivio.verizon.receivers;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PersistableBundle;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.BaseReceiver;
import com.zenrivio.verizon.services.VFWSchedulerService;
import com.zenrivio.verizon.services.VZWSAndroidJob;
import com.zenrivio.verizon.services.VZWService;
import com.ixsarix.utils.QuaveVexIntents;

/**
 * Passes on only broadcasts whose action QuaveVexIntents recognizes. Every other action is logged
 * and dropped before any subclass sees it.
 */
public abstract class VZWBaseReceiver extends BaseReceiver
{

    @Override
    protected void handleBroadcast( final Context context, final Intent intent )
    {
        // The runtime subclass name is the log tag, so each concrete receiver logs under its own
        // name.
        String logTag = getClass().getSimpleName();
        if (Logger.isLoggable(logTag, 3))
        {
            Logger.debug(logTag, "Intent: " + intent);
        }
        QuaveVexIntents incoming =
                QuaveVexIntents.getIntent(intent.getAction());
        if (incoming != null)
        {
            Logger.debug(logTag, "Intent action is listed in QuaveVexIntents, so handle it");
            handleIntent(context, incoming);
        }
        else
        {
            Logger.debug(logTag, "Intent action is NOT listed in QuaveVexIntents, so ignore it");
        }
    }

    /**
     * Handles the specific incoming intent in the subclass.
     *
     * @param app_context the context
     * @param wsa_intent the intent to be handled
     */
    protected abstract void handleIntent( final Context app_context,
                                          final QuaveVexIntents wsa_intent );

    /**
     * Does nothing for a null action. The SDK check picks the route: JobScheduler on Android O and
     * later, where starting services from the background is restricted, and startService with an
     * explicit VZWService component before that.
     */
    protected void startIntentService( final QuaveVexIntents action,
                                       final Context appContext )
    {
        if (action != null)
        {
            Logger.debug(getClass().getSimpleName(), "Starting service to handle intent: " + action);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                scheduleJob(action, appContext);
            } else {
                Intent work = action.getIntentObj(appContext);
                work.setClass(appContext, VZWService.class);
                appContext.startService(work);
            }
        }

    }

    /**
     * Maps the action to its fixed VZWSAndroidJob id and schedules a VFWSchedulerService job at
     * least 1000 ms later. JobScheduler replaces a pending job that has the same id, so repeated
     * broadcasts of one action before the job runs collapse into a single run.
     */
    private void scheduleJob(QuaveVexIntents action, Context context) {
        int jobId = -1;
        String oobeAction = null;
        // Resolves the action again from the action string of the intent it builds. For
        // SUW_COMPLETED, that same string is also what the job carries.
        QuaveVexIntents isSUWCompleted = QuaveVexIntents.getIntent(action.getIntentObj(context).getAction());

        switch (isSUWCompleted){
            case SYS_BOOT_COMPLETED: {
                jobId = VZWSAndroidJob.HANDLE_SYS_BOOT_COMPLETED.getId();
                break;
            }
            case EULA_REJECT_NOTIFICATION: {
                jobId = VZWSAndroidJob.HANDLE_EULA_REJECT_NOTIFICATION.getId();
                break;
            }
            case POST_TRIAL_EXPIRY_NOTIFICATION: {
                jobId = VZWSAndroidJob.HANDLE_POST_TRIAL_EXPIRY_NOTIFICATION.getId();
                break;
            }
            case EULA_ACCEPT_NOTIFICATION: {
                jobId = VZWSAndroidJob.HANDLE_EULA_ACCEPT_NOTIFICATION.getId();
                break;
            }
            case REMIND_ME_LATER_NOTIFICATION: {
                jobId = VZWSAndroidJob.HANDLE_REMIND_ME_LATER_NOTIFICATION.getId();
                break;
            }
            case OOBE_RETRY_BROADCAST: {
                jobId = VZWSAndroidJob.HANDLE_OOBE_RETRY_BROADCAST.getId();
                break;
            }
            case ACTION_SIM_STATE_CHANGED: {
                jobId = VZWSAndroidJob.HANDLE_ACTION_SIM_STATE_CHANGED.getId();
                break;
            }
            case SUW_COMPLETED: {
                // Only this case passes the action string on, in the job's extras under "action".
                // VFWSchedulerService rebuilds the intent for SuwCompleteStore from that string,
                // while the other jobs need nothing beyond their id.
                oobeAction = action.getIntentObj(context).getAction();
                jobId = VZWSAndroidJob.HANDLE_SUW_COMPLETED.getId();
                break;
            }
        }

        ComponentName serviceComponent = new ComponentName(context, VFWSchedulerService.class);
        JobInfo.Builder jobInfoBuilder = new JobInfo.Builder(jobId, serviceComponent)
                .setMinimumLatency(1000);

        // Jobs without an action get no extras, so onStartJob reads a null action for them.
        if (oobeAction != null) {
            PersistableBundle persistableBundle = new PersistableBundle();
            persistableBundle.putString("action", oobeAction);
            jobInfoBuilder.setExtras(persistableBundle);
        }

        JobInfo myJobInfo = jobInfoBuilder.build();
        JobScheduler jobScheduler = context.getSystemService(JobScheduler.class);
        jobScheduler.schedule(myJobInfo);

    }
}
