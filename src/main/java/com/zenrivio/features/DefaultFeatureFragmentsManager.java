/*
 * Builds the fragments a feature screen shows, from a FeatureSet configuration. reload clears the
 * shared state, reads every entry name from the configuration (saving that list through the
 * FeatureNameStore), looks each entry back up by name, and registers one factory per name:
 * class-based when a class name is given, otherwise layout-based. getFragments and
 * getTileFragments then walk the entries in configuration order and ask each factory for a new
 * fragment. The constructor calls reload, so the entry list and factory map are filled before
 * either getter runs, and only reload and clearFeatures rebuild them.
 */
package com.zenrivio.features;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import com.zenrivio.android.logging.Logger;
import com.zenrivio.features.storage.FeatureNameStore;
import com.zenrivio.features.config.FeatureEntry;
import com.zenrivio.fragment.FragmentEx;
import com.zenrivio.fragment.toolkit.NestedFragment;
import com.zenrivio.fragment.toolkit.TileFeatureFragment;
import com.zenrivio.navigation.ProtectMoreDevicesTileFragment;
import com.zenrivio.wsstorage.FeatureConfig;
import com.zenrivio.wsstorage.MSSComponentConfig;
import com.ixsarix.utils.FeatureStringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DefaultFeatureFragmentsManager implements FeatureTiles{

    /**
     * Receives the full list of feature names each time readFeatureNames runs; it is only written
     * to in this class.
     */
    private final FeatureNameStore configSource;
    private final FeatureSet featureConfig;
    /**
     * Caps the number of fragments getFragments returns; getTileFragments does not use it.
     */
    private final int maxFragments;
    private final Context context;

    /**
     * Keyed by FeatureEntry.name; if two entries share a name, the later entry's factory replaces
     * the earlier one, and entries with neither a class nor a layout name get no factory at all.
     */
    private final Map<String, FragmentFactory> fragmentFactories = new HashMap<>();
    private final List<FeatureEntry> features = new ArrayList<>();
    /**
     * Static, so it is filled once when the class loads and shared by every instance.
     */
    private static final HashMap<String, FeatureConfig> componentConfigs = new HashMap<>();

    static {
        componentConfigs.put("ws", MSSComponentConfig.EWS);
        componentConfigs.put("av", MSSComponentConfig.EVSM);
        componentConfigs.put("aa", MSSComponentConfig.EAppAlert);
        componentConfigs.put("csf", MSSComponentConfig.ECSF);
        componentConfigs.put("sa", MSSComponentConfig.ESiteAdvisor);
        componentConfigs.put("wp", MSSComponentConfig.EWiFiProtection);
        componentConfigs.put("al", MSSComponentConfig.EAppLock);
        componentConfigs.put("mm", MSSComponentConfig.EMcAfeeModes);
        componentConfigs.put("dp", MSSComponentConfig.EDialerProtection);
        componentConfigs.put("mmc", MSSComponentConfig.EEnabled);
        componentConfigs.put("mc", MSSComponentConfig.EMC);
        componentConfigs.put("bo", MSSComponentConfig.EBO);
        componentConfigs.put("dm", MSSComponentConfig.EDM);
        componentConfigs.put("sc", MSSComponentConfig.ESC);
        componentConfigs.put("iot", MSSComponentConfig.EWear);
        componentConfigs.put("noads", MSSComponentConfig.ENoAds);
    }

    /**
     * The Context is kept for the object's lifetime because reload passes it to each
     * LayoutFragmentFactory and the getters use it.
     */
    public DefaultFeatureFragmentsManager(final Context context, final FeatureNameStore configSource, final FeatureSet featureConfig, final int maxFragments) {
        this.configSource = configSource;
        this.featureConfig = featureConfig;
        this.context = context;
        this.maxFragments = maxFragments;
        reload();
    }

    @Override
    public List<Fragment> getFragments() {
        final List<Fragment> fragments = new ArrayList<Fragment>();
        // The cap is the smaller of maxFragments and the entry count, so maxFragments 4 with 6
        // entries stops once 4 fragments are added, while 4 with 2 entries can return at most 2.
        final int maxSize = Math.min(maxFragments, features.size());
        for (FeatureEntry feature : features) {
            final FragmentFactory factory = fragmentFactories.get(feature.name);
            if (factory == null) {
                continue;
            }
            final Fragment fragment = factory.createFragment();
            if (fragment == null) {
                continue;
            }
            // A tile fragment is kept only if isFeatureVisibleWithCheck(context) is true, and a
            // hidden tile does not count toward the cap; any other fragment type is always kept.
            if (fragment instanceof TileFeatureFragment) {
                if (((TileFeatureFragment) fragment).isFeatureVisibleWithCheck(context)) {
                    fragments.add(fragment);
                }
            } else {
                fragments.add(fragment);
            }
            if (fragments.size() >= maxSize) {
                break;
            }
        }
        return fragments;
    }

    @Override
    public List<Fragment> getTileFragments() {
        final String[] tokenList = getEnabledFeatures();
        final List<Fragment> fragments = new ArrayList<Fragment>();
        for (FeatureEntry feature : features) {
            final FragmentFactory factory = fragmentFactories.get(feature.name);
            if (factory == null) {
                continue;
            }
            // Only entries named sa, wp and ap yield tiles here; each one gets
            // setFeatureUri(context) before it is added, and the cast throws ClassCastException if
            // its factory returns a fragment that is not a TileFeatureFragment.
            if (feature.name.equals("sa")) {
                Fragment f = factory.createFragment();
                if (f == null) {
                    continue;
                }
                ((TileFeatureFragment) f).setFeatureUri(context);
                fragments.add(f);
            }
            if (feature.name.equals("wp")) {
                Fragment f = factory.createFragment();
                if (f == null) {
                    continue;
                }
                ((TileFeatureFragment) f).setFeatureUri(context);
                fragments.add(f);
            }
            if (feature.name.equals("ap")) {
                Fragment f = factory.createFragment();
                if (f == null) {
                    continue;
                }
                ((TileFeatureFragment) f).setFeatureUri(context);
                fragments.add(f);
            }
        }

        // Add protect more devices tile
        final FragmentFactory protectMoreDevicesTileFragmentFactory = new ClassFragmentFactory(ProtectMoreDevicesTileFragment.class.getName());
        // The protect-more-devices tile is appended last on every call, whatever the configuration
        // holds, through a fresh ClassFragmentFactory.
        fragments.add(protectMoreDevicesTileFragmentFactory.createFragment());

        return fragments;
    }

    @Override
    public void reload() {
        // Clearing first keeps repeated reloads from piling up duplicate entries and stale
        // factories.
        clearFeatures();

        // read config from source
        final List<String> featureNames = readFeatureNames(featureConfig);
        // Names are resolved back to entries one by one, so the resulting list keeps the
        // configuration's order.
        for (String name : featureNames) {
            features.add(featureConfig.getEntry(name));
        }

        // create fragment factories
        createFragments(context);
    }

    @Override
    public FeatureSet getConfig() {
        return featureConfig;
    }

    protected void clearFeatures() {
        fragmentFactories.clear();
        features.clear();
    }

    /**
     * Reads entries by index from 0 to size minus one and saves the names before returning them;
     * an empty configuration saves and returns an empty list.
     */
    protected List<String> readFeatureNames(FeatureSet config) {
        final List<String> list = new ArrayList<String>();
        for (int i = 0; i < config.size(); i++) {
            list.add(config.getEntry(i).name);
        }
        configSource.save(list);
        return list;
    }

    protected void createFragments(final Context context) {
        for (FeatureEntry feature: features) {
            // The class name wins when both are set, so an entry with both a class and a layout
            // name gets a ClassFragmentFactory.
            if (!TextUtils.isEmpty(feature.className)) {
                final ClassFragmentFactory factory = new ClassFragmentFactory(feature.className);
                fragmentFactories.put(feature.name, factory);
            } else if (!TextUtils.isEmpty(feature.layoutName)) {
                LayoutFragmentFactory factory = new LayoutFragmentFactory(context, feature.layoutName);
                fragmentFactories.put(feature.name, factory);
            } else {
                // Such an entry stays in the feature list but has no factory, so both getters skip
                // it.
                Logger.error("DefaultFeatureFragmentsManager",
                        "No class name and no layout name, there may be something wrong in xml file.");
            }
        }
    }

    /**
     * Splits the comma-separated feature list, so a value of "sa,wp" yields two tokens.
     */
    private String[] getEnabledFeatures() {
        String featureList = FeatureStringUtils.getFeatureList(context);
        String[] tokenList = featureList.split(",");
        return tokenList;
    }

    /**
     * Each call to createFragment may return null, and both getters skip a null result.
     */
    private interface FragmentFactory {
        Fragment createFragment();
    }

    private static class LayoutFragmentFactory implements FragmentFactory {
        public final String layoutName;
        private Context context;

        public LayoutFragmentFactory(final Context context, final String layoutName) {
            this.layoutName = layoutName;
            this.context = context;
        }

        @Override
        public Fragment createFragment() {
            // The layout name is resolved to a resource id on every call; getIdentifier returns 0
            // when no layout of that name exists in the app package.
            int layoutResId = context.getResources().getIdentifier(this.layoutName, "layout", context.getPackageName());
            InnerNestedFragment fragment = new InnerNestedFragment();
            // The resolved id reaches the nested fragment through setAttrLayout2, which writes
            // NestedFragment's mAttrLayout.
            fragment.setAttrLayout2(layoutResId);
            return fragment;
        }

    }

    /**
     * Public and static so getTileFragments can build a factory for a class that is not listed in
     * the configuration.
     */
    public static class ClassFragmentFactory implements FragmentFactory {
        public final String className;
        private FragmentEx fragment;

        public ClassFragmentFactory(final String className) {
            this.className = className;
        }

        @Override
        public Fragment createFragment() {
            try {
                // Reflection calls the no-argument constructor; a class that is not a FragmentEx
                // throws ClassCastException, which none of these catch blocks handles.
                fragment = (FragmentEx) Class.forName(className).newInstance();
            } catch (ClassNotFoundException e) {
                // Lookup and construction failures are only logged and not rethrown, and the
                // method then returns whatever the fragment field currently holds.
                if (Logger.isLoggable("DefaultFeatureFragmentsManager", Log.WARN)) {
                    Logger.debug("DefaultFeatureFragmentsManager",
                            "No class found: " + className);
                }
            } catch (java.lang.InstantiationException e) {
                if (Logger.isLoggable("DefaultFeatureFragmentsManager", Log.WARN)) {
                    Logger.debug("DefaultFeatureFragmentsManager",
                            "InstantiationException: " + className);
                }
            } catch (IllegalAccessException e) {
                if (Logger.isLoggable("DefaultFeatureFragmentsManager", Log.WARN)) {
                    Logger.debug("DefaultFeatureFragmentsManager",
                            "IllegalAccessException: " + className);
                }
            }
            return fragment;
        }

    }

    /**
     * Exposes a setter for the protected mAttrLayout field so LayoutFragmentFactory can choose the
     * layout after construction.
     */
    public static class InnerNestedFragment extends NestedFragment {
        public void setAttrLayout2(int layout) {
            mAttrLayout = layout;
        }
    }
}
