/*
 * Holds five optional strings for an interprocess message to watch for (source, destination,
 * action, category and URI) as a value that compares on all five and can be sent between processes
 * as a Parcelable. Any field may be null. writeToParcel writes the fields in declaration order and
 * the Parcel constructor, used by CREATOR, reads them in that same order, so the two must change
 * together.
 */
package com.intel.asf;

import android.os.Parcel;
import android.os.Parcelable;

public class InterprocessWatch implements Parcelable {
    private String source = null;
    private String destination = null;
    private String action = null;
    private String category = null;
    private String uri = null;

    /**
     * Leaves every field null, and with no setters such an instance stays all-null.
     */
    public InterprocessWatch() {
    }

    public InterprocessWatch(String src, String dest, String action, String category, String uri) {
        this.source = src;
        this.destination = dest;
        this.action = action;
        this.category = category;
        this.uri = uri;
    }

    public String getAction() {
        return action;
    }

    public String getCategory() {
        return category;
    }

    public String getDestination() {
        return destination;
    }

    public String getSource() {
        return source;
    }

    public String getUri() {
        return uri;
    }

    @Override
    public boolean equals(Object o) {
        if (o instanceof InterprocessWatch) {
            if (this == o) {
                return true;
            }
            InterprocessWatch other = (InterprocessWatch)o;
            // Each field matches when both sides are null or the strings are equal, and all five
            // must match.
            return ((other.source == null && this.source == null) ||
                (other.source != null && other.source.equals(source))) &&
                ((other.destination == null && this.destination == null) ||
                (other.destination != null && other.destination.equals(destination))) &&
                ((other.action == null && this.action == null) ||
                (other.action != null && other.action.equals(action))) &&
                ((other.category == null && this.category == null) ||
                (other.category != null && other.category.equals(category))) &&
                ((other.uri == null && this.uri == null) ||
                (other.uri != null && other.uri.equals(uri)));
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Starts at 527 and adds the source hash without a multiplier; each later field multiplies
        // by 31 and then adds its hash, or nothing when null. With every field null the result is
        // 527 * 31^4 = 486695567.
        int ret = 31 * 17;
        if (source != null)
            ret = ret + source.hashCode();
        if (destination == null) {
            ret = (31 * ret);
        } else {
            ret = 31 * ret + destination.hashCode();
        }
        if (action == null) {
            ret = 31 * ret;
        } else {
            ret = 31 * ret + action.hashCode();
        }
        if (category == null) {
            ret = 31 * ret;
        } else {
            ret = 31 * ret + category.hashCode();
        }
        if (uri == null) {
            ret = 31 * ret;
        } else {
            ret = 31 * ret + uri.hashCode();
        }
        return ret;
    }

    @Override
    public String toString() {
        // A null field is printed as the text null by StringBuffer.append.
        return new StringBuffer().append("IPCWatch[").append(source).append(":").append(destination).append(":").append(action).append(":").append(category).append(":").append(uri).append("]").toString();
    }

    /**
     * Expects the five strings in the order writeToParcel writes them; a null written with
     * writeString reads back as null.
     */
    InterprocessWatch(Parcel parcel) {
        source = parcel.readString();
        destination = parcel.readString();
        action = parcel.readString();
        category = parcel.readString();
        uri = parcel.readString();
    }

    public static final Parcelable.Creator<InterprocessWatch> CREATOR  =
        new Parcelable.Creator<InterprocessWatch>() {
                public InterprocessWatch createFromParcel(Parcel parcel) {
                    return new InterprocessWatch(parcel);
                }

                public InterprocessWatch[] newArray(int size) {
                    return new InterprocessWatch[size];
                }
            };

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        if (dest != null) {
            dest.writeString(source);
            dest.writeString(destination);
            dest.writeString(action);
            dest.writeString(category);
            dest.writeString(uri);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }
}
