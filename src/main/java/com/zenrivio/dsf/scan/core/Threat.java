/*
 * Records one detection in a scanned object, together with the key that ties it to that object:
 * buildObjUri joins content type and object id, and getKey, getInfectedObjUri and getObjectKey all
 * return that key. Scanners create threats through create or fromContent and attach extra strings
 * with putMeta. The threat crosses process boundaries as a Parcelable, whose write order and read
 * order must match. Equality rests on the object key and the detection's name, variant, element
 * name and type. The meta map is the only mutable state, and every access to it is synchronized.
 */
package com.zenrivio.dsf.scan.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * One threat found in a scanned object (an app, file or message), with free-form meta data.
 */
public class Threat implements Parcelable {
    public enum Type {
        Malware("Malware"),
        Spam("Spam"),
        PUP("PUP"),
        Phishing("Phishing"),
        Virus("Virus"),
        Trojan("Trojan"),
        Exploit("Exploit"),
        Suspicious("Suspicious"),
        Ransomware("Ransomware"),
        PUP_ADWARE("PUP.Adware"),
        PUP_SPYWARE("PUP.Spyware");

        private final String typeString;

        Type(String typeString) {
            this.typeString = typeString;
        }

        public String getTypeString() {
            return typeString;
        }

        /**
         * Accepts either the display string or the constant name, so "PUP.Adware" and "PUP_ADWARE"
         * both give PUP_ADWARE; any other string, null included, gives null.
         */
        public static Type getType(String typeString) {
            for (Type t : values()) {
                if (t.typeString.equals(typeString) || t.name().equals(typeString)) {
                    return t;
                }
            }
            return null;
        }
    }

    private final String contentType;
    private final String infectedObjId;
    private final Type type;
    private final String name;
    private final String variant;
    private final String elementName;
    private final int weight;
    private final String infectedObjName;
    private final Map<String, String> meta = new HashMap<String, String>();

    protected Threat(String contentType, String infectedObjId, Type type, String name, String variant,
            String elementName, int weight, String infectedObjName) {
        this.contentType = contentType;
        this.infectedObjId = infectedObjId;
        this.type = type;
        this.name = name;
        this.variant = variant;
        this.elementName = elementName;
        this.weight = weight;
        this.infectedObjName = infectedObjName;
    }

    public static Threat create(String contentType, String infectedObjId, Type type, String name,
            String variant, String elementName, int weight, String infectedObjName) {
        return new Threat(contentType, infectedObjId, type, name, variant, elementName, weight,
                infectedObjName);
    }

    /**
     * The copy gets its own meta map filled from the source's, so later putMeta calls on either
     * threat do not show in the other.
     */
    public static Threat copyOf(Threat t) {
        Threat copy = create(t.contentType, t.infectedObjId, t.type, t.name, t.variant, t.elementName,
                t.weight, t.infectedObjName);
        copy.meta.putAll(t.meta);
        return copy;
    }

    /** The key of an infected object: its content type and id. */
    public static String buildObjUri(String contentType, String objId) {
        return contentType + "://" + objId;
    }

    public static String buildId(String contentType, String objId) {
        return buildObjUri(contentType, objId);
    }

    /** The object id part of an infected object's key. */
    public static String getObjID(String objUri) {
        int sep = objUri == null ? -1 : objUri.indexOf("://");
        return sep < 0 ? objUri : objUri.substring(sep + 3);
    }

    public String getContentType() {
        return contentType;
    }

    public String getInfectedObjID() {
        return infectedObjId;
    }

    public String getInfectedObjName() {
        return infectedObjName;
    }

    public String getInfectedObjType() {
        return contentType;
    }

    public String getInfectedObjUri() {
        return buildObjUri(contentType, infectedObjId);
    }

    /** The key of the infected object that the threat is recorded under. */
    public String getKey() {
        return getInfectedObjUri();
    }

    /** What the threat sits in: the package name, file path or message id. */
    public String getTarget() {
        return infectedObjId;
    }

    public Type getType() {
        return type;
    }

    public String getName() {
        return name;
    }

    public String getVariant() {
        return variant;
    }

    public String getElementName() {
        return elementName;
    }

    public int getWeight() {
        return weight;
    }

    public synchronized String getMeta(String key) {
        return meta.get(key);
    }

    public synchronized void putMeta(String key, String value) {
        meta.put(key, value);
    }

    public synchronized Map<String, String> getMetas() {
        // Returns a snapshot copy, so callers can iterate it while other threads call putMeta.
        return new HashMap<String, String>(meta);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Threat)) {
            return false;
        }
        Threat t = (Threat) o;
        // Weight, infected object name and meta are left out, so threats that differ only there
        // are equal.
        return getInfectedObjUri().equals(t.getInfectedObjUri()) && eq(name, t.name) && eq(variant, t.variant)
                && eq(elementName, t.elementName) && type == t.type;
    }

    private static boolean eq(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public int hashCode() {
        // Hashes only the object key and the name, both of which equals also compares, so equal
        // threats always hash alike.
        return getInfectedObjUri().hashCode() * 31 + (name == null ? 0 : name.hashCode());
    }

    @Override
    public String toString() {
        return getInfectedObjUri() + ": " + name + (variant == null ? "" : "." + variant);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // Fields are written in the exact order createFromParcel reads them; adding or moving a
        // field needs the same change on both sides.
        out.writeString(contentType);
        out.writeString(infectedObjId);
        // The type travels as its constant name, not its display string, so that Type.valueOf can
        // restore it; null marks a threat without a type, as fromContent makes.
        out.writeString(type == null ? null : type.name());
        out.writeString(name);
        out.writeString(variant);
        out.writeString(elementName);
        out.writeInt(weight);
        out.writeString(infectedObjName);
        out.writeMap(getMetas());
    }

    public static final Parcelable.Creator<Threat> CREATOR = new Parcelable.Creator<Threat>() {
        @Override
        public Threat createFromParcel(Parcel in) {
            String contentType = in.readString();
            String objId = in.readString();
            String typeName = in.readString();
            // Java evaluates arguments left to right, so the inline reads of name, variant,
            // element name, weight and object name consume the parcel in the order they were
            // written.
            Threat t = create(contentType, objId, typeName == null ? null : Type.valueOf(typeName),
                    in.readString(), in.readString(), in.readString(), in.readInt(), in.readString());
            Map<String, String> m = new HashMap<String, String>();
            // The meta map is read last, matching the writeMap at the end of writeToParcel.
            in.readMap(m, String.class.getClassLoader());
            t.meta.putAll(m);
            return t;
        }

        @Override
        public Threat[] newArray(int size) {
            return new Threat[size];
        }
    };

    /** The screens' names for the infected object's id and name, the threat's name and its type. */
    public String getObjectId() {
        return infectedObjId;
    }

    public String getObjectName() {
        return infectedObjName;
    }

    public String getMalwareName() {
        return name;
    }

    public Type getThreatType() {
        return type;
    }

    /** The name the screens show: the infected object's name, or its id when it has none. */
    public String getDisplayName() {
        // A null or empty object name falls back to the id.
        return infectedObjName == null || infectedObjName.length() == 0 ? infectedObjId : infectedObjName;
    }

    public String getObjectKey() {
        return getKey();
    }

    /** A threat standing for a whole object (an app, a file ...), with no detection of its own. */
    public static Threat fromContent(String contentType, String objId) {
        // The threat has a null type, an empty name, variant and element name, and weight 0; the
        // object name is set to the id.
        return create(contentType, objId, null, "", "", "", 0, objId);
    }
}
