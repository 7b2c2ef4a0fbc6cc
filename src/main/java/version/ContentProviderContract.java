/*
 * Parses a version string once into integers and compares another version against it part by part;
 * the first part that differs decides.
 */
package version;

/**
 * A dotted version number ("v1.2.3", "1.10"), compared part by part as numbers.
 */
public class ContentProviderContract {

    private final int[] parts;

    public ContentProviderContract(String version) {
        parts = parse(version);
    }

    /**
     * Whether this version is newer than another; missing parts count as 0.
     */
    public boolean isNewerThan(String otherVersion) {
        int[] other = parse(otherVersion);
        // "1.10" against "1.9" compares 10 with 9, so it is newer. "1.2" against "1.2.0" pads the
        // shorter one with 0, ends equal, and gives false.
        for (int i = 0; i < Math.max(parts.length, other.length); i++) {
            int a = i < parts.length ? parts[i] : 0;
            int b = i < other.length ? other[i] : 0;
            if (a != b) {
                return a > b;
            }
        }
        return false;
    }

    /** The leading digits of each dot-separated part; a part without digits is 0. */
    private static int[] parse(String version) {
        String[] split = version.trim().replaceFirst("^[vV]", "").split("\\.");
        int[] out = new int[split.length];
        for (int i = 0; i < split.length; i++) {
            // Each part is cut at its first non-digit, so "3-beta" gives 3 and "x3" gives 0. A
            // digit run too large for an int makes parseInt throw.
            String digits = split[i].replaceFirst("\\D.*$", "");
            out[i] = digits.isEmpty() ? 0 : Integer.parseInt(digits);
        }
        return out;
    }
}
