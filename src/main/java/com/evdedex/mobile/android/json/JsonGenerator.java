package com.evdedex.mobile.android.json;

import com.evdedex.mobile.android.model.AnswerEntry;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.service.ServiceHelper;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.b.a_2;
import org.b.b;
import org.b.c;

public class JsonGenerator
{
  /**
   * Builds the visit request body. Optional environment fields are left out when null rather than
   * sent empty. An empty visitorId asks the server to assign one, and an empty ssoKey is not sent.
   */
  public static String generateVisitRequest(LPMobileEnvironment environment, Map<String, Object> extras, String visitId, String visitorId, String ssoKey)
    throws b
  {
    c request = new c();
    if (environment.getSdkVersion() != null)
      request.a("sdk_version", (Object) environment.getSdkVersion());
    request.a("platform_version", (Object) environment.getPlatformVersion());
    request.a("platform_release", (Object) environment.getReleaseVersion());
    c extrasJson = new c();
    request.a("extras", extrasJson);
    Iterator keyIterator = extras.keySet().iterator();
    while (keyIterator.hasNext())
    {
      Object key = keyIterator.next();
      Object value = extras.get(key);
      // Only String keys whose value passes validDataType are copied, and always as the value's
      // string form, so 3 and "3" are sent the same way. Other entries are dropped without notice.
      if (((key instanceof String)) && (validDataType(value)))
        extrasJson.a(key.toString(), (Object) value.toString());
    }
    c detectedSettings = new c();
    if (environment.getLocale() != null)
      detectedSettings.a("locale", (Object) environment.getLocale());
    if (environment.getConnectionType() != null)
      detectedSettings.a("connection_type", (Object) environment.getConnectionType());
    if (environment.getPush() != null)
      detectedSettings.a("push", environment.getPush());
    if (environment.getJailBroken() != null)
      detectedSettings.a("jailbroken", environment.getJailBroken());
    if (environment.getLocationServices() != null)
      detectedSettings.a("location_services", (Object) (environment.getLocationServices().booleanValue() ? "enabled" : "disabled"));
    if (environment.getTzOffset() != null)
      detectedSettings.a("tz_offset", (Object) environment.getTzOffset());
    if (environment.getDistributionType() != null)
      detectedSettings.a("distribution_type", (Object) environment.getDistributionType());
    // Location is sent only when both coordinates are known; one coordinate alone is dropped.
    if ((environment.getLongitude() != null) && (environment.getLatitude() != null))
    {
      c location = new c();
      location.a("longitude", (Object) environment.getLongitude());
      location.a("latitude", (Object) environment.getLatitude());
      detectedSettings.a("location", location);
    }
    // The flag is present only when accessibility is active; otherwise the key is left out.
    if (environment.isAccessibilityActive())
      detectedSettings.b("voiceover_enabled", true);
    // Detected settings are nested inside "extras", not placed at the top level of the request.
    extrasJson.a("detected_settings", detectedSettings);
    if (environment.getDeviceID() != null)
      request.a("device_id", (Object) environment.getDeviceID());
    if (environment.getDeviceType() != null)
      request.a("device_type", (Object) environment.getDeviceType());
    if (environment.getAppID() != null)
      request.a("app_id", (Object) environment.getAppID());
    if (environment.getPlatform() != null)
      request.a("platform", (Object) environment.getPlatform());
    if (visitId != null)
      request.a("visit_id", (Object) visitId);
    // Skill and site id are sent together, keyed only on the current skill being set.
    if (environment.getCurrentSkill() != null)
    {
      request.a("skill", (Object) environment.getCurrentSkill());
      request.a("site_id", (Object) environment.getCurrentAccount());
    }
    request.a("language", (Object) Locale.getDefault().getLanguage());
    request.a("strings_hash", (Object) environment.getLocalizedHashStr());
    request.a("branding_md5", (Object) environment.getBrandingHashStr());
    // No visitor id yet, so this request also asks for one.
    if (ServiceHelper.isEmpty(visitorId))
      request.b("request_visitor_id", true);
    if (!ServiceHelper.isEmpty(ssoKey))
      request.a("sso_key", (Object) ssoKey);
    return request.toString();
  }

  public static String generateChatLineRequest(String text)
    throws b
  {
    c request = new c();
    request.a("text", (Object) text);
    return request.toString();
  }

  public static String generatePciFormRequest(String tokenUrl, String formSessionId)
    throws b
  {
    c request = new c();
    request.a("token_url", (Object) tokenUrl);
    request.a("form_session_id", (Object) formSessionId);
    return request.toString();
  }

  public static String generateChatHistoryRequest(String emailAddresses)
    throws b
  {
    c request = new c();
    request.a("email_addresses", (Object) emailAddresses);
    return request.toString();
  }

  /**
   * Lists the client features this SDK announces to the server.
   */
  public static String generateCapabilitiesRequest()
    throws b
  {
    c request = new c();
    a_2 capabilities = new a_2();
    capabilities.a((Object) "show_leavemessage");
    capabilities.a((Object) "auto_queue");
    capabilities.a((Object) "show_infomessage");
    capabilities.a((Object) "pci_forms");
    request.a("capabilities", capabilities);
    return request.toString();
  }

  public static String generateFunnelRequest(String currentState)
    throws b
  {
    c funnel = new c();
    funnel.a("current_state", (Object) currentState);
    c request = new c();
    request.a("button_funnel", funnel);
    return request.toString();
  }

  /**
   * Only these five boxed types are accepted. Float, Short, Character and collections fail and are
   * left out of extras.
   */
  private static boolean validDataType(Object value)
  {
    return ((value instanceof String)) || ((value instanceof Double)) || ((value instanceof Boolean)) || ((value instanceof Integer)) || ((value instanceof Long));
  }

  /**
   * Only visible questions are included. Text field and text area questions send their last value.
   * Every other type sends the labels of its checked entries, which may be an empty list. The
   * outer key is the survey type's toString() lower-cased.
   */
  public static String generateSurveyResponse(Survey survey)
    throws b
  {
    c surveyJson = new c();
    a_2 questions = new a_2();
    Iterator questionIterator = survey.getQuestions().iterator();
    while (questionIterator.hasNext())
    {
      SurveyQuestion question = (SurveyQuestion)questionIterator.next();
      if (question.isVisible())
      {
        c questionJson = new c();
        questionJson.a("question_id", (Object) question.getId());
        if ((question.getType() == SurveyQuestion.Type.TEXT_FIELD) || (question.getType() == SurveyQuestion.Type.TEXT_AREA))
        {
          questionJson.a("answer", (Object) question.getLastValue());
        }
        else
        {
          a_2 answers = new a_2();
          Iterator entryIterator = question.getEntries().iterator();
          while (entryIterator.hasNext())
          {
            AnswerEntry entry = (AnswerEntry)entryIterator.next();
            if (entry.isChecked())
              answers.a((Object) entry.getLabel());
          }
          questionJson.a("answer", answers);
        }
        questions.a(questionJson);
      }
    }
    surveyJson.b("id", survey.getId());
    surveyJson.a("questions", questions);
    c response = new c();
    response.a(survey.getType().toString().toLowerCase(), surveyJson);
    return response.toString();
  }
}
