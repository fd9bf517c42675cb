package com.zenrivio.wp.sdk;

/**
 * Reputation scores of rated URLs: 0 to 127, higher is riskier; a phishing site's score is
 * negated.
 */
public final class WPReputation {

  /** Risk levels, from the lowest. */
  public enum Risk {
    Minimal, Unverified, Medium, High
  }

  /** The score range of each risk level. */
  public enum ScoreRange {
    MinimalLow(0), MinimalHigh(14),
    UnverifiedLow(15), UnverifiedHigh(29),
    MediumLow(30), MediumHigh(49),
    HighLow(50), HighHigh(127);

    private final int value;

    ScoreRange(int value) {
      this.value = value;
    }

    public int value() {
      return value;
    }
  }

  /** A negative score marks a phishing site. */
  public static boolean isPhishing(int score) {
    return score < 0;
  }
}
