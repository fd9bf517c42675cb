package com.zenrivio.riskrating;

/**
 * How a status or banner rates, from safe to high risk; screens pass it by ordinal.
 */
public enum RiskLevel {
    Safe, Info, Reminding, Upsell, Medium, Risk, High
}
