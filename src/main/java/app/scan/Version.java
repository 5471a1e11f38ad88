/*
 * Parses strict three-part version text into an immutable value; anything else yields null rather
 * than an exception.
 */
package app.scan;

/**
 * A version number "major.minor.patch".
 */
public final class Version {
    public final int major;
    public final int minor;
    public final int patch;

    private Version(int major, int minor, int patch) {
        this.major = major;
        this.minor = minor;
        this.patch = patch;
    }

    /**
     * Null unless the text is three dot-separated non-negative numbers, e.g. "18.3.125".
     */
    public static Version parse(String text) {
        if (text == null) {
            return null;
        }
        // The limit -1 keeps trailing empty parts, so "1.2.3." splits into four parts and is
        // rejected.
        String[] parts = text.trim().split("\\.", -1);
        if (parts.length != 3) {
            return null;
        }
        int[] numbers = new int[3];
        for (int i = 0; i < 3; i++) {
            // Signs and spaces fail here, so "-1" or "+1" gives null.
            if (!parts[i].matches("[0-9]+")) {
                return null;
            }
            // Digits alone can still overflow int, as "99999999999" does, which also yields null.
            try {
                numbers[i] = Integer.parseInt(parts[i]);
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return new Version(numbers[0], numbers[1], numbers[2]);
    }
}
