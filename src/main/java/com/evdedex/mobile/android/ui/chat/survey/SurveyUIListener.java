/*
 * Drives the survey pager's flow: it checks each answer before the user can move forward, submits
 * the survey when the user drags past the last question or calls nextPage there, and announces
 * each settled page for accessibility. The Survey object holds the shared page position, which
 * onPageSelected records and nextPage and previousPage read. The StateHandler submitted flag stops
 * a second submit; when a drag-triggered submit fails validation, submitRejected is set and the
 * flag is cleared once scrolling goes idle. After each selection the soft keyboard is shown or
 * hidden, depending on whether the selected question's view is an EditText.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.model.SurveyQuestion;
import com.evdedex.mobile.android.service.ServiceHelper;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.UIHelper;

/**
 * Survey FacePager associated underline indicator.
 * Invoked once a user changed the survey face - onPageSelected.
 */
public class SurveyUIListener extends UnderlinePageIndicator implements PageIndicator
{

    /**
     * Survey whose page position and current question every handler reads; onPageSelected is the
     * only place the position is written.
     */
    private Survey survey;
    /**
     * Host activity, used for error messages and view lookups; submitting casts it to
     * ChatMainActivity, so it must be one.
     */
    private Activity activity;
    /**
     * Set only when a drag-triggered submit fails validation, so that the idle scroll state can
     * clear the global submitted flag.
     */
    private boolean submitRejected = false;

    public SurveyUIListener(Activity context, Survey survey)
    {
        super(context);
        this.survey = survey;
        this.activity = context;
    }

