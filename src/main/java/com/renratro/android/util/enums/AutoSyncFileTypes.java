package com.renratro.android.util.enums;

/**
 * What the automatic backup copies: contacts, images, videos, or a mix of them.
 */
public enum AutoSyncFileTypes
{
    NONE, CONTACTS, IMAGES, VIDEOS, CONTACTS_IMAGES, CONTACTS_VIDEOS, IMAGES_VIDEOS, CONTACTS_IMAGES_VIDEOS;

    /** The file types of the three check boxes. */
    public static AutoSyncFileTypes generateAutoSyncFileTypesFromCheckBoxValues(boolean contacts, boolean images, boolean videos)
    {
        StringBuilder name = new StringBuilder();
        if (contacts)
        {
            name.append("_CONTACTS");
        }
        if (images)
        {
            name.append("_IMAGES");
        }
        if (videos)
        {
            name.append("_VIDEOS");
        }
        return name.length() == 0 ? NONE : valueOf(name.substring(1));
    }

    /** The types as an SMS command gives them: a letter each (c contacts, i images, v videos). */
    public String getSmsCommand()
    {
        StringBuilder command = new StringBuilder();
        if (this != NONE)
        {
            for (String part : name().split("_"))
            {
                command.append(Character.toLowerCase(part.charAt(0)));
            }
        }
        return command.toString();
    }

    /** The types of an SMS command's letters (c contacts, i images, v videos). */
    public static AutoSyncFileTypes generateAutoSyncFileTypesFromSMSString(String command)
    {
        return generateAutoSyncFileTypesFromCheckBoxValues(command.contains("c"), command.contains("i"), command.contains("v"));
    }

    public static boolean shouldPerformContactSyncTask(AutoSyncFileTypes types)
    {
        return types != null && types.name().contains("CONTACTS");
    }

    public static boolean shouldPerformFileSyncTask(AutoSyncFileTypes types)
    {
        return types != null && (types.name().contains("IMAGES") || types.name().contains("VIDEOS"));
    }
}
