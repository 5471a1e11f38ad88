package app.scan;

public final class ScanResult {
    public String hash;
    public final long timestamp;
    public final int score;
    public final String path;
    public final int type;
    public final String detail;

    public ScanResult(String hash, long timestamp, int score, String path, int type, String detail) {
        // A hash with any non-hex character, or an empty one, is stored as ""; a null hash throws
        // NullPointerException here.
        if (!hash.matches("[0-9A-Fa-f]+")) {
            hash = "";
        }
        this.hash = hash;
        this.timestamp = timestamp;
        this.score = score;
        this.path = path;
        this.type = type;
        this.detail = detail;
    }

    /**
     * Scores map from status: CLEAN gives 0, INFECTED 99, INFECTED_PUA 50, and any other status
     * 150.
     */
    public static ScanResult createResult(String hash, int time, ScanService.ScanStatus status, String path) {
        int score;
        if (status == ScanService.ScanStatus.CLEAN) {
            score = 0;
        } else if (status == ScanService.ScanStatus.INFECTED) {
            score = 99;
        } else if (status == ScanService.ScanStatus.INFECTED_PUA) {
            score = 50;
        } else {
            score = 150;
        }
        // Time is read as seconds past now: 60 gives current millis plus 60000. The long cast
        // comes before the multiply so large values don't overflow int.
        return new ScanResult(hash, (((long) time) * 1000) + System.currentTimeMillis(), score, path, 2, (String) null);
    }
}
