/*
 * Base for fragments that list one kind of saved network. Subclasses set listOperation, the icon,
 * the title and the subtitle before views are bound and onStart runs. onStart and reloadData run a
 * SavedNetworksTask over the shared items list. onListUpdated then builds an adapter for a
 * non-empty list or goes back for an empty one. Items are toggled one at a time or all together,
 * and Remove runs a DELETE_SELECTED_NETWORKS task on the same list.
 */
package com.zenrivio.verizon.wifi.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenrivio.debug.Tracer;
import com.zenrivio.verizon.wifi.ui.NetworkListAdapter;
import com.zenrivio.verizon.wifi.ui.NetworkListItem;
import com.zenrivio.verizon.wifi.ui.SavedNetworksTask;
import com.zenrivio.widget.CheckBox;
import com.zenrivio.widget.ListView;
import com.quavevex.suite.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Parent class for saved networks list fragments
 */
public abstract class AbstractSavedNetworkListFragment extends AbstractSavedNetworksFeatureFragment
    implements View.OnClickListener, AdapterView.OnItemClickListener {

    private static final String logTag = AbstractSavedNetworkListFragment.class.getSimpleName();

    private TextView titleView;
    private TextView subTitleView;
    private ListView savedListView;
    private View selectAllButton;
    private View removeButton;
    private CheckBox selectAllCheckBox;
    protected ImageView listTypeIcon;

    private NetworkListAdapter adapter;
    /**
     * The same list object is handed to every SavedNetworksTask and to the adapter, so its
     * contents decide what is shown, counted and deleted.
     */
    private List<NetworkListItem> items = new ArrayList<NetworkListItem>();
    private boolean allSelected = false;
    /**
     * These defaults describe the allowed-networks list. A subclass overrides them before
     * bindViews and onStart read them.
     */
    protected int listIconRes = R.drawable.allowed_networks_icon;
    protected SavedNetworksTask.SavedNetworkListOperation listOperation = SavedNetworksTask.SavedNetworkListOperation.LOAD_WHITE_LISTED_NETWORKS_LIST;
    protected int titleRes = R.string.allowed_networks;
    protected int subTitleRes = R.string.allowed_networks_sub_title;

    @Override
    protected void onInitializeAttributes(Context context) {
        super.onInitializeAttributes(context);

        // Set after super so this layout replaces whatever the parent chose.
        mAttrLayout = R.layout.wifi_saved_list;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View contentView = super.onCreateView(inflater, container, savedInstanceState);

        if (contentView != null) {
            bindViews(contentView);
            bindListeners();
        }
        return contentView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloads the list every time the fragment starts, not only on first creation.
        startOperation(listOperation);
    }

    protected void bindViews(View contentView) {
        titleView = contentView.findViewById(R.id.wifi_saved_networks_title_view);
        subTitleView = contentView.findViewById(R.id.wifi_saved_networks_sub_title_view);
        savedListView = contentView.findViewById(R.id.saved_list);
        removeButton = contentView.findViewById(R.id.btn_remove);
        selectAllCheckBox = contentView.findViewById(R.id.select_all);
        // Starts in step with the checkbox's inflated state; selectAll recomputes it before using
        // it.
        allSelected = selectAllCheckBox.isChecked();
        listTypeIcon = contentView.findViewById(R.id.saved_nw_list_type_icon);
        listTypeIcon.setBackgroundResource(listIconRes);
        titleView.setText(titleRes);
        subTitleView.setText(subTitleRes);
        selectAllButton = contentView.findViewById(R.id.btn_select_all);
    }

    protected void bindListeners() {
        selectAllCheckBox.setOnClickListener(this);
        savedListView.setOnItemClickListener(this);
        removeButton.setOnClickListener(this);
        selectAllButton.setOnClickListener(this);
    }

    private void startOperation(final SavedNetworksTask.SavedNetworkListOperation listOperation2) {
        SavedNetworksTask task = new SavedNetworksTask(getContext(), items, this);
        task.execute(new SavedNetworksTask.SavedNetworkListOperation[] {listOperation2});
    }

    /**
     * Decides only from the size of items. A non-empty list gets a fresh adapter and checkbox
     * state, and an empty one leaves the screen.
     */
    public void onListUpdated() {
        if (items.size() > 0) {
            Tracer.debug(logTag, "Saved nw list is not empty, populate list view");
            setupAdapter();
            updateSelectAllCheckBox();
        } else {
            Tracer.debug(logTag, "Saved list null or empty, pop back stack");
            handleEmptyList();
        }
    }

    private void handleEmptyList() {
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }

        // Any exception from onBackPressed is logged and not rethrown.
        try {
            androidx.fragment.app.FragmentActivity act = getActivity();
            if (act != null) {
                Tracer.debug(logTag, "Activity not null so calling its onBackPressed");
                act.onBackPressed();
            }
        } catch (Exception e) {
            if (Tracer.isLoggable(logTag, Log.ERROR)) {
                Tracer.error(logTag, e.getMessage(), e);
            }
        }
    }

    protected void setupAdapter() {
        adapter = new NetworkListAdapter(getActivity(), items);
        savedListView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        toggleItem(position);
        updateSelectAllCheckBox();
    }

    protected void toggleItem(int position) {
        // Flips one item's checked state and redraws the list. The caller then updates the
        // select-all checkbox.
        NetworkListItem item = items.get(position);
        if (item != null) {
            boolean checked = item.isChecked();
            Tracer.debug(logTag, "Item at position: " + position + ", already checked: " + checked + ", setting it to: " + !checked);
            item.setChecked(!checked);
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_remove) {
            onRemoveClicked();
        } else if (id == R.id.select_all) {
            // The checkbox and the button both select all, or clear the selection when all are selected.
            selectAll();
        } else if (id == R.id.btn_select_all) {
            selectAll();
        }
    }

    protected void onRemoveClicked() {
        Tracer.debug(logTag, "Remove button clicked " + getClass().getSimpleName());
        deleteSelectedNetworks();
    }

    private void deleteSelectedNetworks() {
        // Uses the same items list, so whichever items are checked at click time are the ones
        // handed to the delete operation.
        new SavedNetworksTask(getContext(), items, this)
            .execute(SavedNetworksTask.SavedNetworkListOperation.DELETE_SELECTED_NETWORKS);
    }

    protected void selectAll() {
        Tracer.debug(logTag, "Select all checkbox clicked");
        // Clears the selection when every item is already selected, otherwise selects all.
        allSelected = !(items.size() > 0 && countSelected() == items.size());

        for (NetworkListItem networkListItem : items) {
            networkListItem.setChecked(allSelected);
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        updateSelectAllCheckBox();
    }

    protected void updateSelectAllCheckBox() {
        int countSelected = countSelected();
        Tracer.debug(logTag, "Number of items selected: " + countSelected);
        // The checkbox is checked only when at least one item exists and every item is selected,
        // so an empty list leaves it unchecked.
        boolean checked = countSelected > 0 && countSelected == items.size();
        selectAllCheckBox.setChecked(checked);
    }

    private int countSelected() {
        int count = 0;
        for (NetworkListItem item : items) {
            // Null entries are skipped rather than counted.
            if (item != null && item.isChecked()) {
                ++count;
            }
        }

        return count;
    }

    @Override
    protected void reloadData() {
        // Reloading reruns the subclass's load operation in the same way onStart does.
        startOperation(listOperation);
    }

}