    @Override
    /**
     * Invoked continuously as the user scrolls from one face to another -onPageScrolled.
     * If user flipped the last page, invoked in order to submit user's data.
     * Once a page has settled, announces it for accessibility.
     */
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
    {
        super.onPageScrolled(position, positionOffset, positionOffsetPixels);
        // Position 0 is the header, so with 3 questions the trigger fires at position 3, the last
        // page, and only while the survey is still unsubmitted.
        if (!StateHandler.isSurveySubmitted() && position > 0 && position == survey.getSize())
        {
            // 1 = user is dragging
            if (mScrollState == 1)
            {
                // The flag is set before submitting so that later scroll callbacks in the same
                // drag skip this block. A submit that fails validation clears it once the drag ends.
                StateHandler.setSurveySubmitted(true);
                if (LPMobileLog.isDebug())
                {
                    LPMobileLog.d("<SurveyUIListener.onPageScrolled> submit survey, survey type: " + survey.getType() + ", page position: " + position);
                }
                submitSurvey();
            }
        }

        // A zero offset means the page has settled. announceForAccessibility needs API 16, hence
        // the version check.
        if (positionOffset == 0 && positionOffsetPixels == 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
        {

            View indicationView = findViewWithTag("UnderlinePageIndicator");
            if (indicationView != null)
            {
                String announcement = "";
                if (position == 0)
                {
                    announcement = survey.getHeader();
                }
                else
                {
                    // Page n shows question n-1 in the list, so position 2 of 5 announces
                    // "Question 2 from 5:" followed by that question's label.
                    SurveyQuestion question = survey.getQuestions().get(position - 1) ;
                    if (question != null)
                    {
                        announcement = "Question " + position + " from " + survey.getSize() + ":" + question.getLabel();
                    }
                }

                indicationView.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
                indicationView.announceForAccessibility(announcement);
                if (LPMobileLog.isDebug())
                {
                    LPMobileLog.d("<SurveyUIListener> Survey page - " + announcement);
                }
            }

        }

    }

    @Override
    public void onPageScrollStateChanged(int state)
    {
        super.onPageScrollStateChanged(state);
        // State 0 is the idle scroll state. Only at that point is a rejected submit undone, so the
        // next drag at the last page can try to submit again.
        if (state == 0 && submitRejected)
        {
            submitRejected = false;
            StateHandler.setSurveySubmitted(false);
        }
    }

    @Override
    /**
     * Invoked for every survey flip.
     * This implementation handle the survey's flow logic.
     * Handles auto-keyboard-expose per specific question.
     * 
     * @param position
     */
    public void onPageSelected(int position)
    {

        // Validation applies only when moving forward from a question page. The header and
        // backward moves pass straight through.
        int currPos = survey.getPagePosition();
        if (currPos > 0)
        {
            SurveyQuestion currentQuestion = survey.getCurrentQuestion();
            // can only verify next page
            if (position > currPos)
            {
                String msg = validate(currentQuestion);
                if (msg != null)
                {
                    // On failure the pager snaps back to the current page and super is not told of
                    // the new page, so the underline stays where it is. The recorded position
                    // below then also stays unchanged.
                    position = currPos;
                    UIHelper.showValidationErrorMsg(this.activity, msg, "surveys", 0);
                    this.setCurrentItem(position);
                }
                else
                {
                    super.onPageSelected(position);
                }
            }
            else
            {
                super.onPageSelected(position);
            }

        }
        // The recorded position is what nextPage, previousPage and getCurrentQuestion work from
        // afterwards.
        survey.setPagePosition(position);
        SurveyQuestion question = survey.getQuestions().get(position - 1);
        if (question != null)
        {
            // The input view is found by an id offset by the question's order. Only an EditText
            // gets the keyboard; any other view, or no view, hides it.
            View view = this.activity.findViewById(5555550 + question.getOrder());

            if (view != null && view instanceof EditText)
            {
                setKeyboardVisibility(view, true);
            }
            else
            {
                View indicationView = findViewWithTag("UnderlinePageIndicator");
                // The indicator's own view is passed because hiding needs only some attached
                // view's window token.
                setKeyboardVisibility(indicationView, false);
            }
        }
        else
        {
            View indicationView = findViewWithTag("UnderlinePageIndicator");
            setKeyboardVisibility(indicationView, false);
        }
    }

    /**
     * Called from the drag path after the submitted flag is already set. A validation failure
     * marks the attempt as rejected instead of clearing the flag here, because the drag is still
     * in progress.
     */
    protected void submitSurvey()
    {
        String msg = validate(survey.getCurrentQuestion());
        if (msg != null)
        {
            submitRejected = true;
            UIHelper.showValidationErrorMsg(this.activity, msg, "surveys", 0);
        }
        else
        {
            ((ChatMainActivity) this.activity).getChatManager().submitSurvey(true);
        }
    }

    /**
     * Handle next face event, called also when pressed the floating next button.
     * Validates the current answer, then moves forward or submits the survey on the last page.
     */
    public void nextPage()
    {
        // With no current question there is nothing to check, and the page move or submit goes
        // ahead.
        if (survey.getCurrentQuestion() != null)
        {
            String msg = validate(survey.getCurrentQuestion());
            if (msg != null)
            {
                UIHelper.showValidationErrorMsg(this.activity, msg, "surveys", 0);
                return;
            }
        }
        // With 3 questions, from page 2 this moves to page 3; from page 3 (size equals position)
        // it submits. Setting the flag first stops the drag path from submitting a second time.
        if (survey.getSize() > survey.getPagePosition())
        {
            this.setCurrentItem(survey.getPagePosition() + 1);
        }
        else if (survey.getSize() == survey.getPagePosition())
        {
            if (!StateHandler.isSurveySubmitted())
            {
                StateHandler.setSurveySubmitted(true);
                ((ChatMainActivity) this.activity).getChatManager().submitSurvey(true);
            }
        }

    }

    /**
     * Returns a localized message for the first failed check, or null if the answer passes. The
     * order is: mandatory-but-unanswered, then email, then numeric. Example: a mandatory numeric
     * question answered "abc" passes the first check because a value is present, then fails the
     * numeric check.
     */
    private String validate(SurveyQuestion currentQuestion)
    {
        String lastValue = currentQuestion.getLastValue();
        String validation = null;
        // An answer counts as given if it has text or a selected choice; selectedPos -1 means no
        // choice was made.
        if (currentQuestion.isMandatory() && ServiceHelper.isEmpty(lastValue) && currentQuestion.getSelectedPos() == -1)
        {
            validation = LocalizedStringsHandler.getStringMsg("Survey.ResponseAlertBody");
        }
        else if (!ServiceHelper.isEmpty(lastValue) && "email".equals(currentQuestion.getValidation()) && !UIHelper.validateEmailAddress(lastValue))
        {
            validation = LocalizedStringsHandler.getStringMsg("Survey.EmailValidationAlertBody");
        }
        else if (!ServiceHelper.isEmpty(lastValue) && "numeric".equals(currentQuestion.getValidation()) && !UIHelper.validateNumeric(lastValue))
        {
            validation = LocalizedStringsHandler.getStringMsg("Survey.NumericValidationAlertBody");
        }

        if (validation != null)
        {
            if (LPMobileLog.isDebug())
            {
                LPMobileLog.d("<SURVEY> Answer Validation failed: " + validation);
            }
        }
        return validation;
    }

    /**
     * Moves to previous page
     */
    public void previousPage()
    {
        // Steps back one from the recorded position without validating, since only forward moves
        // are checked.
        this.setCurrentItem(survey.getPagePosition() - 1);
    }

    /**
     * This utility function handles the Keyboard Popup logic.
     * If input view exists, then pop up the keyboard
     * 
     * @param - view - represents the up-to-date view. If null no popup is required and no keyboard will be shown
     */
    private void setKeyboardVisibility(final View view, boolean isShow)
    {
        // Keyboard is not necessarily shown
        if (view != null)
        {
            if (isShow)
            {
               
                // The display rotation is read from the pager's context; the keyboard is requested
                // only when rotation is 0.
                WindowManager winManager = (WindowManager) mViewPager.getContext()
                        .getSystemService(Activity.WINDOW_SERVICE);
                Display disp = winManager.getDefaultDisplay();
                if (LPMobileLog.isDebug())
                {
                    LPMobileLog.d("Should show the keyboard, rotation state: " + disp.getRotation());
                }

                // Only show the keyboard in the default rotation
                if (disp.getRotation() == 0)
                {
                    // Posting defers the request until the view's queue runs it, after the current
                    // page change has been handled.
                    view.post(new Runnable()
                    {
                        public void run()
                        {
                            InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            if (input != null)
                            {
                                input.showSoftInput(view, 0);

                                if (LPMobileLog.isDebug())
                                {
                                    LPMobileLog.d("end showing the keyboard - SurveyUIListener");
                                }
                            }

                            // After the keyboard request, the indicator is refreshed and the pager
                            // redrawn.
                            notifyDataSetChanged();

                            mViewPager.invalidate();

                        }
                    });
                }
            }
            else
            {
                if (LPMobileLog.isDebug())
                {
                    LPMobileLog.d("Should hide the keyboard");
                }
                view.post(new Runnable()
                {
                    public void run()
                    {
                        InputMethodManager input = (InputMethodManager) view.getContext().getSystemService(
                                Context.INPUT_METHOD_SERVICE);
                        
                        if (input != null)
                        {
                            // Hiding uses the view's window token, which is why any attached view,
                            // such as the indicator, is enough here.
                            input.hideSoftInputFromWindow(view.getWindowToken(), 0);
                            if (LPMobileLog.isDebug())
                            {
                                LPMobileLog.d("end hiding the keyboard - SurveyUIListener");
                            }

                        }

                    }
                });

            }
        }
    }

}
