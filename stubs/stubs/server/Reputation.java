package stubs.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * The knowledge of the reputation stand-ins, read from stubs/data: scores by file hash
 * (reputation.tsv) and content signatures (signatures.tsv).
 */
final class Reputation {
    /** Score given to a hash nobody knows. */
    static final int UNKNOWN = 150;

    static final class Entry {
        final int score;
        final String name;

        Entry(int score, String name) {
            this.score = score;
            this.name = name;
        }
    }

    static final class Signature {
        final String pattern;
        final String verdict;
        final String name;

        Signature(String pattern, String verdict, String name) {
            this.pattern = pattern;
            this.verdict = verdict;
            this.name = name;
        }
    }

    private final Map<String, Entry> byHash = new HashMap<>();
    private final List<Signature> signatures = new ArrayList<>();

    Reputation(File hashes, File signatureFile) throws IOException {
        for (String[] row : rows(hashes)) {
            byHash.put(row[0].toLowerCase(Locale.US), new Entry(Integer.parseInt(row[1]), row.length > 2 ? row[2] : null));
        }
        for (String[] row : rows(signatureFile)) {
            signatures.add(new Signature(row[0], row[1], row[2]));
        }
    }

    private static List<String[]> rows(File file) throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : new String(StubServer.readAll(new FileInputStream(file)), StandardCharsets.UTF_8).split("\n")) {
            if (!line.trim().isEmpty() && !line.startsWith("#")) {
                rows.add(line.trim().split("\t"));
            }
        }
        return rows;
    }

    /** Null for a hash the data does not know. */
    Entry lookup(String hash) {
        return byHash.get(hash.trim().toLowerCase(Locale.US));
    }

    /** The first signature whose pattern occurs in the content, else null. */
    Signature scan(byte[] content) {
        String text = new String(content, StandardCharsets.ISO_8859_1);
        for (Signature signature : signatures) {
            if (text.contains(signature.pattern)) {
                return signature;
            }
        }
        return null;
    }

    /** The scan cloud's verdict word for a score. */
    static String verdictOf(int score) {
        if (score >= 90 && score <= 100) {
            return "infected";
        }
        if (score >= 10 && score <= 89) {
            return "grayware";
        }
        if ((score >= 0 && score <= 9) || score == 101) {
            return "clean";
        }
        return null;
    }
}
