package com.zenrivio.fragment.toolkit;

/**
 * One feature's entry in the security report: an entry (title, summary, background level) that
 * the feature fills from its own state.
 */
public class SecurityReportEntryFragment extends FeatureFragment {
}
