/*
 * Builds a centered card in code, with a title, a subtitle and an image, styled from branding
 * values, over the chat background. Tapping anywhere on the screen closes the host chat activity.
 * onCreate reads the branding into fields before onCreateView uses them, and hides the action bar.
 * Creating the view marks the overlay as up through StateHandler.
 */
package com.evdedex.mobile.android.ui.chat;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import androidx.fragment.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;

import com.evdedex.mobile.android.LPMobileLog;
import com.evdedex.mobile.android.resources.LPMobileResource;
import com.evdedex.mobile.android.service.StateHandler;
import com.evdedex.mobile.android.service.chat.BrandingHandler;
import com.evdedex.mobile.android.service.chat.LocalizedStringsHandler;

/**
 * This fragment displays the branded Loading Screen; tapping it closes the chat activity.
 */
public class LoadingScreenFragment extends Fragment {

	/**
	 * These start at -1 and are overwritten by readBrandingConf in onCreate, which must run before
	 * onCreateView reads them.
	 */
	private int titleFontColor = -1;
	private int titleFontSize = -1;
	private int subFontColor = -1;
	private int subFontSize = -1;
	private int backgroundColor = -1;
	private boolean spin = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.readBrandingConf();
		// Uses the framework action bar and skips hiding when there is no activity or no action
		// bar.
		if (this.getActivity() != null && this.getActivity().getActionBar() != null){
			this.getActivity().getActionBar().hide();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		StateHandler.setOverlayActivityUp(true);
		LinearLayout ll = new LinearLayout(this.getActivity());
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView tv = new TextView(getActivity());
		tv.setText(LocalizedStringsHandler.getStringMsg("LoadingScreen.LoadingLabel"));
		tv.setTypeface(BrandingHandler.getFont(),Typeface.BOLD);
		// Sizes are in scaled pixels, so they follow the user's text scale setting.
		tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
		tv.setTextColor(titleFontColor);
		tv.setGravity(Gravity.CENTER);
		// Padding is in raw pixels, not dp. The title has no bottom padding, so only the
		// subtitle's top padding separates the two.
		tv.setPadding(25, 25, 25, 0);

		TextView subTv = new TextView(getActivity());
		subTv.setText(LocalizedStringsHandler.getStringMsg("LoadingScreen.LoadingSubLabel"));
		subTv.setTypeface(BrandingHandler.getFont());
		subTv.setTextSize(TypedValue.COMPLEX_UNIT_SP, subFontSize);
		subTv.setTextColor(subFontColor);
		subTv.setGravity(Gravity.CENTER);
		subTv.setPadding(25, 25, 25, 25);

		ImageView img = new ImageView(this.getActivity());
		img.setImageBitmap(this.getCustomLoadingImg());
		if (spin){
			// Pivots of 0.5 relative to self turn the image about its own center, one full turn
			// every 1000 ms, repeated forever at constant speed.
			RotateAnimation rotateAnimation = new RotateAnimation(0f, 360f, 
	                Animation.RELATIVE_TO_SELF, 0.5f,
	                Animation.RELATIVE_TO_SELF, 0.5f);
	        rotateAnimation.setRepeatCount(RotateAnimation.INFINITE);
	        rotateAnimation.setInterpolator(new LinearInterpolator());
	        rotateAnimation.setDuration(1000);
	        img.startAnimation(rotateAnimation);		
		}
		img.setPadding(25, 25, 25, 25);
		
		ll.addView(tv);
		ll.addView(subTv);
		ll.addView(img);
		// The branded gradient covers only the card. The full screen gets the chat background
		// instead.
		ll.setBackgroundDrawable(UIHelper.getGradientBackground(backgroundColor));
		// Wrapping the card keeps it at its content size, while rll centers that wrapper inside
		// mainLayout.
		LinearLayout centerLL = new LinearLayout(this.getActivity());
		centerLL.addView(ll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));
		RelativeLayout mainLayout = new RelativeLayout(this.getActivity());
		RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rll.addRule(RelativeLayout.CENTER_IN_PARENT);
		RelativeLayout.LayoutParams doubleTapScreenLayout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		mainLayout.addView(centerLL, rll);
		// Match-parent params make the whole screen, not just the card, receive the tap.
		mainLayout.setLayoutParams(doubleTapScreenLayout);
		mainLayout.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				if (LPMobileLog.isDebug()){
					LPMobileLog.d("<LoadingScreenFragment.onClick> End Chat activity");
				}
				((ChatMainActivity)(LoadingScreenFragment.this.getActivity())).closeActivity();				
			}
		});			
		mainLayout.setBackgroundDrawable(UIHelper.getChatBackground());

		return mainLayout;
	}
	
	private void readBrandingConf(){
		// Color.parseColor accepts forms such as #RRGGBB and #AARRGGBB and throws
		// IllegalArgumentException otherwise, which would fail onCreate.
		String backgroundHex = BrandingHandler.getEngagementBrandingFieldStr("loading_screen.background.color");
		backgroundColor = Color.parseColor(backgroundHex);				
		
		String loadingTitleColorhex = BrandingHandler.getEngagementBrandingFieldStr("loading_screen.title.font.color");
		titleFontColor = Color.parseColor(loadingTitleColorhex);
		titleFontSize = BrandingHandler.getEngagementBrandingFieldInt("loading_screen.title.font.size");
		String loadingSubTitleColorhex = BrandingHandler.getEngagementBrandingFieldStr("loading_screen.subtitle.font.color");
		subFontColor = Color.parseColor(loadingSubTitleColorhex);
		subFontSize = BrandingHandler.getEngagementBrandingFieldInt("loading_screen.subtitle.font.size");
		
		int spinInt = BrandingHandler.getEngagementBrandingFieldInt("loading_screen.image.spin");
		// Only exactly 1 enables spinning. Any other value, such as 0 or 2, leaves the image
		// still.
		spin = (spinInt == 1);		
	}
	
	private Bitmap getCustomLoadingImg(){
		// The branded image is preferred, and the bundled resource next to LPMobileResource is
		// used only when it is null.
		Bitmap loadingImg = BrandingHandler.getLoadingImage();
		if (loadingImg == null){
			//default placeholder image
			try (InputStream is = LPMobileResource.class.getResourceAsStream("LIOSpinningLoader@2x.png")) {
				// A missing resource gives a null stream. Try-with-resources does not close a null
				// resource, so only the decode is affected.
				loadingImg  = BitmapFactory.decodeStream(is);
			} catch (IOException e) {
				// nothing further to release
			}
		}
		// This can still be null when neither source yields a bitmap.
		return loadingImg;
	}	
	
}
