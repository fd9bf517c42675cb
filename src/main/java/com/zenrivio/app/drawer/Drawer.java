/*
 * Builds a side panel of text rows inside the activity's content frame and shows or hides it by
 * visibility. The constructor inflates the menu into a detached PopupMenu menu, hides the listed
 * items, adds the panel hidden, registers a back callback, then fills the rows with refresh. Rows
 * are rebuilt from scratch on every refresh: tiles first, then visible menu items. The back
 * callback is on only while the panel is visible, so Back reaches other handlers when it is
 * closed; detach removes both the callback and the panel.
 */
package com.zenrivio.app.drawer;

import android.app.Activity;
import android.graphics.Color;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.OnBackPressedCallback;

import com.zenrivio.features.FeatureTiles;

import java.util.List;
import java.util.Set;

/**
 * A navigation drawer: a panel over the side of the activity's screen that lists the feature
 * tiles, then the visible items of its menu. A tap on a tile opens its screen; a tap on an item goes
 * to the listener. Back closes it while it is open.
 */
public class Drawer {
    private final Activity activity;
    private final Menu menu;
    private final DrawerBuilder.OnItemSelectedListener listener;
    private final LinearLayout panel;
    private List<FeatureTiles.Tile> features;
    /**
     * Starts disabled; toggle and closeDrawer keep its enabled state equal to whether the panel is
     * visible.
     */
    private final OnBackPressedCallback backCallback = new OnBackPressedCallback(false) {
        @Override
        public void handleOnBackPressed() {
            handleBack();
        }
    };

    Drawer(Activity activity, int gravity, int menuRes, List<FeatureTiles.Tile> features,
           DrawerBuilder.OnItemSelectedListener listener, Set<Integer> hiddenItems) {
        this.activity = activity;
        this.features = features;
        this.listener = listener;
        // A PopupMenu is used only to get an empty Menu to inflate into; it is never shown.
        menu = new PopupMenu(activity, activity.getWindow().getDecorView()).getMenu();
        if (menuRes != 0) {
            activity.getMenuInflater().inflate(menuRes, menu);
        }
        // Ids that the menu lacks are skipped by setVisible.
        for (int id : hiddenItems) {
            setVisible(id, false);
        }
        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(Color.WHITE);
        panel.setVisibility(View.GONE);
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The content view is a FrameLayout, so the gravity puts the panel on one side, full
        // height and only as wide as its rows.
        content.addView(panel, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT, gravity));
        // Other activities get no callback, so Back there closes the drawer only if something
        // calls handleBack.
        if (activity instanceof ComponentActivity) {
            ((ComponentActivity) activity).getOnBackPressedDispatcher().addCallback(backCallback);
        }
        refresh();
    }

    private void setVisible(int itemId, boolean visible) {
        MenuItem item = menu.findItem(itemId);
        if (item != null) {
            item.setVisible(visible);
        }
    }

    public boolean isOpen() {
        return panel.getVisibility() == View.VISIBLE;
    }

    public void toggle() {
        panel.setVisibility(isOpen() ? View.GONE : View.VISIBLE);
        // Read after the change: a closed panel becomes VISIBLE, so the callback turns on.
        backCallback.setEnabled(isOpen());
        // Over the screen's own content, which may have been added after the panel.
        panel.bringToFront();
    }

    public void closeDrawer() {
        panel.setVisibility(View.GONE);
        backCallback.setEnabled(false);
    }

    /** Back closes an open drawer; true when it did. */
    public boolean handleBack() {
        if (!isOpen()) {
            return false;
        }
        closeDrawer();
        return true;
    }

    public void resume() {
        refresh();
    }

    public void setFeatures(List<FeatureTiles.Tile> features) {
        this.features = features;
        refresh();
    }

    public void setItemVisible(int itemId, boolean visible) {
        setVisible(itemId, visible);
        refresh();
    }

    /** Lists the tiles and the visible items again. */
    public void refresh() {
        // Clearing first keeps repeated calls from piling up duplicate rows.
        panel.removeAllViews();
        if (features != null) {
            for (final FeatureTiles.Tile tile : features) {
                addRow(tile.getTitle(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        activity.startActivity(tile.getIntent());
                    }
                });
            }
        }
        for (int i = 0; i < menu.size(); i++) {
            final MenuItem item = menu.getItem(i);
            if (item.isVisible()) {
                addRow(item.getTitle(), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The listener's boolean result is ignored, and a tap does not close the
                        // drawer.
                        if (listener != null) {
                            listener.onItemSelected(item);
                        }
                    }
                });
            }
        }
    }

    private void addRow(CharSequence title, View.OnClickListener onClick) {
        TextView row = new TextView(activity);
        row.setText(title);
        // Padding is in raw pixels, not dp.
        row.setPadding(48, 32, 96, 32);
        row.setOnClickListener(onClick);
        panel.addView(row);
    }

    void detach() {
        backCallback.remove();
        ViewGroup parent = (ViewGroup) panel.getParent();
        if (parent != null) {
            parent.removeView(panel);
        }
    }
}
