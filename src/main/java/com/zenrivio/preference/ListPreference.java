/*
 * A ListPreference that disables itself when its feature gate reports the feature unavailable, and
 * replaces the stock list dialog with an inflated full-screen layout. The constructor reads a
 * feature URI attribute, then entries and entry values through the static applyAttributes helper.
 * Tapping a row stores its position in dialogEntryIndex and marks the dialog result as positive.
 * When the dialog is later dismissed, onDialogClosed saves the matching entry value if the change
 * listener accepts it. onPrepareDialogBuilder clears the builder's title and buttons, because the
 * inflated view draws its own.
 */
package com.zenrivio.preference;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;

import com.zenrivio.debug.Tracer;
import com.zenrivio.feature.FeatureUri;
import com.zenrivio.plugin.resources.R;
import com.zenrivio.widget.ImageView;
import com.zenrivio.widget.ListView;
import com.zenrivio.widget.TextView;

public class ListPreference extends android.preference.ListPreference implements FeatureGated, AdapterView.OnItemClickListener {

	/**
	 * Gate built from the featureUri attribute; isFeatureEnabled and isFeatureAvailable both
	 * delegate to it.
	 */
	private final FeatureUri feature;

	/**
	 * Position of the chosen entry. It is seeded from the stored value when the dialog is prepared
	 * and overwritten by row taps. It is -1 when the stored value is not among the entry values,
	 * so onDialogClosed saves nothing.
	 */
	private int dialogEntryIndex;

	public ListPreference(Context context) {
		this(context, null);
	}

	public ListPreference(Context context, AttributeSet attrs) {
		super(context, attrs);

		/*
		 * feature gated extensions
		 */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.FeaturePreference, 0,
				0);
		feature = new FeatureUri(context, a.getString(R.styleable.FeaturePreference_featureUri));
		a.recycle();

		/*
		 * base preference extensions
		 */
		applyAttributes(this, context, attrs, 0);
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// A default given as a resource reference resolves to that string's text; a literal
		// default has no resource id (0) and goes to the base class.
		final int resId = a.getResourceId(index, 0);
		if (resId != 0) {
			return getContext().getString(resId);
		} else {
			return super.onGetDefaultValue(a, index);
		}
	}

	@Override
	protected void onAttachedToActivity() {
		super.onAttachedToActivity();

		/*
		 * feature gate enhanced preference enforcement
		 */
		if (!isFeatureAvailable()) {
			// Only ever disables; nothing here re-enables the preference if the feature becomes
			// available later.
			setEnabled(false);
		}
	}

	@Override
	public boolean isFeatureEnabled() {
		return feature.isEnabled();
	}

	public boolean isFeatureAvailable() {
		return feature.isAvailable();
	}

	@Override
	protected View onCreateDialogView() {
		View v = View.inflate(getContext(), R.layout.dialog_preference_layout, null);

		// Falls back to the preference title when no dialog title is set.
		CharSequence title = getDialogTitle();
		if (title == null) {
			title = getTitle();
		}
		((TextView) v.findViewById(R.id.dialog_title)).setText(title);
		ListView lv = v.findViewById(android.R.id.list);
		lv.setAdapter(new ArrayAdapter(getContext(), R.layout.dialog_preference_item,
				getEntries()));
		lv.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		// Pre-checks the row for the currently stored value, located through findIndexOfValue.
		lv.setItemChecked(findIndexOfValue(getValue()), true);
		lv.setOnItemClickListener(this);
		lv.setFocusable(true);
		lv.setSelector(R.color.row_selected_color);
		lv.setDivider(null);
		lv.setDividerHeight(0);

		((ImageView) v.findViewById(R.id.btn_close)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Cancelling still dismisses the dialog, so onDialogClosed runs and saves any row
				// tapped earlier.
				ListPreference.this.getDialog().cancel();
			}
		});
		((TextView) v.findViewById(R.id.okButton)).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				ListPreference.this.getDialog().cancel();
			}
		});
		return v;
	}

	@Override
	protected void onPrepareDialogBuilder(AlertDialog.Builder builder) {
		// Without both arrays the custom setup is skipped and the base class builds the dialog as
		// usual.
		if (getEntries() == null || getEntryValues() == null) {
			if (Tracer.isLoggable("ListPreference", 3))
				Tracer.d("ListPreference", "prepare dialog builder null");
			super.onPrepareDialogBuilder(builder);
			return;
		}

		this.dialogEntryIndex = findIndexOfValue(getValue());
		// The inflated layout supplies its own title and OK button, so the builder's are cleared
		// to avoid duplicates.
		builder.setTitle(null);
		builder.setPositiveButton(null, null);
		builder.setNegativeButton(null, null);
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		if (Tracer.isLoggable("ListPreference", 3))
			Tracer.d("ListPreference", "mDialogEntryIndex " + dialogEntryIndex);

		// Saves only on a positive result with a valid index; a bare close with no row tapped
		// leaves the value unchanged.
		if (positiveResult && (dialogEntryIndex >= 0) && (getEntryValues() != null)) {
			String value = getEntryValues()[dialogEntryIndex].toString();
			// The change listener can veto the new value, in which case setValue is skipped.
			if (callChangeListener(value)) {
				setValue(value);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> av, View v, int position, long id) {
		dialogEntryIndex = position;
		// This only records the positive result; the value is written when the dialog closes.
		onClick(getDialog(), DialogInterface.BUTTON_POSITIVE);
	}

	/**
	 * Static so other android ListPreference subclasses can reuse it. Base preference attributes
	 * are applied first. Entries and entry values are set only when given as resource ids, where 0
	 * means the attribute is absent.
	 */
	public static final void applyAttributes(android.preference.ListPreference preference,
			Context context, AttributeSet attrs, int defStyle) {

		/*
		 * base preference extensions
		 */
		Preference.applyAttributes(preference, context, attrs, defStyle);

		/*
		 * list preference extensions
		 */
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ListPreference, defStyle,
				0);

		int resId = a.getResourceId(R.styleable.ListPreference_android_entries, 0);
		if (resId != 0) {
			preference.setEntries(resId);
		}

		resId = a.getResourceId(R.styleable.ListPreference_android_entryValues, 0);
		if (resId != 0) {
			preference.setEntryValues(resId);
		}

		a.recycle();
	}

	/**
	 * Shows the dialog full size and keeps it open on outside touches.
	 */
	@Override
	protected void showDialog(Bundle state) {
		if (Tracer.isLoggable("ListPreference", 3)) {
			Tracer.d("ListPreference", "in showDialog");
		}
		super.showDialog(state);
		// Must follow super.showDialog, because getDialog returns the dialog only after it has
		// been created.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT,
				WindowManager.LayoutParams.MATCH_PARENT);
    }
}
