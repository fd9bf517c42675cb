/*
 * Acts as a generic activity shell: its behaviour comes from an ActivityActor class named in the
 * launching intent, plus an optional layout and theme taken from the same intent. onCreate loads
 * the actor by reflection and applies the theme. The actor's onPreCreate runs before the base
 * onCreate, and its onCreate runs after the layout is set. Back handling lets the actor decide
 * first. The lifecycle, menu and configuration callbacks run the base implementation and then
 * forward to the actor when one exists. With neither an actor nor a layout, the activity finishes
 * at once.
 */
package com.zenrivio.plugin;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.Menu;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.ActivityActor;
import com.zenrivio.app.BaseActivity;

public class ProxyActivity extends BaseActivity {
    
    /**
     * Null when no actor class was named or when it could not be instantiated; every forwarding
     * method checks for this.
     */
    private ActivityActor actor = null;
    
    @Override
    public boolean onCustomBackPressed() {
        if (actor != null) {
            // Returning true consumes the back press and skips the base handling.
            if (actor.onBackPressed()) {
                return true;
            }
        }
        return super.onCustomBackPressed();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Intent callerIntent = getIntent();
        String actorName = callerIntent.getStringExtra(
                                    "RegularActivity.ACTOR_CLASS");
        if (actorName != null) {
            // A failed load leaves actor null, and if no layout was given either, the activity
            // finishes below.
            actor = createActor2(actorName);
        }

        int contentViewRes = callerIntent.getIntExtra(
                                    "RegularActivity.CONTENT_VIEW", 0);
        
        // The base onCreate is still called before finish, because the platform requires
        // super.onCreate inside every onCreate.
        if ((actor == null) && (contentViewRes == 0)) {
            super.onCreate(savedInstanceState);
            finish();
            return;
        }
        // setTheme has to come before super.onCreate, because the window takes its theme when it
        // is set up.
        int theme = getIntent().getIntExtra("RegularActivity.THEME", 0);
        if (theme != 0) {
            setTheme(theme);
        }
        
        if (actor != null) {
            // Runs after the theme is applied but before the base onCreate and before any content
            // view exists.
            actor.onPreCreate(this, savedInstanceState);
        }
        
        super.onCreate(savedInstanceState);
        
        if (contentViewRes != 0) {
            setContentView(contentViewRes);
        }
        
        if (actor != null) {
            // Runs after setContentView, so the actor can find views from the intent's layout.
            actor.onCreate(this, savedInstanceState);
        }
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (actor != null) {
            actor.onNewIntent(this, intent);
        }
    }

    @Override
    protected void onDestroy() {
        // The actor's teardown runs after the base onDestroy.
        super.onDestroy();
        if (actor != null) {
            actor.onDestroy(this);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (actor != null) {
            actor.onStart(this);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (actor != null) {
            actor.onStop(this);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (actor != null) {
            actor.onResume(this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (actor != null) {
            actor.onPause(this);
        }
    }
    
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (actor != null) {
            actor.onPostCreate(this, savedInstanceState);
        }
    }
    
    @Override
    protected void onPostResume() {
        super.onPostResume();
        if (actor != null) {
            actor.onPostResume(this);
        }
    }
    
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (actor != null) {
            actor.onSaveInstanceState(this, outState);
        }
    }
    
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (actor != null) {
            actor.onRestoreInstanceState(this, savedInstanceState);
        }
    }
    
    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        if (actor != null) {
            actor.onUserLeaveHint(this);
        }
    }
    
    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        if (actor != null) {
            actor.onUserInteraction(this);
        }
    }
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (actor != null) {
            actor.onConfigurationChanged(this, newConfig);
        }
    }
    
    @Override
    protected void onApplyThemeResource(Resources.Theme theme,
                                        int resid,
                                        boolean first) {
        super.onApplyThemeResource(theme, resid, first);
        if (actor != null) {
            actor.onApplyThemeResource(this, theme, resid, first);
        }
    }
    
    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        if (actor != null) {
            actor.onTitleChanged(this, title, color);
        }
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean shown = super.onCreateOptionsMenu(menu);
        if (actor != null) {
            // The non-short-circuit OR always calls the actor, and the menu shows if either side
            // returns true; for example, base false with actor true gives true.
            return shown | actor.onCreateOptionsMenu(this, menu);
        }
        return shown;
    }
    
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean preapred = super.onPrepareOptionsMenu(menu);
        if (actor != null) {
            // Combined the same way as menu creation, so the actor is always called.
            return preapred | actor.onPrepareOptionsMenu(this, menu);
        }
        return preapred;
    }
    
    @Override
    public void onOptionsMenuClosed(Menu menu) {
        super.onOptionsMenuClosed(menu);
        if (actor != null) {
            actor.onOptionsMenuClosed(this, menu);
        }
    }
    
    @Override
    public void onLowMemory() {
        super.onLowMemory();
        if (actor != null) {
            actor.onLowMemory(this);
        }
    }
    
    /**
     * Loads the class through the activity's class loader and calls its no-arg constructor. A
     * missing class, an inaccessible constructor or a class that is not an ActivityActor
     * (ClassCastException) is logged at debug level and gives null.
     */
    private final ActivityActor createActor2(String actorName) {
        try {
            return (ActivityActor) 
                        getClassLoader().loadClass(actorName).newInstance();
        } catch (Exception e) {
            Logger.debug("ProxyActivity", "createActor()", e);
            return null;
        }
    }
}
