/*
 * Holds the state of the current visit between visit calls: its id, the continue URL, the polling
 * interval, the funnel state reached and each account's skills. VisitRequestHandler reads the id
 * and continue URL to build each call, and an empty continue URL sends the call to the launch URL.
 * Its funnel setter is called only after a funnel report has been sent.
 */
package com.evdedex.mobile.android.model;

import com.evdedex.mobile.android.service.StateHandler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * The current visit: its id, where to continue it, when to call next, the funnel state reached
 * and the skills of each account.
 */
public class LPMobileVisit
{
    /**
     * The id and continue URL start empty, never null, which marks a visit that has not been
     * launched yet.
     */
    private String visitID = "";
    private String continueURL = "";
    private int nextInterval;
    /**
     * Starts at the first funnel state; funnel states are ordered by their enum position.
     */
    private StateHandler.Funnels funnel = StateHandler.Funnels.VISITTED;
    /**
     * Keyed by account name; each value maps skill keys to Skill objects. Both levels are
     * concurrent maps so visit answers and readers can use them at once.
     */
    private ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> skills = new ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>>();

    public String getVisitID() { return visitID; }
    public void setVisitID(String id) { this.visitID = id; }
    public String getContinueURL() { return continueURL; }
    public void setContinueURL(String url) { this.continueURL = url; }
    /** Seconds until the next visit call. */
    public int getNextInterval() { return nextInterval; }
    public void setNextInterval(int seconds) { this.nextInterval = seconds; }
    /**
     * Multiplies as a long: 30 seconds gives 30000, and a large value such as 3,000,000 seconds
     * does not overflow int.
     */
    public long getNextIntervalInMilliSeconds() { return nextInterval * 1000L; }
    public StateHandler.Funnels getFunnel() { return funnel; }
    public void setFunnel(StateHandler.Funnels funnel) { this.funnel = funnel; }
    public ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> getSkills() { return skills; }
    public void setSkills(ConcurrentHashMap<String, ConcurrentHashMap<String, Skill>> skills) { this.skills = skills; }

    public ConcurrentHashMap<String, Skill> getDefaultSkill()
    {
        // Returns null when the default account has no entry.
        return skills.get(Skill.DEFAULT_ACCOUNT_NAME);
    }

    public void forgetSkills()
    {
        // Clears the map in place, so anyone holding the map from getSkills also sees it empty;
        // setSkills replaces it instead.
        skills.clear();
    }

    @Override
    public String toString()
    {
        // Leaves out the skills and the reported flags.
        return "LPMobileVisit{id=" + visitID + ", continue=" + continueURL + ", next=" + nextInterval + ", funnel=" + funnel + "}";
    }

    /**
     * Both reported flags start false and are flipped only through their setters.
     */
    private boolean callDeflectionReported;
    private boolean callDeflectionDurationReported;

    public boolean isCallDeflectionReported() { return callDeflectionReported; }
    public void setCallDeflectionReported(boolean reported) { this.callDeflectionReported = reported; }
    public boolean isCallDeflectionDurationReported() { return callDeflectionDurationReported; }
    public void setCallDeflectionDurationReported(boolean reported) { this.callDeflectionDurationReported = reported; }
}
