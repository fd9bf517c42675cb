/*
 * Shows the screen that follows a stopped alarm and lets the user leave it. onCreate sets up a
 * title-less layout and header, then fills the paragraph with the stored source name. It attaches
 * click listeners to whichever close and main-menu buttons the layout has, then calls the
 * onPostCreate hook. Two exits are offered: getApplicationHeaderView goes to the home activity
 * resolved through ServiceLocator, and goHome goes to the device home screen. Each exit first
 * tries to send an alarm-success survey event carrying its intent, and only when that returns
 * false does it start the intent itself and finish.
 */
package com.renratro.android.alarm.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.renratro.android.alarm.AlarmResources.IdResources;
import com.renratro.android.alarm.AlarmResources.LayoutResources;
import com.renratro.android.alarm.AlarmResources.StringResources;
import com.renratro.android.app.settings.AppSettings;
import com.renratro.android.common.activity.beans.HomeActivity;
import com.renratro.android.common.header.BaseActivityWithApplicationHeader;
import com.renratro.android.common.util.SurveyEventSender;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyEventTypes;
import com.renratro.android.util.locator.ServiceLocator;

public class AlarmFinishedActivity extends BaseActivityWithApplicationHeader
{
    /**
     * Assigned in onCreate before updateParagraph runs, because getSourceName reads from it; it is
     * null before then.
     */
    protected AppSettings appSettings;

    //region Lifecycle
    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        // Window features must be requested before setContentView, or Android throws when the
        // feature is requested after content is added.
        requestNoTitle();
        setContentView( getLayoutId() );
        updateHeader( false, true, true );
        appSettings = AppSettings.getInstance( getApplicationContext() );

        updateParagraph();

        // The button getters use findViewById, which returns null when the layout has no such
        // view, so a layout without a button just gets no listener.
        if ( getCloseButton() != null )
        {
            getCloseButton().setOnClickListener( new CloseClickListener( this ) );
        }

        if ( getMainMenuButton() != null )
        {
            getMainMenuButton().setOnClickListener( new MainMenuClickListener( this ) );
        }

        // Runs last, so an override sees the views, header, paragraph and listeners already in
        // place.
        onPostCreate();
    }

    protected void requestNoTitle() {
        requestWindowFeature( Window.FEATURE_NO_TITLE );
    }

    /**
     * Override to add any child-specific code.
     */
    protected void onPostCreate()
    {
    }

    //endregion

    //region UI Setup

    protected void getApplicationHeaderView()
    {
        // FLAG_ACTIVITY_CLEAR_TOP brings an existing instance of the resolved home activity
        // forward and removes activities stacked above it.
        Class<?> homeActivityClass = ServiceLocator.getInstance().getImplementation( HomeActivity.class );
        Intent intent = new Intent( getApplicationContext(), homeActivityClass );
        intent.addFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

        // When the survey is sent, the intent goes to SurveyEventSender instead, and this method
        // neither starts it nor finishes the activity.
        if ( ! trySendSurvey( intent ) )
        {
            startActivity( intent );
            finish();
        }
    }

    protected void goHome()
    {
        Intent intent = new Intent( Intent.ACTION_MAIN );
        intent.addCategory( Intent.CATEGORY_HOME );

        if ( ! trySendSurvey( intent ) )
        {
            startActivity( intent );
            finish();
        }
    }

    private boolean trySendSurvey( Intent intent )
    {
        boolean sentSurvey = false;
        // SoundAlarmActivity forwards its own source extra under this key when it opens this
        // screen.
        String source = getIntent().getStringExtra( "com.renratro.android.extracommand.source" );

        // A survey is attempted only for a non-null source other than "csp"; for example, a null
        // source returns false, and the caller then navigates directly.
        if ( null != source && ! "csp".equals( source ) )
        {
            SurveyEventSender sender = new SurveyEventSender( getApplicationContext(), SurveyEventTypes.ALARM_SUCCESS, intent, "soundalert" );
            sentSurvey = sender.send();
        }

        return sentSurvey;
    }

    public int getLayoutId()
    {
        return LayoutResources.alarm_stopped;
    }

    public void updateParagraph()
    {
        // The paragraph shows only when both resource ids are positive and a source name exists.
        // If the name is null, the view is set to GONE. If getParagraphId returns 0, neither
        // branch touches any view.
        if ( getParagraphId() > 0 && getParagraphFormatId() > 0 && getSourceName() != null )
        {
            findViewById( getParagraphId() ).setVisibility( View.VISIBLE );
            TextView paragraph = findViewById( getParagraphId() );
            // The source name is substituted into the format string as its first argument.
            paragraph.setText( getString( getParagraphFormatId(), getSourceName() ) );
        }
        else if ( getParagraphId() > 0 )
        {
            findViewById( getParagraphId() ).setVisibility( View.GONE );
        }
    }

    protected String getSourceName()
    {
        return appSettings.getSourceName();
    }

    protected Button getCloseButton()
    {
        return findViewById( IdResources.alarm_stop_close_button );
    }

    protected Button getMainMenuButton()
    {
        return findViewById( IdResources.alarm_stop_mainmenu_button );
    }

    protected int getParagraphId()
    {
        return IdResources.alarm_stop_general_paragraph;
    }

    protected int getParagraphFormatId()
    {
        return StringResources.alarm_stop_general_paragraph;
    }

    //endregion

}
