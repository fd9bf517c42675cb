/*
 * Shows a survey as a vertical stack inside a display-sized RelativeLayout: an animated top bar, a
 * ViewPager of question pages, then a SurveyUIListener view. The survey comes from
 * ChatMainActivity's chat manager, and SurveyFragmentAdapter creates the pages. Page fragments
 * call back through IOnSurveyCallback to step the pager through the listener or change the
 * adapter's page count. A tap on the pager, as opposed to a swipe, cancels the survey. On resume,
 * once layout has happened, the pager gets weight 1 so it fills whatever height the top bar and
 * listener leave.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.model.Survey;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.ui.PxDpConverter;
import com.evdedex.mobile.android.ui.chat.AnimatedTopChatBar;
import com.evdedex.mobile.android.ui.chat.ChatMainActivity;
import com.evdedex.mobile.android.ui.chat.UIHelper;

/**
 * MainSurveyFragment contains a ViewPager to turn through the different page
 * within one page. So you can drag through the questions.
 */
public class MainSurveyFragment extends Fragment implements SurveyPageFragment.IOnSurveyCallback {

	/**
	 * Cached on the fragment, so later view creations reuse the same drawable.
	 */
	private GradientDrawable chatBackground;	
	private PxDpConverter pxDp;
	SurveyFragmentAdapter mAdapter;
	ViewPager mPager;	
	SurveyUIListener surveyUIListener;

	public MainSurveyFragment() {
		// Every new instance resets the submitted flag, whether the system or app code creates it.
		StateHandler.setSurveySubmitted(false);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the activity's action bar when there is one, since the survey draws its own top
		// bar.
		if ((getActivity() == null) || (getActivity().getActionBar() == null)) {
			return;
		}
		getActivity().getActionBar().hide();
	}	

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		StateHandler.setOverlayActivityUp(true);

		Survey survey = ((ChatMainActivity)getActivity()).getChatManager().getSurvey();
		
		
		View myFragmentView = null;

        pxDp = new PxDpConverter(getActivity());
        try {
			LinearLayout linearLayout = new LinearLayout(getActivity());
			linearLayout.setOrientation(LinearLayout.VERTICAL);
			linearLayout.setLayoutParams(new LinearLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));

			mPager = new ViewPager(getActivity());
			mPager.setId(123451);

			surveyUIListener = new SurveyUIListener(getActivity(), survey);
			surveyUIListener.setId(123452);
			// The listener's height, in pixels, is taken from survey.getSize().
			surveyUIListener.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					survey.getSize()));
			mAdapter = new SurveyFragmentAdapter( getChildFragmentManager(), survey );
			mPager.setAdapter( mAdapter );
			// The pager is handed to the listener before the listener is positioned at the
			// survey's stored page.
			surveyUIListener.setViewPager(mPager);
			surveyUIListener.setCurrentItem(survey.getPagePosition());


			// Top bar height is 45dp, converted to pixels for this display.
			RelativeLayout.LayoutParams topBarParam = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, pxDp.dpToPx(45f));
			topBarParam.addRule(RelativeLayout.ALIGN_PARENT_TOP, 123453);
			linearLayout.addView(topBar(getActivity()), topBarParam);

			//Set a OnTouch Listener on the viewpager to notice a tap
			mPager.setOnTouchListener(new View.OnTouchListener() {
				// Counts move events since the last down; it belongs to this listener, so it
				// persists between events.
				int movedEvent = 0;

				@Override
				public boolean onTouch(View v, MotionEvent event) {

					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						movedEvent = 0;
					}

					if (event.getAction() == MotionEvent.ACTION_MOVE) {
						movedEvent++;
					}

					//recognize a tap if movedEvent is smaller than 2 and cancel the survey
					if ((event.getAction() == MotionEvent.ACTION_UP)
							&& (movedEvent < 2)) {
						movedEvent = 0;
						((ChatMainActivity) getActivity()).cancelSurvey();
					}

					// Returning false leaves the event to the ViewPager, so swiping between pages
					// keeps working.
					return false;
				}
			});

			linearLayout.addView(mPager);
			linearLayout.addView(surveyUIListener);

			if(chatBackground == null) {
				chatBackground = UIHelper.getChatBackground();
			}
			
			linearLayout.setBackgroundDrawable(chatBackground);

			linearLayout.setPadding(0, 0, 0, 0);


			RelativeLayout parentLayout = new RelativeLayout(getActivity());
			Display dd = getActivity().getWindowManager().getDefaultDisplay();
			// Sized in pixels from the display's width and height at the time the view is created.
			parentLayout.addView(linearLayout, new ViewGroup.LayoutParams(dd.getWidth(), dd.getHeight()));

			myFragmentView = parentLayout;
		} catch (Throwable e) {
			LPMobileLog.e(e);
		}
		return myFragmentView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The listener removes itself after its first call, so the new layout params are applied
		// once per resume.
		mPager.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {
				// Zero height with weight 1 makes the pager take the vertical space left in the
				// LinearLayout.
				android.widget.LinearLayout.LayoutParams llp = new android.widget.LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0);
				llp.weight = 1f;
				mPager.setLayoutParams(llp);

				mPager.getViewTreeObserver().removeGlobalOnLayoutListener(this);

			}
		});


	}

	private FrameLayout topBar(Context activity) {
		final DisplayMetrics displayMetrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay()
		.getMetrics(displayMetrics);

		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		AnimatedTopChatBar topBar = new AnimatedTopChatBar(activity, getActivity());
		// 2.5dp padding on all four sides, converted to pixels.
		pxDp.setPaddingDp(topBar, 2.5f, 2.5f, 2.5f, 2.5f);
		topBar.setLayoutParams(params);
		topBar.setId(123453);

		return topBar;
	}

	@Override
	public void nextPage() {
		surveyUIListener.nextPage();		
	}

	@Override
	public void previousPage() {
		surveyUIListener.previousPage();		
	}

	@Override
	public void updatePagerCounter(final int newCount) {
		// Posting defers the count change until the current work on the UI thread finishes,
		// instead of changing the adapter inside the caller.
		mPager.post(new Runnable() {
			@Override
			public void run() {
				mAdapter.setCount(newCount);
			}
		});

	}

}
