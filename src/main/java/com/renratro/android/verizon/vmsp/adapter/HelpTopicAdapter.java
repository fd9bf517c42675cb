/*
 * Draws the help topics as an expandable list whose groups and children come from the base class.
 * Each group is a text row with the topic's icon at its start, and each child is the topic's own
 * layout, inflated on demand. Expanding a group collapses every other expanded group through the
 * list view given to the constructor, because the list view, not the adapter, holds which groups
 * are open.
 */
package com.renratro.android.verizon.vmsp.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.TextView;

import java.util.List;

/**
 * Shows each topic as its title beside its icon; opening it shows the topic's text layout. Only
 * one topic is open at a time.
 */
public class HelpTopicAdapter extends HelpTopicAdapterBase
{
    private final Activity activity;
    private final ExpandableListView listView;

    public HelpTopicAdapter(Activity activity, ExpandableListView listView, List<HelpTopic> topics)
    {
        super(topics);
        this.activity = activity;
        this.listView = listView;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
    {
        // A recycled view is reused only when it is a TextView; anything else is replaced by a new
        // one.
        TextView title = convertView instanceof TextView ? (TextView) convertView : new TextView(activity);
        HelpTopic topic = getGroup(groupPosition);
        title.setText(topic.getTitle());
        // The icon goes on the left and the zeros leave the top, right and bottom without a
        // drawable.
        title.setCompoundDrawablesWithIntrinsicBounds(topic.getImageId(), 0, 0, 0);
        return title;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent)
    {
        // A fresh view is inflated on every call and convertView is ignored; attachToRoot false
        // leaves attaching the view to the list.
        return activity.getLayoutInflater().inflate(getChild(groupPosition, childPosition).getLayoutId(), parent, false);
    }

    @Override
    public void onGroupExpanded(int groupPosition)
    {
        super.onGroupExpanded(groupPosition);
        // Every group except the one just opened is checked, so at most one group stays expanded
        // after each expansion.
        for (int i = 0; i < getGroupCount(); i++)
        {
            if (i != groupPosition && listView.isGroupExpanded(i))
            {
                listView.collapseGroup(i);
            }
        }
    }
}
