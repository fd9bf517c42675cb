package com.renratro.android.verizon.vmsp.adapter;

/**
 * One help topic: its title, its icon and the layout of its text.
 */
public class HelpTopic
{
    private final String title;
    private final int imageId;
    private final int layoutId;

    public HelpTopic(String title, int imageId, int layoutId)
    {
        this.title = title;
        this.imageId = imageId;
        this.layoutId = layoutId;
    }

    public String getTitle()
    {
        return title;
    }

    public int getImageId()
    {
        return imageId;
    }

    public int getLayoutId()
    {
        return layoutId;
    }
}
