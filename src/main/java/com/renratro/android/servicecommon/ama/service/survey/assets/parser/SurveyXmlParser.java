package com.renratro.android.servicecommon.ama.service.survey.assets.parser;

import android.util.Xml;

import com.renratro.android.servicecommon.ama.survey.reporting.AppRatingOptions;
import com.renratro.android.servicecommon.ama.survey.reporting.Survey;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyQuestion2;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyQuestionTypes;
import com.renratro.android.servicecommon.ama.survey.reporting.SurveyTrigger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads survey definitions:
 * {@code <surveys><survey id trigger><question id type required text><option id>JSON</option>...}
 * and hands the surveys to its listener.
 */
public class SurveyXmlParser
{
    public interface Listener
    {
        void onSurveysLoaded(List<Survey> surveys);

        void onFinished();
    }

    private final Listener listener;

    public SurveyXmlParser(Listener listener)
    {
        this.listener = listener;
    }

    public void parse(InputStream in) throws IOException
    {
        List<Survey> surveys = new ArrayList<Survey>();
        try
        {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(in, null);
            int surveyId = 0;
            String trigger = null;
            List<SurveyQuestion2> questions = null;
            int questionId = 0;
            SurveyQuestionTypes type = null;
            String text = null;
            boolean required = false;
            List<AppRatingOptions> options = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next())
            {
                String tag = parser.getName();
                if (event == XmlPullParser.START_TAG && "survey".equals(tag))
                {
                    surveyId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                    trigger = parser.getAttributeValue(null, "trigger");
                    questions = new ArrayList<SurveyQuestion2>();
                }
                else if (event == XmlPullParser.START_TAG && "question".equals(tag))
                {
                    questionId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                    type = SurveyQuestionTypes.valueOf(parser.getAttributeValue(null, "type"));
                    text = parser.getAttributeValue(null, "text");
                    required = Boolean.parseBoolean(parser.getAttributeValue(null, "required"));
                    options = new ArrayList<AppRatingOptions>();
                }
                else if (event == XmlPullParser.START_TAG && "option".equals(tag))
                {
                    int optionId = Integer.parseInt(parser.getAttributeValue(null, "id"));
                    options.add(new AppRatingOptions(questionId, optionId, type, parser.nextText().trim()));
                }
                else if (event == XmlPullParser.END_TAG && "question".equals(tag))
                {
                    questions.add(new SurveyQuestion2(questionId, type, text, required, options));
                }
                else if (event == XmlPullParser.END_TAG && "survey".equals(tag))
                {
                    surveys.add(new Survey(surveyId, new SurveyTrigger(trigger), questions));
                }
            }
        }
        catch (XmlPullParserException e)
        {
            throw new IOException("survey definitions are not well-formed", e);
        }
        listener.onSurveysLoaded(surveys);
        listener.onFinished();
    }
}
