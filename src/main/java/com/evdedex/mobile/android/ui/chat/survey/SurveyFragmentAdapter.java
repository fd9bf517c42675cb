/*
 * Supplies one SurveyPageFragment per pager position, passing each one the whole survey and its
 * position as arguments. The page count starts at survey.getSize() + 1, and setCount can change it
 * within a range set by the question list. Because getItemPosition always reports POSITION_NONE,
 * each notifyDataSetChanged makes the pager rebuild all of its pages.
 */
package com.evdedex.mobile.android.ui.chat.survey;

import android.os.Bundle;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.evdedex.mobile.android.model.Survey;

public class SurveyFragmentAdapter extends FragmentStatePagerAdapter {

	Survey survey;
	public static final String PAGE_POSITION = "page_position";
	private int count;

	public SurveyFragmentAdapter(FragmentManager fm, Survey survey) {
		super(fm);
		this.survey = survey;
		// One page more than the survey size; a size of 3 gives 4 pages.
		this.count =  survey.getSize() + 1;

	}

	/**
	 * Create the corresponding fragment for the pager
	 */
	@Override
	public Fragment getItem(int i) {

		Fragment fragment = new SurveyPageFragment();
		// Without a survey or questions, the page fragment gets no arguments at all.
		if (survey != null && survey.getQuestions() != null) {
			Bundle args = new Bundle();
			args.putSerializable(Survey.PRE_CHAT_SURVEY_PARAMS_NAME, survey);
			args.putInt(PAGE_POSITION,i);
			fragment.setArguments(args);
		}
		return fragment;
	}

	/**
	 * Get the count of the number of fragments(= pages) we
	 * need.
	 */
	@Override
	public int getCount() {
		return count;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

	public void setCount(final int newCount) {
		// With a full question size of 5, counts 1 to 6 are accepted, while 0 or 7 are ignored and
		// nothing is redrawn.
		if( newCount > 0 && newCount <= (survey.getQuestions().getFullSize() + 1)) {
			this.count = newCount;
			notifyDataSetChanged();
		}
	}

	@Override
	public int getItemPosition(Object object) {        
		// Treats every existing page as gone, so pages are rebuilt after a count change.
		return POSITION_NONE;
	}
}
