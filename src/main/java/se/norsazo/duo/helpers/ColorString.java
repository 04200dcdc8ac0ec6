/*
 * Validated colour text that can travel in a Parcel; equality and hashing use the stored string.
 */
package se.norsazo.duo.helpers;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.regex.Pattern;

/**
 * A colour as the web gives it, "#RRGGBB" or "#AARRGGBB"; parse accepts nothing else.
 */
public final class ColorString implements Parcelable {
    private static final Pattern COLOR = Pattern.compile("#([0-9a-fA-F]{6}|[0-9a-fA-F]{8})");

    private final String mValue;

    private ColorString(String value) {
        mValue = value;
    }

    public static ColorString parse(String value) {
        // The whole trimmed string must match. For example, " #ff0000 " is kept as "#ff0000",
        // while "#fff" or "ff0000" yields null.
        if (value == null || !COLOR.matcher(value.trim()).matches()) {
            return null;
        }
        return new ColorString(value.trim());
    }

    @Override
    public String toString() {
        return mValue;
    }

    @Override
    public boolean equals(Object o) {
        // Comparison is case-sensitive, so "#FF0000" and "#ff0000" are not equal even though they
        // name the same colour.
        return o instanceof ColorString && ((ColorString) o).mValue.equals(mValue);
    }

    @Override
    public int hashCode() {
        return mValue.hashCode();
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(mValue);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ColorString> CREATOR = new Creator<ColorString>() {
        @Override
        public ColorString createFromParcel(Parcel parcel) {
            // Rebuilds through the private constructor without running the pattern check again,
            // taking the string as written.
            return new ColorString(parcel.readString());
        }

        @Override
        public ColorString[] newArray(int size) {
            return new ColorString[size];
        }
    };
}
