/*
 * Copies the resource ids used by the alarm screens from the app's R class into nested classes
 * grouped by kind: view ids, layouts, a raw sound and strings.
 */
package com.renratro.android.alarm;

import com.renratro.android.verizon.vms.R;

/**
 * The resources of the alarm screens, by kind.
 */
public final class AlarmResources
{
    public static final class IdResources
    {
        public static final int alarm_sounding_stop_button = R.id.alarm_sounding_stop_button;
        public static final int alarm_stop_close_button = R.id.alarm_stop_close_button;
        public static final int alarm_stop_mainmenu_button = R.id.alarm_stop_mainmenu_button;
        public static final int alarm_stop_general_paragraph = R.id.alarm_stop_general_paragraph;
    }

    public static final class LayoutResources
    {
        public static final int alarm_sounding = R.layout.alarm_sounding;
        public static final int alarm_stopped = R.layout.alarm_stopped;
    }

    public static final class RawResources
    {
        /**
         * The constant is named alarm_beep but holds the raw resource named alarm.
         */
        public static final int alarm_beep = R.raw.alarm;
    }

    public static final class StringResources
    {
        public static final int recent_event_alarm = R.string.recent_event_alarm;
        /**
         * This shares its name with the view id alarm_stop_general_paragraph in IdResources, but
         * here it refers to a string resource.
         */
        public static final int alarm_stop_general_paragraph = R.string.alarm_stop_general_paragraph;
    }
}
