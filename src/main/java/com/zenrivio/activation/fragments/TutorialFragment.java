/*
 * Base fragment for feature tutorials that shows help content in a WebView dialog. takeAction
 * opens dialog 1 when the feature is enabled; otherwise it starts mAttrDisabledAction unless
 * ConfigManager reports Mssb. onCreateDialog loads a local file from the subclass's
 * getLocalHelpPath and titles the dialog with getDialogTitle. It keeps the window invisible from
 * the moment it is shown until 200 ms after the page finishes, and opens tapped links in an
 * external viewer. Dismissal is passed on to a listener set through setDismissListener.
 */
package com.zenrivio.activation.fragments;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.zenrivio.android.concurrent.TaskRunner;
import com.zenrivio.app.AlertDialogCompat;
import com.zenrivio.fragment.toolkit.FeatureFragment;
import com.zenrivio.provision.ProvisionStore;
import com.zenrivio.unifiedregistration.resources.R;
import com.zenrivio.wsstorage.ConfigManager;

/**
* This is class to define base class for tutorial fragment
*/
public class TutorialFragment extends FeatureFragment implements DialogInterface.OnDismissListener {
	
	/**
	 * Shared by every instance; closing through this button still reaches onDismiss, because
	 * dismiss fires the dialog's dismiss listener.
	 */
	private static final DialogInterface.OnClickListener dismissListener = new DialogInterface.OnClickListener() {
		
		@Override
		public void onClick(DialogInterface dialog, int which) {
			dialog.dismiss();
		}
	};
	
	/**
	 * External dismiss listener
	 */
	private DialogInterface.OnDismissListener externalDismissListener = null;
	
	/**
	 * Set dismiss listener
	 */
	public void setDismissListener(DialogInterface.OnDismissListener listener) {
		// Pairs with onDismiss, which copies the field under the same lock and calls it outside
		// the lock, so a listener callback never runs while holding the fragment's monitor.
		synchronized(this) {
			externalDismissListener = listener;
		}
	}
	
	@Override
	public void onDismiss(DialogInterface dialog) {
		DialogInterface.OnDismissListener listener = null;
		synchronized(this) {
			listener = externalDismissListener;
		}
		if (listener != null) {
			listener.onDismiss(dialog);
		}
	}
	
	@Override
	public boolean takeAction() {
		if (isFeatureEnable()) {
            return showDialog(1);
		} else {
			// In the Mssb case the action counts as handled without starting anything.
			if (ConfigManager.getInstance(getActivity()).isMssb()) {
				return true;
			}
            startActivity(mAttrDisabledAction);
            return true;
		}
	}
	
	@Override
	protected Dialog onCreateDialog(int id) {
        final AlertDialogCompat.AlertDialogBuilder builder = new AlertDialogCompat.AlertDialogBuilder(getActivity());
        
        WebView view = new WebView(getActivity());
        view.getSettings().setDefaultTextEncodingName("UTF-8");
        view.getSettings().setDefaultFontSize(14);
        // Pins the WebView text zoom at 100 percent; the call is skipped at or below
        // ICE_CREAM_SANDWICH.
        if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
        	view.getSettings().setTextZoom(100);
        }
        final String path = getLocalHelpPath();
        view.loadUrl("file://" + path);
        
        builder.setTitle(getDialogTitle())
            .setView(view);
        builder.setStyle(0);
        builder.setPositiveButton(R.string.btn_close, 0, dismissListener);
        final AlertDialogCompat dialog = builder.create();
        // The fragment itself is the dismiss listener, so onDismiss passes the event on to
        // externalDismissListener.
        dialog.setOnDismissListener(this);
        view.setWebViewClient(new WebViewClient() {
        	
        	@Override
        	public boolean shouldOverrideUrlLoading(WebView view, String url)
        	{
        		boolean returnVal = false;
        		
        		// Every non-null link is handled here and opened with ACTION_VIEW instead of
        		// inside the WebView; a stored provisioning_id is appended as pid, after an & if
        		// the URL already has a query and a ? otherwise.
        		if (url != null) {        			
        			final String PID = ProvisionStore.getString(view.getContext(), "provisioning_id");
                	if (PID != null && !"".equals(PID)) {
        				String PIDparam = "pid=" + PID;
        				String fullURL = (url.contains("?")) ? (url + "&" + PIDparam) : (url + "?" + PIDparam);
        				view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(fullURL)));
                	} else {
                		view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                	}
                	returnVal = true;
        		}
        		
        		return returnVal;
        	}
        	
            @Override
            public void onPageFinished(WebView view, String url) {
            	// Reveals the window that the show listener hid, 200 ms after loading ends, and
            	// only if it is still not visible.
            	if (dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null) {
            		if (dialog.getWindow().getDecorView().getVisibility() != View.VISIBLE) {
            			TaskRunner.postDelayed(new Runnable() {
            				
            				@Override
            				public void run() {
            					dialog.getWindow().getDecorView().setVisibility(View.VISIBLE);
            				}
            			}, 200);
            		}
            	}
            }
        });
        
        // Keep the dialog hidden until the page has finished loading
        builder.setOnShowListener(new AlertDialogCompat.OnShowListener() {
			
			@Override
			public void onShow(AlertDialogCompat dialog) {
				if (dialog != null && dialog.getWindow() != null && dialog.getWindow().getDecorView() != null) {
					dialog.getWindow().getDecorView().setVisibility(View.INVISIBLE);
				}
			}
		});
        
        return dialog;
	}
	
	protected CharSequence getDialogTitle() {
		return null;
	}
	
	protected String getLocalHelpPath() {
		return null;
	}
};
