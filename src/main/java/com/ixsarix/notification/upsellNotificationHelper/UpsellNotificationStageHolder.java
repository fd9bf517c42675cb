/*
 * Root object that Gson parses the stages JSON into: an ordered list where the list index is the
 * stage number used by the manager.
 */
package com.ixsarix.notification.upsellNotificationHelper;

import java.util.ArrayList;
import java.util.List;

public class UpsellNotificationStageHolder {
    /**
     * Starts empty, but Gson can set it to null when the JSON holds an explicit null.
     */
    List<UpsellNotificationStage> upsell_stages = new ArrayList<>();

    public List<UpsellNotificationStage> getUpsellStages() {
        return upsell_stages;
    }

    public int getNumberOfStages() {
        // Reads the field once and counts a null list as zero stages.
        List<UpsellNotificationStage> upsell_stages = this.upsell_stages;
        if (upsell_stages != null) {
            return upsell_stages.size();
        }
        return 0;
    }

    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        for (UpsellNotificationStage stage : upsell_stages) {
            builder.append(stage.toString());
            builder.append("\n");
        }
        return builder.toString();
    }
}
