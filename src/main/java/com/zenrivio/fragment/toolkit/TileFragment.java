/*
 * Wraps a clickable tile (background, icon, title, optional tip icon and set-up label) around the
 * layout from the ActionFragment parent. XML attributes are read into the mAttr fields in
 * onInflate2, and onCreateView finds the tile's child views and pushes those fields into them
 * through bindView. A click, whether from touch, the D-pad centre key or click(), goes first to
 * registered observers, then closes an open drawer, and finally runs takePrerequisiteAction or
 * takeAction. The launchingActivity flag blocks further clicks until the next onResume.
 */
package com.zenrivio.fragment.toolkit;

import android.content.Context;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.zenrivio.android.util.ListenerList;
import com.zenrivio.app.drawer.DrawerController;
import com.zenrivio.fragment.FragmentRef;
import com.zenrivio.framework.resources.R;
import com.ixsarix.utils.CommonPhoneUtils;

import java.lang.ref.WeakReference;

public class TileFragment extends ActionFragment implements View.OnClickListener, 
															View.OnKeyListener, Clickable {

    /**
     * Attribute values, read from XML or set by subclasses, and applied to the views only when
     * bindView runs.
     */
    protected boolean mAttrDisabledSeparatorView = false;
    protected boolean mEnableTileSetupView;
    protected int mAttrTileBg = 0;
    protected int mAttrTileIcon = 0;
    protected CharSequence mAttrTileTitle = null;
    protected CharSequence mAttrTileTipText = null;
    protected int mAttrTileTipIcon = 0;
    
    /**
     * Set by the first accepted click and cleared in onResume, so repeated taps before the
     * fragment resumes again are ignored.
     */
    private boolean launchingActivity;
    private View mTileView = null;
    private ImageView mTileIconView = null;
    private TextView mTileTitleView = null;
    private ImageView mTileTipView = null;
    private ImageView mClickView = null;
    private TextView mTileSetUpView = null;
    /**
     * Observers are held through weak references so registration does not keep them alive; cleared
     * references are skipped during dispatch.
     */
    private final ListenerList<WeakReference> mClickObserver = new ListenerList<WeakReference>(1);

    public void setAttrTileBg(int value) {
        // Only stores the value; it reaches the view at the next bindView, or through a direct
        // call to setTileBg.
        mAttrTileBg = value;
    }

    @Override
    protected void onInitializeAttributes(Context context) {
        // Override any default values
        if (mAttrLayout == 0) {
            mAttrLayout = R.layout.tile_fragment;
        }
        super.onInitializeAttributes(context);
    }
    @Override
	public void onInflate2(Context context, AttributeSet attrs, Bundle savedInstanceState) {
		// The parent reads its own attributes first; only the TileFragment styleable entries
		// present in the XML are then copied, and absent ones keep their field defaults.
		super.onInflate2(context, attrs, savedInstanceState);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.TileFragment);
        int n = a.getIndexCount();
        for (int ii = 0; ii < n; ii++) {
            int attr = a.getIndex(ii);
            if (attr == R.styleable.TileFragment_tileBg) {
            	mAttrTileBg = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.TileFragment_tileIcon) {
                mAttrTileIcon = a.getResourceId(attr, 0);
            } else if (attr == R.styleable.TileFragment_tileTitle) {
                mAttrTileTitle = a.getString(attr);
            } else if (attr == R.styleable.TileFragment_tileTip) {
                mAttrTileTipText = a.getString(attr);
            } else if (attr == R.styleable.TileFragment_tileTipIcon) {
                mAttrTileTipIcon = a.getResourceId(attr, 0);
            }
        }
        // Returns the TypedArray to the framework's pool; it must not be used after this call.
        a.recycle();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);

        mTileView = view.findViewById(R.id.tile);
        // Layouts without a view whose id is tile use the whole fragment view as the tile. The
        // child views below may be missing, so every setter checks for null.
        if (mTileView == null) {
            mTileView = view;
        }
        mTileIconView = ((ImageView) mTileView.findViewById(R.id.tile_icon));
        mTileTitleView = ((TextView) mTileView.findViewById(R.id.tile_title));
        mTileTipView = ((ImageView) mTileView.findViewById(R.id.tile_tip_icon));
        mClickView = ((ImageView) mTileView.findViewById(R.id.click_bg_view));
        mTileSetUpView = ((TextView) mTileView.findViewById(R.id.tile_set_up_view));

        bindView(mTileView);

        // The listeners go on the tile view, which may be a child of the view returned by
        // getView().
        mTileView.setOnClickListener(this);
        mTileView.setOnKeyListener(this);
        return view;
    }

    protected void bindView(View fragView) {
        setTileBg(mAttrTileBg);
        setTileIcon(mAttrTileIcon);
        setTileTitle(mAttrTileTitle);
        setTileTipText(mAttrTileTipText);
        setTileTipIcon(mAttrTileTipIcon);
        // The setters run in order after the child views are found; each one skips a view that is
        // missing.
        showTileSetupView(mEnableTileSetupView);
    }
    
    protected void showTileSetupView(boolean enable) {
        if (mTileSetUpView != null) {
            mTileSetUpView.setVisibility(enable ? View.VISIBLE : View.GONE);
        }
    }
    
    @Override
    public void onResume() {
    	super.onResume();
    	launchingActivity = false;
    }
    
    @Override
    public void onClick(View v) {
    	// A second click while a launch is pending returns at once; the flag stays set even when
    	// an observer consumes the click.
    	if ( launchingActivity ) return;
    	else launchingActivity = true;
    	
    	// Iterates a snapshot, so observers added during dispatch do not affect this pass; the
    	// first observer to return true ends the click, skipping the drawer and the action.
    	for(WeakReference ref: mClickObserver.getSnapshot()){
    		ClickObserver observer = (ClickObserver)ref.get();
    		if(observer != null){
    			if(observer.onClick(new FragmentRef(this))){
    				return;
    			}
    		}
    	}
    	
    	FragmentActivity activity = getActivity();
    	if (activity instanceof DrawerController) {
    	    DrawerController controller = (DrawerController)activity;
            if (controller != null && controller.isDrawerOpen()) {
                controller.closeDrawer();
            }
        }
    	// Subclasses override takePrerequisiteAction to return true when they have handled the
    	// click; with the default false, takeAction runs.
    	if ( ! takePrerequisiteAction() ) takeAction();
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up of D-pad centre counts as a click and is consumed; its key-down and
        // every other key return false and go to normal handling.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER &&
                KeyEvent.ACTION_UP == event.getAction()) {
            onClick(v);
            return true;
        }
        return false;
    }
    
	public void setTileBg(int ResId) {
        // A zero id leaves the current image in place, unlike setTileIcon, which hides its view.
        if (mClickView != null && ResId != 0) {
            mClickView.setImageResource(ResId);
        }
	}
	
	public void setTileNeedReminder(boolean needReminder) {
	    if (mTileTitleView == null) {
	        return;
	    }
	    if (needReminder) {
	    	// Puts the reminder drawable beside the title text; the false branch passes zeros for
	    	// all four positions, which removes every compound drawable.
	    	CommonPhoneUtils.setCompoundDrawablesRes(mTileTitleView, 0, 0, R.drawable.tile_tip_icon_remind, 0);
	    } else 
	    {
	    	CommonPhoneUtils.setCompoundDrawablesRes(mTileTitleView, 0, 0, 0, 0);	
	    }
	}
	
	public void setTileIcon(int ResId) {
        if (mTileIconView != null) {
            if (ResId != 0) {
                mTileIconView.setImageResource(ResId);
                mTileIconView.setVisibility(View.VISIBLE);
            } else {
                // INVISIBLE keeps the icon's space in the layout, so the tile does not shift when
                // the icon is missing.
                mTileIconView.setVisibility(View.INVISIBLE);
            }
        }
	}
	
	public void setTileTitle(CharSequence title) {
        if (mTileTitleView != null) {
            if (!TextUtils.isEmpty(title)) {
                mTileTitleView.setText(title);
                // For example, the title "Backup" gets the description "Backup" followed by a
                // space and the accessibility heading string.
                mTileTitleView.setContentDescription(title+" "+getString(R.string.accessibility_heading));
                mTileTitleView.setVisibility(View.VISIBLE);
            } else {
                mTileTitleView.setVisibility(View.INVISIBLE);
            }
        }
	}
	
	public void setTileTipText(CharSequence tip) {
	}

    public void setTileTipIcon(int ResId) {
        if (mTileTipView != null) {
            if (ResId != 0) {
                mTileTipView.setImageResource(ResId);
                mTileTipView.setVisibility(View.VISIBLE);
            } else {
                // GONE, unlike the icon and title, frees the tip icon's space when no resource is
                // given.
                mTileTipView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Hook that runs before takeAction on every accepted click; returning true skips takeAction.
     */
    protected boolean takePrerequisiteAction() {
        return false;
    }
    protected void setEnableTitleAndIcon(boolean enable) {
        if(mTileTitleView != null) {
            mTileTitleView.setEnabled(enable);
        }

        if(mTileIconView != null) {
            mTileIconView.setEnabled(enable);
        }
    }

    @Override
    public void setOnClickObserver(ClickObserver obj) {
		mClickObserver.add(new WeakReference(obj));
    }

	@Override
	public void click() {
	    View view = getView();
		// Programmatic clicks are dropped while the fragment has no view or that view is disabled;
		// otherwise they take the same path as a tap, launch guard included.
		if( view != null && view.isEnabled() )
		    onClick(view);
		return;
	}

	@Override
	public boolean isClickable() {
		View view = getView();
		// Also requires isFeatureVisible() from the parent class, so a hidden feature reports not
		// clickable even when its view is enabled.
		return isFeatureVisible() && view!=null && view.isEnabled();
	}

	/**
	 * make the tile view not clickable by set it disabled.
	 */
	public void setClickable(boolean clickable) {
	    
	    View view = getView();
	    if(view != null){
	        view.setEnabled(clickable);
	    }
	}
	public void setEmptyView(){
	}


}
