/*
 * Reads JSON responses from the server and turns them into SDK model objects. parseVisitResponse
 * returns nothing; it writes into the visit and app settings held by VisitService, merges
 * per-account skill availability into the visit's existing map, and may choose the current account
 * and skill. parseIntroResponse and parseSSOKeyResponse return their results directly. Survey
 * parsing runs parseSurveyResponse to parseSurveyQuestions to parseSurveyQuestion to
 * parseEntriesSurvey to parseEntrySurvey, passing one hiddenLogicIds list down so that every entry
 * of every question can add to it.
 */
package com.evdedex.mobile.android.json;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.AnswerEntry;
import com.evdedex.mobile.android.model.Branding;
import com.evdedex.mobile.android.model.LPMobileAppSettings;
import com.evdedex.mobile.android.model.LPMobileVisit;
import com.evdedex.mobile.android.model.LocalizedStrings;
import com.evdedex.mobile.android.model.Skill;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.networking.chat.IntroChatResponse;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.service.visit.VisitService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonParser
{
  private static final String F_BUTTON_VISIBILITY = "button_visibility";
  private static final String F_NEXT_INTERVAL = "next_interval";
  private static final String F_CONTINUE_URL = "continue_url";
  private static final String F_VISIT_ID = "visit_id";
  private static final String F_VISITOR_ID = "visitor_id";
  private static final String F_LOCALIZED_STRINGS_NAME = "strings";
  private static final String F_LOCALIZED_LANGUAGE_NAME = "langauge";
  private static final String F_LOCALIZED_NAME = "localized_strings";
  private static final String F_BRANDING_NAME = "branding";
  private static final String F_BRANDING_HASH_NAME = "branding_md5";
  private static final String F_BUTTON_TEXT_COLOR = "button_text_color";
  private static final String F_BUTTON_TEXT = "button_text";
  private static final String F_BUTTON_TINT = "button_tint";
  private static final String F_SKILLS = "skills";
  private static final String F_SKILLS_ACCOUNTS = "accounts";
  private static final String F_WELCOME_TEXT = "welcome_text";
  private static final String F_MASK_NAME = "mask_cc";
  private static final String F_PCIFORM_URL_NAME = "pciform_url";
  private static final String F_SSE_URL_NAME = "sse_url";
  private static final String F_TYPE_NAME = "type";
  private static final String F_POST_URL_NAME = "post_url";
  private static final String F_MEDIA_URL_NAME = "media_url";
  private static final String F_ENGAGEMENT_ID_NAME = "engagement_id";
  private static final String F_SSO_KEY = "ssoKey";
  private static final String F_BUTTON = "button";
  private static final String F_POPUP_CHAT = "popup_chat";
  private static final String F_ENABLED = "enabled";
  private static final String F_DEFAULT = "default";

  /**
   * Setters are called as each key is read, so if a later key is malformed, the updates already
   * made stay applied. Only a JSONException is caught, and it is rethrown as a plain Exception
   * after logging the raw response.
   */
  public static void parseVisitResponse(String response)
    throws Exception
  {
    try
    {
      JSONObject json = new JSONObject(response);
      // The shared visit and settings objects are changed in place; each key is guarded by has(),
      // so an absent key keeps the value from an earlier response.
      LPMobileVisit visit = VisitService.getCurrentVisit();
      LPMobileAppSettings appSettings = VisitService.getAppSettings();
      if (json.has("visit_id"))
        visit.setVisitID(json.getString("visit_id"));
      if (json.has("visitor_id"))
        appSettings.setVisitorID(json.getString("visitor_id"));
      if (json.has("next_interval"))
        visit.setNextInterval(json.getInt("next_interval"));
      if (json.has("continue_url"))
        visit.setContinueURL(json.getString("continue_url"));
      if (json.has("button_text"))
        appSettings.setButtonText(json.getString("button_text"));
      if (json.has("button_text_color"))
        appSettings.setButtonTextColor(json.getString("button_text_color"));
      if (json.has("button_tint"))
        appSettings.setButtonTint(json.getString("button_tint"));
      if (json.has("button_visibility"))
        appSettings.setButtonVisibility(json.getInt("button_visibility"));
      if (json.has("welcome_text"))
        appSettings.setWelcomeText(json.getString("welcome_text"));
      if (json.has("skills"))
      {
        JSONObject skillsJson = json.getJSONObject("skills");
        if (LPMobileLog.isDebug())
          LPMobileLog.d("SKILLS: " + skillsJson.toString());
        // The existing skills map is reused, so accounts and skills missing from this response
        // keep their earlier entries.
        ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> skills = visit.getSkills();
        JSONObject accountsJson = skillsJson.getJSONObject("accounts");
        Iterator accountIterator = accountsJson.keys();
        while (accountIterator.hasNext())
        {
          String account = (String)accountIterator.next();
          if (account != null)
          {
            // A new per-account map is created when the account is unknown; it is stored back into
            // skills only after all its skills are read.
            ConcurrentHashMap<String, Skill> accountSkills = skills.get(account);
            if (accountSkills == null)
              accountSkills = new ConcurrentHashMap<String, Skill>();
            JSONObject accountJson = accountsJson.getJSONObject(account);
            Iterator skillIterator = accountJson.keys();
            while (skillIterator.hasNext())
            {
              String skillName = (String)skillIterator.next();
              if (skillName != null)
              {
                JSONObject skillJson = accountJson.getJSONObject(skillName);
                if (LPMobileLog.isDebug())
                  LPMobileLog.d("<AGENT_AVAILABILITY>Account=" + account + ", SkillName=" + skillName + ", skillJson = " + skillJson);
                boolean enabled = false;
                boolean isDefault = false;
                if (skillJson.has("enabled"))
                  enabled = skillJson.getBoolean("enabled");
                if (skillJson.has("default"))
                  isDefault = skillJson.getBoolean("default");
                Skill skill = new Skill(isDefault, enabled);
                // putIfAbsent followed by replace when the values differ means the newest value
                // always wins, while an equal skill leaves the stored instance in place.
                Skill previousSkill = accountSkills.putIfAbsent(skillName, skill);
                if ((previousSkill != null) && (!skill.equals(previousSkill)))
                {
                  if (LPMobileLog.isDebug())
                    LPMobileLog.d("<AGENT_AVAILABILITY parseVisitResponse>Update availability Value - Account=" + account + ", SkillName=" + skillName + ", old value: " + previousSkill.toString() + ",  new value: " + skill.toString());
                  accountSkills.replace(skillName, skill);
                }
                // Default skills are also copied into the Skill.DEFAULT_ACCOUNT_NAME bucket.
                // containsValue checks the whole bucket, so if any stored value already equals
                // this skill under another name, this name is not added.
                if (skill.isDefault())
                {
                  ConcurrentHashMap<String, Skill> defaultSkills = skills.get(Skill.DEFAULT_ACCOUNT_NAME);
                  if (defaultSkills == null)
                  {
                    defaultSkills = new ConcurrentHashMap<String, Skill>();
                    defaultSkills.put(skillName, skill);
                    skills.put(Skill.DEFAULT_ACCOUNT_NAME, defaultSkills);
                  }
                  else if (!defaultSkills.containsValue(skill))
                  {
                    defaultSkills.put(skillName, skill);
                    skills.replace(Skill.DEFAULT_ACCOUNT_NAME, defaultSkills);
                  }
                  // Account and skill are filled separately and only while null, so the first
                  // default skill reached by keys() sets them. If an account was already set but
                  // no skill was, the skill can come from a different account.
                  if (VisitService.getCurrentAccount() == null)
                    VisitService.setCurrentAccountFromResponse(account);
                  if (VisitService.getCurrentSkill() == null)
                    VisitService.setCurrentSkillFromResponse(skillName);
                }
              }
            }
            // The account map is stored even when the account listed no skills, which leaves an
            // empty map for it.
            skills.put(account, accountSkills);
          }
        }
        visit.setSkills(skills);
      }
      if (json.has("mask_cc"))
        appSettings.setMaskCredit("1".equals(json.getString("mask_cc")));
      if (json.has("localized_strings"))
      {
        JSONObject localizedJson = json.getJSONObject("localized_strings");
        LocalizedStrings strings = new LocalizedStrings();
        // Both "langauge" and "strings" are required once localized_strings is present; if either
        // is missing, a JSONException aborts the rest of the parse.
        strings.setLang(localizedJson.getString("langauge"));
        JSONObject stringsJson = localizedJson.getJSONObject("strings");
        Iterator stringIterator = stringsJson.keys();
        HashMap<String, String> stringsMap = new HashMap<String, String>();
        while (stringIterator.hasNext())
        {
          String stringKey = (String)stringIterator.next();
          if (stringKey != null)
            stringsMap.put(stringKey, stringsJson.getString(stringKey));
        }
        strings.setStringsMap(stringsMap);
        // The hash is computed on the strings object before it is handed to the app settings.
        LocalizedStringsHandler.calculateLocalizedStringsHash(strings);
        appSettings.setLocalizedStrings(strings);
      }
      if (json.has("branding"))
      {
        JSONObject brandingJson = json.getJSONObject("branding");
        // branding_md5 is required whenever branding is present; without it getString throws and
        // the whole visit parse fails.
        String brandingHash = json.getString("branding_md5");
        Branding branding = new Branding(brandingHash, brandingJson);
        appSettings.setBranding(branding);
        if (LPMobileLog.isDebug())
          LPMobileLog.d("Got new branding from the server:\n " + branding.toString());
      }
      if (json.has("button"))
      {
        JSONObject buttonJson = json.getJSONObject("button");
        // popup_chat must be present and an integer; only 1 turns on popping up chat for a new
        // message.
        appSettings.setPopupChatOnNewMsg(buttonJson.getInt("popup_chat") == 1);
      }
      if (LPMobileLog.isDebug())
        LPMobileLog.d("App Setting: " + appSettings.toString() + "\n" + "Visit: " + visit.toString());
    }
    catch (JSONException e)
    {
      LPMobileLog.e("Failed to parse the visit response obj for response: " + response);
      LPMobileLog.e(e);
      throw new Exception("Failed to parse visit response");
    }
  }

  /**
   * optString returns "" for a missing key, so absent fields become empty strings rather than
   * null.
   */
  public static IntroChatResponse parseIntroResponse(String response)
    throws JSONException
  {
    JSONObject json = new JSONObject(response);
    IntroChatResponse introResponse = new IntroChatResponse();
    String sseUrl = json.optString("sse_url");
    String type = json.optString("type");
    String postUrl = json.optString("post_url");
    String mediaUrl = json.optString("media_url");
    String engagementId = json.optString("engagement_id");
    String pciFormUrl = json.optString("pciform_url");
    introResponse.setSseURL(sseUrl);
    introResponse.setType(type);
    introResponse.setPostURL(postUrl);
    introResponse.setMediaURL(mediaUrl);
    introResponse.setEngagementId(engagementId);
    introResponse.setPciFromUrl(pciFormUrl);
    return introResponse;
  }

  /**
   * Returns null when the ssoKey field is absent, and the string otherwise.
   */
  public static String parseSSOKeyResponse(String response)
    throws JSONException
  {
    JSONObject json = new JSONObject(response);
    if (json.has("ssoKey"))
      return json.getString("ssoKey");
    return null;
  }

  /**
   * Returns null when surveyJson.length() is 0. A negative result gives a survey with only its type
   * set. A positive one also fills id, header and questions.
   */
  public static Survey parseSurveyResponse(JSONObject surveyJson, Survey.SurveyTypes surveyType)
    throws JSONException
  {
    Survey survey = null;
    if (surveyJson.length() != 0)
    {
      survey = new Survey();
      survey.setType(surveyType);
      if (surveyJson.length() > 0)
      {
        // id, header and questions are required here; any one missing throws. hiddenLogicIds
        // starts empty and collects the show-logic ids of unchecked entries across all questions.
        survey.setId(surveyJson.getInt("id"));
        survey.setHeader(surveyJson.getString("header"));
        JSONObject questionsJson = surveyJson.getJSONObject("questions");
        ArrayList<Integer> hiddenLogicIds = new ArrayList<Integer>();
        List<SurveyQuestion> questions = parseSurveyQuestions(questionsJson, hiddenLogicIds);
        survey.setQuestionsInOrder(questions, hiddenLogicIds);
      }
    }
    return survey;
  }

  /**
   * Returns null only when questionsJson is null. Each key is used as the question id and is set
   * after the question is parsed. The list follows keys() order; ordering is left to
   * setQuestionsInOrder.
   */
  private static List<SurveyQuestion> parseSurveyQuestions(JSONObject questionsJson, ArrayList<Integer> hiddenLogicIds)
    throws JSONException
  {
    List<SurveyQuestion> questions = null;
    if (questionsJson != null)
    {
      questions = new ArrayList<SurveyQuestion>();
      Iterator keyIterator = questionsJson.keys();
      while (keyIterator.hasNext())
      {
        String questionId = (String)keyIterator.next();
        SurveyQuestion question = parseSurveyQuestion(questionsJson.getJSONObject(questionId), hiddenLogicIds);
        question.setId(questionId);
        questions.add(question);
      }
    }
    return questions;
  }

  private static SurveyQuestion parseSurveyQuestion(JSONObject questionJson, ArrayList<Integer> hiddenLogicIds)
    throws JSONException
  {
    SurveyQuestion question = new SurveyQuestion();
    // Missing fields fall back to defaults: empty strings for text, 1 for order and logic_id, and
    // false for mandatory.
    question.setLastValue(questionJson.optString("last_known_value", ""));
    question.setLabel(questionJson.optString("label", ""));
    question.setOrder(questionJson.optInt("order", 1));
    question.setLogicId(questionJson.optInt("logic_id", 1));
    question.setValidation(questionJson.optString("validation_type", ""));
    question.setMandatory(questionJson.optBoolean("mandatory", false));
    // optString gives "" when entries is absent, which skips entry parsing; when it is present,
    // getJSONObject requires an object and throws on anything else.
    if (!ServiceHelper.isEmpty(questionJson.optString("entries")))
    {
      JSONObject entriesJson = questionJson.getJSONObject("entries");
      List<AnswerEntry> entries = parseEntriesSurvey(question, entriesJson, hiddenLogicIds);
      question.setEntriesInOrder(entries);
    }
    // The type is set from its raw string after the entries are parsed, defaulting to "".
    question.setType(questionJson.optString("type", ""));
    return question;
  }

  private static List<AnswerEntry> parseEntriesSurvey(SurveyQuestion question, JSONObject entriesJson, ArrayList<Integer> hiddenLogicIds)
    throws JSONException
  {
    List<AnswerEntry> entries = new ArrayList<AnswerEntry>();
    Iterator keyIterator = entriesJson.keys();
    while (keyIterator.hasNext())
    {
      String label = (String)keyIterator.next();
      AnswerEntry entry = parseEntrySurvey(entriesJson.getJSONObject(label), label, hiddenLogicIds);
      // An entry with an empty label comes back as null and is skipped.
      if (entry == null)
        continue;
      // selectedPos takes the order of a checked entry; if several are checked, the last one in
      // key order wins.
      if (entry.isChecked())
        question.setSelectedPos(entry.getOrder());
      entries.add(entry);
    }
    return entries;
  }

  private static AnswerEntry parseEntrySurvey(JSONObject entryJson, String label, ArrayList<Integer> hiddenLogicIds)
    throws JSONException
  {
    AnswerEntry entry;
    if (ServiceHelper.isEmpty(label))
    {
      entry = null;
    }
    else
    {
      entry = new AnswerEntry(label);
      entry.setChecked(entryJson.optBoolean("checked", false));
      // A missing order defaults to 1, so several entries without one share position 1.
      entry.setOrder(entryJson.optInt("order", 1));
      // showLogicId must be an array of integers; a non-integer element makes getInt throw. The
      // list is attached only when the array is non-empty, so otherwise the entry keeps no
      // show-logic ids.
      JSONArray showLogicJson = entryJson.optJSONArray("showLogicId");
      List<Integer> showLogicIds = new ArrayList<Integer>();
      if ((showLogicJson != null) && (showLogicJson.length() > 0))
      {
        for (int index = 0; index < showLogicJson.length(); index++)
          showLogicIds.add(Integer.valueOf(showLogicJson.getInt(index)));
        // questions revealed only by an unchecked entry start out hidden
        if (!entry.isChecked())
          hiddenLogicIds.addAll(showLogicIds);
        entry.setShowLogicId(showLogicIds);
      }
    }
    return entry;
  }
}
