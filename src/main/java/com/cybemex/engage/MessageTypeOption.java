/*
 * Immutable pair of an in-app message style and a flag saying whether that style is enabled.
 */
package com.cybemex.engage;

final class MessageTypeOption {
    final Constants.Engage.InAppStyle messageType;
    final boolean enabled;

    MessageTypeOption(Constants.Engage.InAppStyle messageType, boolean enabled) {
        this.messageType = messageType;
        this.enabled = enabled;
    }

}
