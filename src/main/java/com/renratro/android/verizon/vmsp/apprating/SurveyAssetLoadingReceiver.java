/*
 * Loads the survey definitions bundled in the survey.xml asset whenever this receiver gets a
 * broadcast, and registers them for reporting. onReceive opens the asset and passes it to
 * SurveyXmlParser together with an AssetSurveyListener. The parser calls back with the parsed
 * list. The listener clears the pending set in ReportingManager, then adds each survey that the
 * manager still reports as pending. For each added survey that SurveyStateStore deems eligible, it
 * also records a trigger.
 */
package com.renratro.android.verizon.vmsp.apprating;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.renratro.android.servicecommon.ama.reporting.ReportingManager;
import com.renratro.android.servicecommon.ama.reporting.SurveyStateStore;
import com.renratro.android.servicecommon.ama.service.survey.assets.parser.SurveyXmlParser;
import com.renratro.android.servicecommon.ama.survey.reporting.Survey;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import org.apache.commons.io.IOUtils;

public class SurveyAssetLoadingReceiver extends BroadcastReceiver
{
	@Override
	public void onReceive(Context context, Intent intent)
	{
		Log.d("AppRating", "Survey Asset Loading started");
		// Declared outside the try so the finally block can reach it; it stays null if open fails,
		// which closeQuietly accepts.
		InputStream is = null;
		try
		{
			is = context.getAssets().open("survey.xml");
			new SurveyXmlParser(new AssetSurveyListener(context)).parse(is);		
		}
		catch (IOException e)
		{
			// Every IOException lands here, whether from opening the asset or from parsing it, and
			// it is only logged.
			Log.w("AppRating", "survey.xml not found");
			e.printStackTrace();
		}
		finally
		{
			IOUtils.closeQuietly(is);
		}
	}

	/**
	 * Listener for Survey Assets
	 */
	private final class AssetSurveyListener implements SurveyXmlParser.Listener
	{
		final Context context;
		
		public AssetSurveyListener(Context context)
		{
			this.context = context;
		}
		
		@Override
		public final void onSurveysLoaded(List<Survey> surveys)
		{
			final ReportingManager sc = ReportingManager.getInstance(context.getApplicationContext());
			final SurveyStateStore sss = SurveyStateStore.getInstance(context.getApplicationContext());
			sc.clearPending();
			
			for (Survey survey : surveys)
			{
				int surveyId = survey.getID();
				if (!sc.isPending(surveyId))
				{
					continue;
				}

				sc.addSurvey(survey);
				// Ineligible surveys are still added to the reporting manager; only eligible ones
				// get their trigger value stored as triggered.
				if (sss.isSurveyEligible(surveyId))
				{
					sss.markTriggered(surveyId, survey.getSurveyTrigger().getTriggerValue());
				}
			}

		}
		
		@Override
		public final void onFinished()
		{
		}
	}
	
}
