package app.scan;

/**
 * One enabled scan module. The scan jobs carry a list of these (ScanService.modules) and pass it
 * on to target creation; ScanService enables none, so the list stays null.
 */
public final class ScanEntry {
}
