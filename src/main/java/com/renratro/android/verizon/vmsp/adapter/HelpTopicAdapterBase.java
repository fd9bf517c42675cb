/*
 * Maps a list of help topics onto an expandable list: group i and its single child both stand for
 * topic i, and positions serve as ids. Subclasses supply the views.
 */
package com.renratro.android.verizon.vmsp.adapter;

import android.widget.BaseExpandableListAdapter;

import java.util.List;

/**
 * The help list: one group per topic, with the topic's text as its one child.
 */
public abstract class HelpTopicAdapterBase extends BaseExpandableListAdapter
{
    protected final List<HelpTopic> topics;

    protected HelpTopicAdapterBase(List<HelpTopic> topics)
    {
        this.topics = topics;
    }

    @Override
    public int getGroupCount()
    {
        return topics.size();
    }

    @Override
    public int getChildrenCount(int groupPosition)
    {
        // Every topic has exactly one child, its text, so childPosition is always 0.
        return 1;
    }

    @Override
    public HelpTopic getGroup(int groupPosition)
    {
        return topics.get(groupPosition);
    }

    @Override
    public HelpTopic getChild(int groupPosition, int childPosition)
    {
        // The child is the same HelpTopic as its group, so childPosition is not used.
        return topics.get(groupPosition);
    }

    @Override
    public long getGroupId(int groupPosition)
    {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition)
    {
        // The ids are positions, which stay stable only while the topics list keeps its order;
        // hasStableIds below claims that.
        return groupPosition;
    }

    @Override
    public boolean hasStableIds()
    {
        return true;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition)
    {
        // The text shown under a topic cannot be selected, so tapping it does nothing.
        return false;
    }
}
