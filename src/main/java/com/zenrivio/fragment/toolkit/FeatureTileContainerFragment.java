/*
 * Shows a card with a grid of feature tiles, built from the feature_tiles XML with a tile count
 * read from local configuration. onCreateView builds the tiles and gives the grid a new adapter on
 * the child fragment manager. The fragment listens for license changes from onCreate until
 * onDestroy. A license change does not rebuild the grid; it only sets a pending flag, and the next
 * onStart then clears the cached count, rebuilds the tiles and replaces the adapter.
 */
package com.zenrivio.fragment.toolkit;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.android.storage.ConfigFile;
import com.zenrivio.android.storage.ConfigStorage;
import com.zenrivio.cards.CardPresenter;
import com.zenrivio.features.FeatureSet;
import com.zenrivio.features.FeatureTiles;
import com.zenrivio.features.FeatureTilesAdapter;
import com.zenrivio.features.FeatureTilesBuilder;
import com.zenrivio.features.grid.FeatureTileOptions;
import com.zenrivio.features.grid.TileStyle;
import com.zenrivio.framework.resources.R;
import com.zenrivio.license.LicenseListener;
import com.zenrivio.license.LicenseManager;
import com.zenrivio.widget.GridFragmentsView;

/**
 * Container for the feature tiles grid.
 */
public class FeatureTileContainerFragment extends CardFragment implements LicenseListener {

    private FeatureTiles mFeatureTiles;
    private GridFragmentsView mGrid;
    private FeatureSet mFeatureSet;
    /**
     * Set in onDestroy so that a license runnable that runs after destruction leaves the pending
     * flag alone.
     */
    private boolean mDestroyed = false;
    /**
     * Cached tile count; zero or below means it must be read again, and it starts at 0, so the
     * first read always happens.
     */
    private int mTileCount;
    /**
     * Written only on the UI thread by the license runnable, and consumed by onStart.
     */
    private boolean mPendingReload = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = super.onCreateView(inflater, container, savedInstanceState);

        // Without a root view, no tiles or adapter are created.
        if (root != null) {
            mGrid = root.findViewById(R.id.feature_grid);
            View allFeaturesBtn = root.findViewById(R.id.all_features_btn);

            Activity host = getActivity();
            mFeatureTiles = createFeatureTiles(host);
            // Needs both mGrid and mFeatureTiles, which the two lines above have just set.
            rebuildTiles();

            allFeaturesBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                }
            });
        }

        return root;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final LicenseManager lm = new LicenseManager(getActivity());
        lm.addListener(this);
        mDestroyed = false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        final LicenseManager lm = new LicenseManager(getActivity());
        lm.removeListener(this);
        mDestroyed = true;
    }

    @Override
    public void onStart() {
        super.onStart();

        if (mPendingReload) {
            mPendingReload = false;
            // Setting -1 forces readTileCount to read the configuration again, so a changed count
            // applies to the rebuilt grid.
            mTileCount = -1;            
            mFeatureTiles = createFeatureTiles(getActivity());
            rebuildTiles();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        presenter = new CardPresenter(getActivity(), view);
    }

    private FeatureTiles createFeatureTiles(Context context) {
        FeatureTileOptions gridOptions = new FeatureTileOptions();
        gridOptions.setTileStyle(new TileStyle(context, 1.0f));
        // The builder gets the application context, while the tile style uses the given context.
        return new FeatureTilesBuilder(context.getApplicationContext())
                .setOptions(gridOptions).setTileCount(readTileCount(context)).loadFromXml(R.xml.feature_tiles)
                .build();
    }

    // Tile count from the local configuration file, defaulting to the resource value.
    private int readTileCount(Context context) {
        if (mTileCount > 0)
            return mTileCount;

        // The resource integer is the default, and the "count" entry of the mms.features
        // configuration overrides it; if that entry yields 0 or less, the next call reads it
        // again.
        mTileCount = context.getResources().getInteger(R.integer.feature_tile_count);
        ConfigStorage storage = new ConfigStorage(context);
        ConfigFile config = (ConfigFile) storage.getStorage("mms.features");
        mTileCount = config.getInt("count", mTileCount);
        return mTileCount;
    }

    /**
     * Each call creates a fresh adapter from the current tiles and replaces the grid's adapter.
     */
    public void rebuildTiles() {
        mFeatureSet = mFeatureTiles.getConfig();
        FeatureTilesAdapter adapter = new FeatureTilesAdapter(getChildFragmentManagerEx(), mFeatureTiles);
        mGrid.setAdapter(adapter);
    }

    @Override
    public void onLicenseChanged() {
        final Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        // The flag is set on the UI thread. If the fragment is already started, the reload waits
        // for the following onStart.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (Logger.isLoggable(TAG, Log.DEBUG)) {
                    Logger.debug(TAG, "License changed, so reset tiles.");
                }
                if (mDestroyed) {
                    return;
                }
                mPendingReload = true;                        
            }
        });
    }

    private static final String TAG = "FeatureTileContainerFragment";
}
