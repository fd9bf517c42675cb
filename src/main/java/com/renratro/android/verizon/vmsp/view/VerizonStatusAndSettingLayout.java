package com.renratro.android.verizon.vmsp.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.renratro.android.verizon.vms.R;

/**
 * Header that inflates its own layout into itself and shows an optional settings icon.
 */
public class VerizonStatusAndSettingLayout extends RelativeLayout {

	private RelativeLayout inflatedView;

	private ImageView settingsButton;

	public VerizonStatusAndSettingLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	
		// Must run before readAttributes, which sets the icon on settingsButton.
		inflateLayout();

		readAttributes(attrs);
	}

	private void inflateLayout() {
		LayoutInflater layoutInflater = (LayoutInflater) getContext().getSystemService(
			Context.LAYOUT_INFLATER_SERVICE);
		// With this view passed as root, the layout is attached here and the returned view is this
		// layout itself.
		inflatedView = (RelativeLayout) layoutInflater.inflate(R.layout.custom_header_status_and_setting, this);

		settingsButton = inflatedView.findViewById(R.id.image_settings);
		// Stays hidden until setSettingOnClickListener is called; setting an icon alone does not
		// show it.
		settingsButton.setVisibility(View.INVISIBLE);
	}

	private void readAttributes(AttributeSet attrs) {

		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.VerizonStatusAndSettingsHeader);

		final int indexCount = a.getIndexCount();

		for (int i = 0; i < indexCount; i++) {
			int attr = a.getIndex(i);

			switch (attr) {
				// Index 0 is the first attribute of the styleable; a missing resource reads as -1
				// and keeps the button hidden.
				case 0: {
					final int settingsIconSrc = a.getResourceId(attr, -1);
					if (settingsIconSrc == -1) {
						settingsButton.setVisibility(View.INVISIBLE);
					}
					else {
						setSettingIconResource(settingsIconSrc);
					}

					break;
				}
			}
		}

		// The TypedArray must not be used after recycle.
		a.recycle();
	}

	public void setSettingOnClickListener(OnClickListener listener) {
		settingsButton.setVisibility(View.VISIBLE);
		settingsButton.setOnClickListener(listener);
	}

	public void setSettingIconResource(int resource) {
		settingsButton.setImageResource(resource);
	}

}
