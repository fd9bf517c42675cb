/*
 * A fragment that shows the live chat window: on view creation it marks the overlay as up, resets
 * the agent message counter, lazily creates the activity's shared ChatWindowManage, and returns
 * the view from beginSession with focus on the message input.
 */
package com.evdedex.mobile.android.ui.chat;

import android.os.Build;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.ChatManager;

public class ChatMainFragment extends Fragment{

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Hides the host's action bar when one exists.
		if (getActivity() != null && getActivity().getActionBar() != null)
			getActivity().getActionBar().hide();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container, Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		StateHandler
		.setOverlayActivityUp(true);
		StateHandler.resetAgentMsgCounter();
		
		// The host must be a ChatMainActivity, or the cast fails. The window manager is stored on
		// the activity, so a recreated fragment reuses the same instance.
		ChatWindowManage chatWindowManager = ((ChatMainActivity)getActivity()).chatWindowManager;
		ChatManager chatManager = ((ChatMainActivity)getActivity()).getChatManager();

		if (chatWindowManager == null) {
			if (((ChatMainActivity)getActivity()).chatWindowManager == null) {
				((ChatMainActivity)getActivity()).chatWindowManager = new ChatWindowManage(getActivity(), chatManager);						
			}
			chatWindowManager =   ((ChatMainActivity)getActivity()).chatWindowManager;
		}


		LPMobileLog.i("<START CHAT ACTIVITY> Start chat");
		// beginSession may return null, in which case the fragment has no view and focus handling
		// is skipped.
		final View view = chatWindowManager.beginSession();
		
		if (view != null) {
			// Finds the message input in the returned view; if it is absent, focus and the
			// announcement are skipped.
			final EditText sendMsgEditView = view.findViewById(5);
			
			if (sendMsgEditView != null) {
				sendMsgEditView.setFocusable(true);
				sendMsgEditView.requestFocus();
				// announceForAccessibility needs API 16 (JELLY_BEAN); the hint is announced 5000
				// ms after the view is created.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					
					//announce the input hint after a delay
					view.postDelayed(new Runnable() {
					    public void run() {
					    	view.sendAccessibilityEvent(AccessibilityEvent.TYPE_ANNOUNCEMENT);
							view.announceForAccessibility(sendMsgEditView.getHint());
					    }
					}, 5000);
				}						
			}

		}	
		
		return view;
	}



}
