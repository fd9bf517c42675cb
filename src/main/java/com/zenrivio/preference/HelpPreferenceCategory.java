/*
 * Shows a help dialog when this preference category is clicked, with text from either an HTML help
 * asset filtered by a feature id or a raw resource parsed as HTML. The constructor copies styled
 * attributes into fields, and onClick calls showHelpDialog, which builds the dialog once and keeps
 * it in the dialog field. A dialog layout resource selects a custom Dialog; without one an
 * AlertDialog is used. While a dialog is shown, the category listens for activity destruction so
 * it can dismiss the dialog, and it stops listening on dismiss. Saved state carries the dialog's
 * bundle only while it is showing, and restoring that state reopens the dialog.
 */
package com.zenrivio.preference;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.Html;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.zenrivio.framework.resources.R;
import com.zenrivio.help.HelpTextLoader;
import com.ixsarix.utils.CommonPhoneUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class HelpPreferenceCategory extends PreferenceCategory
    implements DialogInterface.OnDismissListener, PreferenceManager.OnActivityDestroyListener {

    /**
     * Application context used for string and dimension lookups, the tablet check and the help
     * loader; the dialog itself is built from getContext().
     */
    private Context appContext = null;
    private String helpAssetName = null;
    private String featureId = null;
    private int layoutResId = 0;
    private int helpRawResId = 0;
    private CharSequence buttonText = null;
    /**
     * These two labels are used only by the custom layout; the AlertDialog path takes
     * R.string.ok_string and sets no title.
     */
    private String okButtonLabel="OK";
    private String dialogTitle ="";
    /**
     * Created on the first showHelpDialog call and never reset to null, so every later open reuses
     * the same instance.
     */
    private Dialog dialog = null;

    public HelpPreferenceCategory(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        appContext = context.getApplicationContext();

        TypedArray a = context.obtainStyledAttributes(attrs, 
                R.styleable.PreferenceHelpCategory, defStyle, 0);
        // Only attributes set in the XML or the style are visited, so any attribute left out keeps
        // the default from its field declaration.
        int count = a.getIndexCount();
        for (int i = 0; i < count; i++) {
            int attr = a.getIndex(i);
            if (attr == R.styleable.PreferenceHelpCategory_android_dialogLayout) {
                layoutResId = a.getResourceId(attr, 0);
            } else if (attr ==R.styleable.PreferenceHelpCategory_android_positiveButtonText) {
                buttonText = a.getText(attr);
            } else if (attr ==R.styleable.PreferenceHelpCategory_help) {
                helpRawResId = a.getResourceId(attr, 0);
            } else if (attr ==R.styleable.PreferenceHelpCategory_xml_help) {
                helpAssetName = (String) a.getText(attr);
            } else if (attr ==R.styleable.PreferenceHelpCategory_xml_feature_id) {
                featureId = (String) a.getText(attr);
            } else if (attr ==R.styleable.PreferenceHelpCategory_xml_ok_button_label) {
                okButtonLabel = (String) a.getText(attr);
            } else if (attr ==R.styleable.PreferenceHelpCategory_xml_dialog_title) {
                dialogTitle = (String) a.getText(attr);
            }
        }
        a.recycle();
    }
    
    public HelpPreferenceCategory(Context context) {
        // A null attribute set still passes through the two-argument constructor, so the default
        // style attribute applies.
        this(context, null);
    }
    
    public HelpPreferenceCategory(Context context, AttributeSet attrs) {
        this(context, attrs, R.attr.preferenceHelpCategoryStyle);
    }
    
    @Override
    protected void onClick() {
        // Skips a second show while the dialog is already visible.
        if (dialog == null || !dialog.isShowing()) {
            showHelpDialog(null);
        }
    }
    
    protected void showHelpDialog(Bundle state) {
    	if(dialog == null) {
            // A nonzero dialog layout selects the custom Dialog; zero falls back to an
            // AlertDialog.
            if(layoutResId !=0){
        		Dialog helpDialog = new Dialog(getContext());

    			LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    			View view = inflater.inflate(layoutResId, null);
    			// The window title gets a blank string; the visible heading is the dialog_title
    			// view set further down.
    			helpDialog.setTitle(appContext.getResources().getString(R.string.blank_string));
    			helpDialog.setContentView(view);
            	
            	view.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            	View text = view.findViewById(R.id.messageText);
            	// The message view is optional, but okButton, btn_close and dialog_title are used
            	// without null checks, so the layout must contain them.
            	if (text != null && text instanceof TextView) {
            	    TextView tv = (TextView) text;
            	    tv.setText(loadHelpContent());
            	    tv.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_INSET);
            	}
            	TextView okButton = view.findViewById(R.id.okButton);
                okButton.setText(okButtonLabel);
                okButton.setOnClickListener(new View.OnClickListener() {
    					
    					@Override
    					public void onClick(View v) {
    						// Refers to the field, not a parameter; it is assigned helpDialog
    						// below before the dialog can be shown.
    						dialog.dismiss();
    						
    					}
    				});
    	    	ImageView closeBtn = view.findViewById(R.id.btn_close);
    	    	closeBtn.setOnClickListener(new View.OnClickListener() {
    				
    				@Override
    				public void onClick(View v) {
    					dialog.dismiss();
    					
    				}
    			});
            	TextView dialogTitleText = view.findViewById(R.id.dialog_title);
            	dialogTitleText.setText(dialogTitle);
            	dialog = helpDialog;
        	} else {
        		AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        	    builder.setMessage(loadHelpContent());
        	    builder.setPositiveButton(R.string.ok_string, new DialogInterface.OnClickListener() {
        	    @Override
        	    public void onClick(DialogInterface dialog, int which) {
        	    	// Here dialog is the listener's parameter, which shadows the field.
        	    	dialog.dismiss();
        	    }
        	    });
        	    dialog = builder.create();
        	}
            // On non-tablets the window is sized as a fraction of the visible frame, for example a
            // dialog_size of 0.9 with a 1080 by 1920 frame gives 972 by 1728.
            if (appContext != null && !CommonPhoneUtils.isTablet(appContext)) {
                Rect rect = new Rect();
                Window w = dialog.getWindow();
                View v = w.getDecorView();
                v.getWindowVisibleDisplayFrame(rect);
                TypedValue tv = new TypedValue();
                appContext.getResources().getValue(R.dimen.dialog_size, tv, true);
                float size = tv.getFloat();
                dialog.getWindow().setLayout((int)(size * rect.width()), (int)(size * rect.height()));
            }
        	
        	dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED | WindowManager.LayoutParams.FLAG_LAYOUT_IN_OVERSCAN);
    		dialog.setOnDismissListener(this);
    		// Touches outside the window do not dismiss it, so only the buttons, the back key or
    		// onActivityDestroy close it.
    		dialog.setCanceledOnTouchOutside(false);
    	}
        // A bundle is passed only from onRestoreInstanceState; a click always passes null.
        if (state != null) {
            dialog.onRestoreInstanceState(state);
        }
        // Registered on each show and removed in onDismiss.
        PreferenceManagerCompat.registerOnActivityDestroyListener(getPreferenceManager(), this);
        dialog.show();
    }
    
    
	@Override
    public void onDismiss(DialogInterface dialog) {
        // Fires for any dismissal, including the one in onActivityDestroy.
        PreferenceManagerCompat.unregisterOnActivityDestroyListener(getPreferenceManager(), this);
    }
    
    @Override
    public void onActivityDestroy() {
        // Dismissing here triggers onDismiss, which unregisters this listener.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
    
    @Override
    protected Parcelable onSaveInstanceState() {
        Parcelable superState = super.onSaveInstanceState();
        // When the dialog is closed the plain super state is returned, so onRestoreInstanceState
        // finds no SavedState and does not reopen it.
        if (dialog == null || !dialog.isShowing()) {
            return superState;
        }

        final SavedState myState = new SavedState(superState);
        myState.dialogState = dialog.onSaveInstanceState();
        return myState;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        if (state == null || !(state instanceof SavedState)) {
            super.onRestoreInstanceState(state);
            return;
        }

        SavedState myState = (SavedState) state;
        super.onRestoreInstanceState(myState.getSuperState());
        // Builds the dialog if needed, applies the saved bundle and shows it again.
        showHelpDialog(myState.dialogState);
    }
    
    /**
     * The superclass state is written and read before the dialog bundle, and both sides must keep
     * that order.
     */
    private static class SavedState extends android.preference.Preference.BaseSavedState {
         Bundle dialogState;

         public SavedState(Parcel source) {
             super(source);
             dialogState = source.readBundle();
         }

         @Override
         public void writeToParcel(Parcel dest, int flags) {
             super.writeToParcel(dest, flags);
             dest.writeBundle(dialogState);
         }

         public SavedState(Parcelable superState) {
             super(superState);
         }
         
         public static final Parcelable.Creator<SavedState> CREATOR =
                 new Parcelable.Creator<SavedState>() {
             public SavedState createFromParcel(Parcel in) {
                 return new SavedState(in);
             }

             public SavedState[] newArray(int size) {
                 return new SavedState[size];
             }
         };
     }
	
	private CharSequence loadHelpContent() {
		// HTML help needs both the asset name and the feature id; if either is missing the raw
		// resource is read.
		if (helpAssetName != null && featureId != null) {
			return buildHtmlHelp();
		} else {
			return loadRawHelp();
		}
	}

	/**
	 * Protected, so a subclass may supply other content; the loaded text is rendered with
	 * Html.fromHtml.
	 */
	protected CharSequence buildHtmlHelp() {
        HelpTextLoader loader = new HelpTextLoader(appContext);
        String text = loader.loadText(helpAssetName, featureId);
        return Html.fromHtml(text);
    }
	
	/**
	 * Reads the whole raw resource as UTF-8 in 256-char chunks and renders it as HTML; an
	 * IOException leaves the empty string as the result.
	 */
	private CharSequence loadRawHelp() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(getContext().
                    getResources().openRawResource(helpRawResId), "UTF-8"));
            StringBuilder sb = new StringBuilder();
            char[] buff = new char[256];
            while (true) {
                int read = reader.read(buff);
                if (read == -1) {
                    break;
                }
                // A read may return fewer than 256 chars, so only that many are appended.
                sb.append(buff, 0, read);
            }            
            return Html.fromHtml(sb.toString());
        } catch (IOException e) {
                
        } finally {
            if (reader != null) {
                try {
                    // Runs on both success and failure; any error while closing is ignored.
                    reader.close();
                } catch (Exception e){
                }
            }
        }
        return"";
    }

    @Override
    public boolean isEnabled() {
        // Always true, whatever the superclass reports, so the category stays enabled.
        return true;
    }
}
