package app.scan;

public final class ScanVerdict
{
    public ScanVerdict() {}

    /**
     * The checks run in order: in progress first, then completed with a non-zero resultCode, then
     * completed. Checking plain COMPLETED first would hide codes 3 and 4. Any other state gives 0.
     */
    public static int verdictFrom(final ScanJob job)
    {
        if ((job.state == ScanTask.TaskState.IN_PROGRESS)) {
            return 1;
        }

        if (job.state == ScanTask.TaskState.COMPLETED && job.resultCode != 0) {
            if (job.resultCode == 103) {
                return 4;
            }

            return 3;
        }

        if (job.state == ScanTask.TaskState.COMPLETED) {
            return 2;
        }

        return 0;
    }

    public int verdictCode = 0;

    public int detailCode = 0;

    public ScanVerdict(final int verdictCode, final int detailCode)
    {
        this.verdictCode = verdictCode;
        this.detailCode = detailCode;
    }

    public static String labelFor(final int verdictCode)
    {
        // Both 0 and 6 map to "Unknown". Codes outside 0 to 6 give "(unknown)".
        switch (verdictCode) {
        case 0:
        case 6:
            return "Unknown";

        case 1:
            return "Clean";

        case 2:
            return "Infected - Malware";

        case 3:
            return "Infected - PUA";

        case 4:
            return "Cancelled";

        case 5:
            return "Error";

        default:
            return "(unknown)";
        }
    }
}
