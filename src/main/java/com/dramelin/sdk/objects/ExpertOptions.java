package com.dramelin.sdk.objects;

/**
 * Which experts to ask about: those of a skill, or any.
 */
public class ExpertOptions {
    private final String skill;

    public ExpertOptions(String skill) {
        this.skill = skill;
    }

    public String getSkill() {
        return skill;
    }
}
