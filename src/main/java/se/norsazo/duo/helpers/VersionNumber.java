/*
 * Wraps a dot-separated numeric version string and orders versions part by part as integers.
 */
package se.norsazo.duo.helpers;

/**
 * When comparing two versions just use compareTo.
 **/
public class VersionNumber implements Comparable<VersionNumber> {

    private String version;

    public final String get() {
        return this.version;
    }

    public VersionNumber(String version) {
        if (version == null)
            throw new IllegalArgumentException("version can not be null");
        // Accepts digits with single dots between groups, such as "1" or "2.10"; "", "1." and ".1"
        // are rejected.
        if (!version.matches("[0-9]+(\\.[0-9]+)*"))
            throw new IllegalArgumentException("Invalid version format");
        this.version = version;
    }

    @Override
    public int compareTo(VersionNumber that) {
        if (that == null)
            return 1;

        String[] thisParts = this.get().split("\\.");
        String[] thatParts = that.get().split("\\.");
        // Missing trailing parts count as 0, so "1.2" equals "1.2.0". Parts compare as numbers, so
        // "1.10" is greater than "1.9".
        int length = Math.max(thisParts.length, thatParts.length);
        for (int i = 0; i < length; i++) {
            int thisPart = i < thisParts.length ?
                    Integer.parseInt(thisParts[i]) : 0;
            int thatPart = i < thatParts.length ?
                    Integer.parseInt(thatParts[i]) : 0;
            if (thisPart < thatPart)
                return -1;
            if (thisPart > thatPart)
                return 1;
        }
        return 0;
    }



    @Override
    public boolean equals(Object that) {
        if (this == that)
            return true;

        if (that == null)
            return false;

        if (this.getClass() != that.getClass())
            return false;

        // Equality follows compareTo, so "1" and "1.0" are equal.
        return this.compareTo((VersionNumber) that) == 0;
    }
}
