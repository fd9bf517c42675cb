package com.ixsarix.activities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zenrivio.ixsarix.resources.R;
import com.ixsarix.utils.ODTUtils;
import com.ixsarix.utils.SubscriptionModel;

import java.util.ArrayList;

/**
 * The plans of the plans screen, one row each; a tap selects the row and tells the listener.
 */
public class SubscriptionListAdapter extends RecyclerView.Adapter<SubscriptionListAdapter.Row> {

	public interface OnItemClickListener {
		void onSubscriptionClicked(View view, int position);
	}

	private final Context context;
	private final OnItemClickListener listener;
	private ArrayList<SubscriptionModel> subscriptions;
	private View selectedView;

	public SubscriptionListAdapter(Context context, ArrayList<SubscriptionModel> subscriptions, OnItemClickListener listener) {
		this.context = context;
		this.subscriptions = subscriptions;
		this.listener = listener;
	}

	public void setSubscriptions(ArrayList<SubscriptionModel> subscriptions) {
		this.subscriptions = subscriptions;
	}

	public void refresh() {
		notifyDataSetChanged();
	}

	public View getSelectedView() {
		return selectedView;
	}

	@Override
	public Row onCreateViewHolder(ViewGroup parent, int viewType) {
		return new Row((TextView) LayoutInflater.from(context).inflate(R.layout.upsell_screen_price_item, parent, false));
	}

	@Override
	public void onBindViewHolder(final Row row, int position) {
		row.text.setText(ODTUtils.getSubscriptionDisplayText(context, subscriptions.get(position)));
		row.text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.onSubscriptionClicked(v, row.getAdapterPosition());
				selectedView = v;
			}
		});
	}

	@Override
	public int getItemCount() {
		return subscriptions == null ? 0 : subscriptions.size();
	}

	static class Row extends RecyclerView.ViewHolder {
		final TextView text;

		Row(TextView text) {
			super(text);
			this.text = text;
		}
	}
}
