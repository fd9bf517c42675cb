/*
 * Turns an app's risk flags and rating into the values a UI shows: risk category, description
 * text, text color, notable status, status category and labels. RiskInfo holds the inputs.
 * buildOutParams runs each derivation on one RiskInfo and packs the results into OutParams, which
 * can travel as a Parcelable. getRiskSummary instead builds a RiskInfo from an AppData and returns
 * a coarse level label. Every method is static and reads only its arguments and resources.
 */
package com.zenrivio.ap.data;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.zenrivio.ap.resources.R;

public class AppUIhelper {

    /**
     * Plain input holder. By getRiskRatingText, appRating 1 to 4 reads as safe to high, and 0 or
     * any other value as not rated.
     */
    public static class RiskInfo {

        public boolean hasCategory;
        public boolean isSystemApp;
        public boolean isWhiteListApp;
        public boolean isNotable;
        public boolean isTrusted;
        public int appRating;
        public int appScore;
        public String appCategory;
        public String notableDesc;

        public RiskInfo() {

        }
    }

    /**
     * Booleans are written as int 1 or 0, and the write order must match the read order in the
     * private constructor exactly.
     */
    public static class OutParams implements Parcelable {

        public boolean highRisk;
        public int textColor;
        public int riskCategory;
        public String riskDescription;
        public int notableState;
        public String notableText;
        public String categoryLabel;
        public int statusCategory;
        public boolean noRisk;
        public boolean riskRatingAboveSafe;

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel dest, int flags) {
            dest.writeInt(highRisk ? 1 : 0);
            dest.writeInt(textColor);
            dest.writeInt(riskCategory);
            dest.writeString(riskDescription);
            dest.writeInt(notableState);
            dest.writeString(notableText);
            dest.writeString(categoryLabel);
            dest.writeInt(statusCategory);
            dest.writeInt(this.noRisk ? 1 : 0);
            dest.writeInt(riskRatingAboveSafe ? 1 : 0);
        }

        public OutParams() {
        }

        /**
         * Reads in the same order as writeToParcel; changing one side without the other shifts
         * every later field.
         */
        private OutParams(Parcel dest) {
            highRisk = dest.readInt() != 0;
            textColor = dest.readInt();
            riskCategory = dest.readInt();
            riskDescription = dest.readString();
            notableState = dest.readInt();
            notableText = dest.readString();
            categoryLabel = dest.readString();
            statusCategory = dest.readInt();
            noRisk = dest.readInt() != 0;
            riskRatingAboveSafe = dest.readInt() != 0;
        }

