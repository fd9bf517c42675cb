package com.zenrivio.activityplugins;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.app.Plugin;
import com.zenrivio.app.PluginFactory;
import com.zenrivio.framework.resources.R;

import java.lang.reflect.Field;

/** 
 * Factory to create a plugin to handle Menubar.
 * The plugin is only created if the activity class has
 * the FEATURE_MENUBAR field and is set to {@code true}.
 */
public class MenuBarPluginFactory implements PluginFactory {
    
    public MenuBarPluginFactory(Context context, AttributeSet attrs) {
    }

    @Override
    public Plugin createPlugin(Activity activity) {
        Plugin plugin = null;
        
        try {
            Field field;
            boolean hasMenuBar ;
            int menuGroupId = R.id.menubar_menugroup;
            
            field = activity.getClass().getField("FEATURE_MENUBAR");
            hasMenuBar = (Boolean) field.get(null);
            
            if (hasMenuBar) {
                try {
                    field = activity.getClass().getField("FEATURE_MENUBAR_GROUP");
                    menuGroupId = (Integer) field.get(null);
                    
                } catch(Exception e) {
                    // Falls back to the default group when FEATURE_MENUBAR_GROUP is not defined.
                }
                plugin = new MenuBarPlugin(menuGroupId);
            }
        } catch (NoSuchFieldException e) {
           // Feature is not supported by the activity. 
            
        } catch (Exception e) {
            if (Logger.isLoggable(
                    "MenuBarPluginFactory", 3)) {
                Logger.debug("MenuBarPluginFactory",
                        "createPlugin(" + activity.getClass().getName() + ")", e);
            }
            
        }
        
        return plugin;
    }

}
