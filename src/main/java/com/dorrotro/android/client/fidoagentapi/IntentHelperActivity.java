/*
 * Runs one round trip to an external UAF handler on behalf of an ICommunicationClientResponse held
 * by ActivityStarter. On the first creation for an intent (state New), onCreate registers itself
 * with ActivityStarter and passes a copy of the intent's extras to UafAppSdkIntent.
 * onActivityResult turns the returned intent into a FidoOut, delivers it to the callback, calls
 * ActivityStarter.setResult and finishes with no animation. The ActivityStarter state stored in
 * the activity's own intent decides each branch.
 */
package com.dorrotro.android.client.fidoagentapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class IntentHelperActivity extends Activity
{
    /**
     * super is not called, so Back never closes the activity; it ends only through the finish()
     * calls below.
     */
    @Override
    public void onBackPressed()
    {
        // Ignore back button
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.d("IntentHelperActivity", "IntentHelperActivity onActivityResult(requestCode=" + requestCode
                + ", resultCode=" + resultCode + ")");

        // Only the Started state delivers a result. New throws an exception, and any other state
        // skips straight to finish() without calling the callback.
        if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.Started)
        {
            AppSDKException fidoException = null;
            FidoOut fidoOut;

            // Both OK and CANCELED are expected to carry a UAF response to parse; any other result
            // code becomes a PROTOCOL_ERROR FidoOut.
            if (resultCode == Activity.RESULT_OK || resultCode == Activity.RESULT_CANCELED)
            {
                fidoOut = UafIntentParser.parseUafResponseIntent(data);
                if (resultCode == Activity.RESULT_CANCELED)
                {
                	fidoException = fidoOut.fidoException;

                    if (fidoException != null)
                    {
                        // On cancel, a parsed FAILURE is replaced by a new CANCELED exception,
                        // while any other result type, or no exception at all, is kept as parsed.
                        if (fidoException.getResultType().equals(ResultType.FAILURE))
                        {
                            fidoOut.fidoException = new AppSDKException(ResultType.CANCELED);
                        }
                    }
                }
            }
            else
            {
                fidoOut = new FidoOut();
                fidoOut.fidoException = new AppSDKException(ResultType.PROTOCOL_ERROR, "invalid UAF response code: " + resultCode);
            }

            // The cast relies on the incoming data registered with ActivityStarter being the
            // client's response callback.
            ICommunicationClientResponse clientResponse = (ICommunicationClientResponse) ActivityStarter.getIncomingData(getIntent());

            Logger.i("IntentHelperActivity", "return from onActivity Result");
            clientResponse.onResponse(null, fidoOut);

            // This runs after the callback has received fidoOut.
            ActivityStarter.setResult(getIntent(),  null);

        }
        else if (ActivityStarter.getState(getIntent()) == ActivityStarter.State.New)
        {
            throw new IllegalStateException("Illegal ActivityStarter state, should call ActivityStarter.setActivity first");
        }

        // overridePendingTransition(0,0) right after finish() suppresses the exit animation.
        finish();
        overridePendingTransition(0,0);
    }

    @Override
    public void onConfigurationChanged(android.content.res.Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        Logger.d("IntentHelperActivity", "IntentHelperActivity onConfigurationChanged");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Intent intentOrg = getIntent();

        switch (ActivityStarter.getState(intentOrg))
        {
        case New:
            // The new instance registers before the message is processed, so the result that later
            // arrives in onActivityResult finds it registered.
            ActivityStarter.setActivity(this, intentOrg);

            Logger.d("IntentHelperActivity", "IntentHelperActivity onCreate");

            ICommunicationClientResponse clientResponse = (ICommunicationClientResponse) ActivityStarter.getIncomingData(intentOrg);

            Intent intent = new Intent();
            intent.putExtras(intentOrg);
            // The copy carries every extra of the original intent, and its flag suppresses the
            // launch animation.
            intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            Outcome outcome = UafAppSdkIntent.instance().processUAFMessage(this, intent);
            // Only NOT_INSTALLED is answered immediately; any other outcome leaves the activity
            // open until onActivityResult runs.
            if (outcome == Outcome.NOT_INSTALLED)
            {
                Logger.i("IntentHelperActivity", "Return not installed error");
                String fidoResponse = null;
                // The outcome is mapped to a result type, and fidoResponse stays null so the
                // client receives only the exception.
                AppSDKException fidoException = new AppSDKException(ResultType.fromOutcome(outcome));
                FidoOut fidoOut = new FidoOut();
                fidoOut.fidoResponse = fidoResponse;
                fidoOut.fidoException = fidoException;

                clientResponse.onResponse(null, fidoOut);
                ActivityStarter.setResult(getIntent(),  null);

                finish();
                overridePendingTransition(0,0);
            }
            break;
        case Started:
            // An instance created while the state is already Started re-registers itself and does
            // not send the UAF message again.
            ActivityStarter.setActivity(this, intentOrg);
            break;
        case Completed:
        	// In Completed state the result has already been delivered, so this instance ends at
        	// once without calling the callback.
        	Logger.e("IntentHelperActivity", "Activity had been recreated in Completed state and will be finished.");
        	finish();
            overridePendingTransition(0, 0);
            return;
        default:
        	break;
        }

    }
}