        public static final Parcelable.Creator<OutParams> CREATOR = new Parcelable.Creator<OutParams>() {

            @Override
            public OutParams createFromParcel(Parcel in) {
                return new OutParams(in);
            }

            @Override
            public OutParams[] newArray(int size) {
                return new OutParams[size];
            }

        };
    }

    /**
     * True for a notable app that is neither whitelisted nor trusted; it drives the highRisk flag
     * and the orange text.
     */
    public static boolean isNotableUntrusted(RiskInfo info) {
        return !info.isWhiteListApp && info.isNotable && !info.isTrusted;
    }

    /**
     * Orange takes precedence over grey: a notable, untrusted app with rating 4 and no category is
     * orange.
     */
    public static int getTextColor(Context context, RiskInfo info) {
        int color = context.getResources()
                .getColor(R.color.text_black);

        if (isNotableUntrusted(info)) {
            color = context.getResources()
                    .getColor(R.color.text_orange);
        } else if (!info.hasCategory && info.appRating == 4) { // High
            color = context.getResources()
                    .getColor(R.color.text_grey);
        }
        return color;
    }

    public static boolean isNoRisk(RiskInfo info) {
        return getRiskCategory(info) == 1;
    }

    public static boolean hasRiskRating(RiskInfo info) {
        return info.appRating > 2;
    }

    /**
     * A notable app with a description gives 2. Without a description, it gives 5 with a category,
     * or 3 with a nonzero rating. A non-notable app with a rating gives 4 with a category and 3
     * without. Anything else gives 1, including a notable app with no description, category or
     * rating.
     */
    public static int getRiskCategory(RiskInfo info) {
        if (info.isNotable) {
            if (!TextUtils.isEmpty(info.notableDesc)) {
                return 2;
            } else {
                if (info.hasCategory) {
                    return 5;
                } else if (info.appRating != 0) {
                    return 3;
                }
            }
        } else if (info.appRating != 0) {
            return info.hasCategory ? 4 : 3;

        }
        return 1;
    }

    /**
     * Returns the category and text joined by a dash, e.g. "3-" plus the rating text. For category
     * 1 on a whitelisted app, s stays null and the result is "1-null". showUserLabel matters only
     * for category 5.
     */
    public static String getRiskDescription(Context context, RiskInfo info,
            boolean showUserLabel) {

        String s = null;
        int riskCategory = getRiskCategory(info);
        if (riskCategory != 1) {//NOT safe
            if (riskCategory == 2) {
                s = info.notableDesc;
            } else if (riskCategory == 3) {
                s = getRiskRatingText(context, info.appRating);
            } else if (riskCategory == 4) {
                s = context.getResources().getString(
                        R.string.ap_risk_rating_high_with_category);
            } else if (riskCategory == 5) {
                s = showUserLabel ? context.getResources().getString(
                        R.string.privacy_info_desc) : context.getResources()
                        .getString(R.string.ap_notable_desc_default);
            }
        } else if (!info.isWhiteListApp) {
            s = getRiskRatingText(context, info.appRating);
        }
        StringBuilder sb = new StringBuilder();
        sb.append(riskCategory).append("-").append(s);
        return sb.toString();
    }

    /**
     * Notable states 1, 2 and 3 map to the system, kept and whitelist strings; state 0 gives an
     * empty string.
     */
    public static String getNotableStatusText(Context context, RiskInfo info) {
        String s;
        switch (getNotableState(info)) {
            case 1:
                s = context.getResources().getString(
                        R.string.ap_notable_desc_system_app);
                break;

            case 2:
                s = context.getResources().getString(
                        R.string.ap_notable_desc_kept);
                break;

            case 3:
                s = context.getResources().getString(
                        R.string.ap_notable_desc_whitelist);
                break;

            default:
                s = "";
                break;
        }
        return s;
    }

    /**
     * Whitelist wins over trusted, and trusted over system; for example, a trusted system app
     * gives 2.
     */
    public static int getNotableState(RiskInfo info) {
        if (info.isWhiteListApp) {
            return 3;
        } else if (info.isTrusted) {
            return 2;
        } else if (info.isSystemApp) {
            return 1;
        } else {
            return 0;
        }
    }

    public static String getCategoryLabel(RiskInfo info) {
        return info.hasCategory ? info.appCategory : null;
    }

    /**
     * Whitelisted or system apps get 1 even when notable. Notable apps get 4 when trusted and 6
     * otherwise. Other apps get 4 when rated above 2.
     */
    public static int getStatusCategory(RiskInfo info) {
        int statusCategory;
        if (info.isWhiteListApp || info.isSystemApp) {
            statusCategory = 1;
        } else if (info.isNotable) {
            statusCategory = info.isTrusted ? 4 : 6;
        } else if (hasRiskRating(info)) {
            statusCategory = 4;
        } else {
            statusCategory = 1;
        }
        return statusCategory;
    }

    /**
     * Ratings 1 to 4 map to safe, low, medium and high; 0 or any other value gives not rated.
     */
    public static String getRiskRatingText(Context context, int appRating) {
        int textId;

        switch (appRating) {
            case 1:
                textId = R.string.ap_risk_rating_safe;
                break;

            case 2:
                textId = R.string.ap_risk_rating_low;
                break;

            case 3:
                textId = R.string.ap_risk_rating_medium;
                break;

            case 4:
                textId = R.string.ap_risk_rating_high;
                break;

            default:
                textId = R.string.ap_risk_rating_not_rated;
                break;
        }
        return context.getResources().getString(textId);
    }

    /**
     * Each field is computed on its own from the same info, and the description is built with
     * showUserLabel false.
     */
    public static OutParams buildOutParams(Context context, RiskInfo info) {
        OutParams outparams;
        outparams = new OutParams();
        outparams.highRisk = isNotableUntrusted(info);
        outparams.textColor = getTextColor(context, info);
        outparams.riskDescription = getRiskDescription(context, info, false);
        outparams.notableText = getNotableStatusText(context, info);
        outparams.categoryLabel = getCategoryLabel(info);
        outparams.statusCategory = getStatusCategory(info);
        outparams.noRisk = isNoRisk(info);
        outparams.riskCategory = getRiskCategory(info);
        outparams.notableState = getNotableState(info);
        outparams.riskRatingAboveSafe = hasRiskRating(info);
        return outparams;
    }
    
    /**
     * Copies the AppData fields one by one, then returns the level label rather than an OutParams.
     */
    public static String getRiskSummary(Context context,AppData appData){
        RiskInfo riskInfo = new RiskInfo();

        riskInfo.hasCategory = appData.hasCategory;
        riskInfo.isSystemApp = appData.isSystemApp;
        riskInfo.isWhiteListApp = appData.isWhiteListApp;
        riskInfo.isNotable = appData.isNotable;
        riskInfo.isTrusted = appData.isTrusted;
        riskInfo.appCategory = appData.appCategory;
        riskInfo.appRating = appData.appRating;
        riskInfo.appScore = appData.appScore;
        riskInfo.notableDesc = appData.notableDesc;
        
        return getRiskLevelLabel(context,riskInfo,false);
    }
    
    /**
     * Context and detail are not read. A notable app gives "VERY HIGH" whatever its score.
     * Otherwise a score above 30 gives "HIGH", and 30 or less gives an empty string.
     */
    public static String getRiskLevelLabel(Context context, RiskInfo info, boolean detail) {
        String level = "";

        if (info.isNotable) {
                level = "VERY HIGH";
        } else if (info.appScore > 30) {
                level = "HIGH";
        }

        return level;
    }
}
