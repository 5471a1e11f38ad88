/*
 * Holds the rules in package-visible final fields that the constructor sets once. requiredCharSets
 * and requiredCharCounts pair up by position, so entry i of one goes with entry i of the other.
 */
package app.scan;

import java.util.List;

/**
 * Rules for a generated password, as PasswordSpecificationCreator reads them from a parcel: the
 * allowed characters, the required character sets with their minimum counts, and the size range.
 * (Play services auth 20.7.0 has no PasswordSpecification; the 15.0.1 one has no public
 * constructor.)
 */
public final class PasswordSpecification {
    final String allowedChars;
    final List<String> requiredCharSets;
    final List<Integer> requiredCharCounts;
    final int minSize;
    final int maxSize;

    /**
     * Stores the lists as given. It does not check that the two lists have the same length or that
     * minSize is at most maxSize.
     */
    PasswordSpecification(String allowedChars, List<String> requiredCharSets, List<Integer> requiredCharCounts,
                          int minSize, int maxSize) {
        this.allowedChars = allowedChars;
        this.requiredCharSets = requiredCharSets;
        this.requiredCharCounts = requiredCharCounts;
        this.minSize = minSize;
        this.maxSize = maxSize;
    }
}
