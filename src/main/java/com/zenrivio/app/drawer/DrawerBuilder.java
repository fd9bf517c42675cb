package com.zenrivio.app.drawer;

import android.app.Activity;
import android.content.Context;
import android.view.Gravity;
import android.view.MenuItem;

import com.zenrivio.features.FeatureTiles;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the navigation drawer of an activity: its side, the menu resource of its items (some
 * hidden), the feature tiles above them and the listener of the items.
 */
public class DrawerBuilder {

    /** Hears a tap on a drawer item; true when it was handled. */
    public interface OnItemSelectedListener {
        boolean onItemSelected(MenuItem menuItem);
    }

    private Context context;
    private Activity activity;
    private int gravity = Gravity.START;
    private int menuRes;
    private List<FeatureTiles.Tile> features;
    private OnItemSelectedListener listener;
    private final Set<Integer> hiddenItems = new HashSet<Integer>();
    private Drawer drawer;

    public DrawerBuilder setContext(Context context) {
        this.context = context;
        return this;
    }

    public DrawerBuilder setGravity(int gravity) {
        this.gravity = gravity;
        return this;
    }

    public DrawerBuilder setMenu(int menuRes) {
        this.menuRes = menuRes;
        return this;
    }

    public DrawerBuilder setFeatures(List<FeatureTiles.Tile> features) {
        this.features = features;
        return this;
    }

    public DrawerBuilder setOnItemSelectedListener(OnItemSelectedListener listener) {
        this.listener = listener;
        return this;
    }

    /** The activity whose screen the drawer opens over. */
    public void attach(Activity activity) {
        this.activity = activity;
    }

    public void hideItems(int[] itemIds) {
        for (int id : itemIds) {
            hiddenItems.add(id);
        }
    }

    public Drawer build() {
        Activity host = activity != null ? activity : (Activity) context;
        drawer = new Drawer(host, gravity, menuRes, features, listener, hiddenItems);
        return drawer;
    }

    /** Takes the drawer off the screen. */
    public void destroy() {
        if (drawer != null) {
            drawer.detach();
            drawer = null;
        }
    }
}
