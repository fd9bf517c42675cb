/*
 * Builds the JSON request bodies the SDK sends to the server and returns each one as a string,
 * using org.json objects. Each static method stands alone, shares no state and can be called in
 * any order. generateVisitRequest does the most work: it copies device and app facts from an
 * LPMobileEnvironment, filters caller extras through validDataType, and nests a detected-settings
 * object inside those extras. generateSurveyResponse walks a Survey's questions and answer entries
 * to report what the user entered or checked.
 */
package com.evdedex.mobile.android.json;

import com.evdedex.mobile.android.model.AnswerEntry;
import com.evdedex.mobile.android.model.LPMobileEnvironment;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.service.ServiceHelper;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonGenerator
{
  /**
   * Most top-level fields are added only when their getter returns non-null, but platform_version,
   * platform_release, language, strings_hash and branding_md5 are put unconditionally.
   */
  public static String generateVisitRequest(LPMobileEnvironment environment, Map<String, Object> extras, String visitId, String visitorId, String ssoKey)
    throws JSONException
  {
    JSONObject request = new JSONObject();
    if (environment.getSdkVersion() != null)
      request.put("sdk_version", environment.getSdkVersion());
    request.put("platform_version", environment.getPlatformVersion());
    request.put("platform_release", environment.getReleaseVersion());
    JSONObject extrasJson = new JSONObject();
    // The extras object is attached before it is filled; the request holds a reference to it, so
    // the puts that follow still show up in the output string.
    request.put("extras", extrasJson);
    // An entry is kept only when its key is a String and its value passes validDataType, and the
    // value is always sent as text: an Integer 5 becomes "5" and a Boolean true becomes "true". A
    // null value fails the instanceof checks and is dropped.
    Iterator keyIterator = extras.keySet().iterator();
    while (keyIterator.hasNext())
    {
      Object key = keyIterator.next();
      Object value = extras.get(key);
      if (((key instanceof String)) && (validDataType(value)))
        extrasJson.put(key.toString(), value.toString());
    }
    JSONObject detectedSettings = new JSONObject();
    if (environment.getLocale() != null)
      detectedSettings.put("locale", environment.getLocale());
    if (environment.getConnectionType() != null)
      detectedSettings.put("connection_type", environment.getConnectionType());
    if (environment.getPush() != null)
      detectedSettings.put("push", environment.getPush());
    if (environment.getJailBroken() != null)
      detectedSettings.put("jailbroken", environment.getJailBroken());
    // The Boolean flag is turned into the words "enabled" or "disabled" rather than sent as true
    // or false.
    if (environment.getLocationServices() != null)
      detectedSettings.put("location_services", (environment.getLocationServices().booleanValue() ? "enabled" : "disabled"));
    if (environment.getTzOffset() != null)
      detectedSettings.put("tz_offset", environment.getTzOffset());
    if (environment.getDistributionType() != null)
      detectedSettings.put("distribution_type", environment.getDistributionType());
    // A location object is sent only when both coordinates are present; one coordinate alone is
    // ignored.
    if ((environment.getLongitude() != null) && (environment.getLatitude() != null))
    {
      JSONObject location = new JSONObject();
      location.put("longitude", environment.getLongitude());
      location.put("latitude", environment.getLatitude());
      detectedSettings.put("location", location);
    }
    // This key is added only when accessibility is active, so the server never receives an
    // explicit false.
    if (environment.isAccessibilityActive())
      detectedSettings.put("voiceover_enabled", true);
    // detected_settings lives inside extras, not at the top level, and it is put after the
    // caller's extras, so a caller extra with the same key is replaced.
    extrasJson.put("detected_settings", detectedSettings);
    if (environment.getDeviceID() != null)
      request.put("device_id", environment.getDeviceID());
    if (environment.getDeviceType() != null)
      request.put("device_type", environment.getDeviceType());
    if (environment.getAppID() != null)
      request.put("app_id", environment.getAppID());
    if (environment.getPlatform() != null)
      request.put("platform", environment.getPlatform());
    if (visitId != null)
      request.put("visit_id", visitId);
    // site_id is sent only together with a skill, and only when a current skill is set.
    if (environment.getCurrentSkill() != null)
    {
      request.put("skill", environment.getCurrentSkill());
      request.put("site_id", environment.getCurrentAccount());
    }
    request.put("language", Locale.getDefault().getLanguage());
    request.put("strings_hash", environment.getLocalizedHashStr());
    request.put("branding_md5", environment.getBrandingHashStr());
    // When no visitor id is known (ServiceHelper.isEmpty), the server is asked to issue one.
    if (ServiceHelper.isEmpty(visitorId))
      request.put("request_visitor_id", true);
    if (!ServiceHelper.isEmpty(ssoKey))
      request.put("sso_key", ssoKey);
    return request.toString();
  }

  public static String generateChatLineRequest(String text)
    throws JSONException
  {
    JSONObject request = new JSONObject();
    request.put("text", text);
    return request.toString();
  }

  public static String generatePciFormRequest(String tokenUrl, String formSessionId)
    throws JSONException
  {
    JSONObject request = new JSONObject();
    request.put("token_url", tokenUrl);
    request.put("form_session_id", formSessionId);
    return request.toString();
  }

  public static String generateChatHistoryRequest(String emailAddresses)
    throws JSONException
  {
    JSONObject request = new JSONObject();
    request.put("email_addresses", emailAddresses);
    return request.toString();
  }

  /**
   * Always sends the same four capability names, in this order, as a JSON array.
   */
  public static String generateCapabilitiesRequest()
    throws JSONException
  {
    JSONObject request = new JSONObject();
    JSONArray capabilities = new JSONArray();
    capabilities.put("show_leavemessage");
    capabilities.put("auto_queue");
    capabilities.put("show_infomessage");
    capabilities.put("pci_forms");
    request.put("capabilities", capabilities);
    return request.toString();
  }

  /**
   * The state is wrapped one level deep, for example state "x" gives
   * {"button_funnel":{"current_state":"x"}}.
   */
  public static String generateFunnelRequest(String currentState)
    throws JSONException
  {
    JSONObject funnel = new JSONObject();
    funnel.put("current_state", currentState);
    JSONObject request = new JSONObject();
    request.put("button_funnel", funnel);
    return request.toString();
  }

  /**
   * Only these five boxed types qualify; Float, Short, collections and null are rejected, which
   * keeps every accepted value easy to turn into text.
   */
  private static boolean validDataType(Object value)
  {
    return ((value instanceof String)) || ((value instanceof Double)) || ((value instanceof Boolean)) || ((value instanceof Integer)) || ((value instanceof Long));
  }

  /**
   * Only visible questions are reported. Text-field and text-area questions send their last value
   * as a single string; every other type sends an array with the labels of its checked entries,
   * which is empty when none are checked.
   */
  public static String generateSurveyResponse(Survey survey)
    throws JSONException
  {
    JSONObject surveyJson = new JSONObject();
    JSONArray questions = new JSONArray();
    Iterator questionIterator = survey.getQuestions().iterator();
    while (questionIterator.hasNext())
    {
      SurveyQuestion question = (SurveyQuestion)questionIterator.next();
      if (question.isVisible())
      {
        JSONObject questionJson = new JSONObject();
        questionJson.put("question_id", question.getId());
        if ((question.getType() == SurveyQuestion.Type.TEXT_FIELD) || (question.getType() == SurveyQuestion.Type.TEXT_AREA))
        {
          questionJson.put("answer", question.getLastValue());
        }
        else
        {
          JSONArray answers = new JSONArray();
          Iterator entryIterator = question.getEntries().iterator();
          while (entryIterator.hasNext())
          {
            AnswerEntry entry = (AnswerEntry)entryIterator.next();
            if (entry.isChecked())
              answers.put(entry.getLabel());
          }
          questionJson.put("answer", answers);
        }
        questions.put(questionJson);
      }
    }
    surveyJson.put("id", survey.getId());
    surveyJson.put("questions", questions);
    JSONObject response = new JSONObject();
    // The survey is wrapped under a key made from the lowercased toString of its type, so the
    // server can tell which kind of survey is answered.
    response.put(survey.getType().toString().toLowerCase(), surveyJson);
    return response.toString();
  }
}
