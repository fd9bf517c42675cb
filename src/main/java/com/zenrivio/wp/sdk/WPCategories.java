package com.zenrivio.wp.sdk;

/**
 * Categories of rated URLs. A category's ordinal is its bit in a rating's category string (hex
 * nibbles, the last one holding bits 0 to 3), so the order must stay; the ReservedN constants are
 * bits this code names no category for. The Risk constants follow the categories and stand for a
 * risk level reached by the score.
 */
public enum WPCategories {
    Artcultureheritage, Alcohol, Reserved2, Reserved3, Reserved4, Reserved5, Reserved6, Reserved7,
    Reserved8, Reserved9, Reserved10, Reserved11, Reserved12, Reserved13, Reserved14, Reserved15,
    Reserved16, Reserved17, Reserved18, Reserved19, Reserved20, Reserved21, Reserved22, Reserved23,
    Reserved24, Reserved25, Reserved26, Reserved27, Reserved28, Reserved29, Reserved30, Reserved31,
    Reserved32, Reserved33, Reserved34, Reserved35, Reserved36, Reserved37, Reserved38, Reserved39,
    Reserved40, Reserved41, Reserved42, Reserved43, Reserved44, Reserved45, Reserved46, Reserved47,
    Reserved48, Reserved49, Reserved50, Reserved51, Reserved52, Reserved53, Reserved54, Reserved55,
    Reserved56, Reserved57, Reserved58, Reserved59, Reserved60, Reserved61, Reserved62, Reserved63,
    Reserved64, Reserved65, Phishing, Reserved67, Reserved68, Reserved69, Reserved70, Reserved71,
    Reserved72, Reserved73, Reserved74, Reserved75, Reserved76, Reserved77, Reserved78, Reserved79,
    Reserved80, Reserved81, Reserved82, Reserved83, Reserved84, Reserved85, Reserved86, Reserved87,
    Reserved88, Reserved89, Reserved90, Reserved91, Reserved92, Reserved93, Reserved94, Reserved95,
    Reserved96, Reserved97, Reserved98, Reserved99, Reserved100, Reserved101, Reserved102, Maliciousdownloads,
    RiskMinimalOrHigher, RiskUnknownOrHigher, RiskMediumOrHigher, RiskHigh;

    /** The risk category of a (non-phishing) score. */
    public static WPCategories scoreToCategoryRisk(int score) {
        if (score >= WPReputation.ScoreRange.HighLow.value()) {
            return RiskHigh;
        } else if (score >= WPReputation.ScoreRange.MediumLow.value()) {
            return RiskMediumOrHigher;
        } else if (score >= WPReputation.ScoreRange.UnverifiedLow.value()) {
            return RiskUnknownOrHigher;
        }
        return RiskMinimalOrHigher;
    }
}
