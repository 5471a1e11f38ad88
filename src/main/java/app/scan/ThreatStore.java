/*
 * Keeps scan bookkeeping in three tables reached through JobDatabase: t1 holds one row per scan
 * task, t2 one row per infection, and t3 cache rows keyed by cad1 that can point at an infection
 * through cad4. Tasks are inserted and later updated from their ScanJob. Infections are recorded
 * against a task id in c1, and they are dismissed by setting c6 to 1 and clearing c7. Cache rows
 * are upserted and linked to active infections. Most writes that change rows are followed by a
 * ContentResolver notification on the item, infection or cache URI. The single instance is built
 * lazily, and on creation it dismisses active infections whose package is no longer installed.
 */
package app.scan;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.telteno.ufo.Infection;

import java.util.ArrayList;
import java.util.List;

public final class ThreatStore implements ScanLogger {
    /**
     * Set once by getInstance; volatile so the reference written under the lock is seen by other
     * threads.
     */
    private static volatile ThreatStore instance;
    /**
     * Columns returned by queryActiveThreats and queryUnresolved, in this order, so callers read
     * c2, c8 and c3 at indexes 0, 1 and 2.
     */
    private static final String[] projection = {"c2", "c8", "c3"};
    /**
     * When t1 holds at least this many rows, insertTask first trims the oldest tenth of tasks,
     * which is 1000 with this value.
     */
    private long maxRows = 10000;
    public final JobDatabase db;
    public final Uri itemUri;
    public final ContentResolver resolver;

    private final Uri infectionUri;
    private final Uri cacheUri;

    /**
     * Locks on the class twice, through the method and the block, so only one thread builds the
     * store. The first call opens JobDatabase and, through the constructor, runs
     * removeUninstalledPackages on the calling thread. Later calls ignore the context.
     */
    public static synchronized ThreatStore getInstance(Context context) {
        ThreatStore defaultInstance;
        synchronized (ThreatStore.class) {
            if (instance == null) {
                JobDatabase dbHelper = new JobDatabase(context);
                instance = new ThreatStore(context, dbHelper);
            }
            defaultInstance = instance;
        }
        return defaultInstance;
    }

    /**
     * The URIs and resolver are assigned before removeUninstalledPackages runs, since that cleanup
     * sends infection and cache notifications.
     */
    private ThreatStore(Context ctx, JobDatabase db2) {
        this.db = db2;
        this.itemUri = UriFactory.getItemUri(ctx);
        this.infectionUri = UriFactory.getInfectionUri(ctx);
        this.cacheUri = UriFactory.getCacheUri(ctx);
        this.resolver = ctx.getContentResolver();
        removeUninstalledPackages(ctx);
    }

    @Override
    public final int markPackageDismissed(String pkg){
        // A null package changes nothing and reports zero rows.
        if (pkg == null) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("c6", (Integer) 1);
        cv.put("c7", (Integer) 0);
        String[] selectionArgs = {pkg};
        // Only active rows (c8 = 1) whose c3 equals the package are dismissed; c7 is reset to 0,
        // so a dismissed row no longer reads as ignored.
        StringBuilder sb = new StringBuilder("c3 = ? AND c8= 1");
        int rowsUpdated = this.db.updateRows("t2", cv, sb.toString(), selectionArgs);
        if (rowsUpdated > 0) {
            // -1 is not positive, so the whole infection URI is notified rather than one row.
            notifyInfectionChanged(-1L);
        }
        // Runs even when no row was dismissed, deleting each t3 row whose cad1 equals pkg.
        removeCacheEntries(pkg);
        return rowsUpdated;
    }

    @Override
    public final int markIdDismissed(String id){
        if (id == null) {
            return 0;
        }
        ContentValues cv = new ContentValues();
        cv.put("c6", (Integer) 1);
        cv.put("c7", (Integer) 0);
        String[] selectionArgs = {id};
        // Matches on c2 and does not check c8, so inactive rows are dismissed too.
        int rowsUpdated = this.db.updateRows("t2", cv, "c2 = ? ", selectionArgs);
        if (rowsUpdated > 0) {
            notifyInfectionChanged(-1L);
        }
        return rowsUpdated;
    }

    @Override
    public final int setIgnored(long id, boolean ignored){
        ContentValues values = new ContentValues();
        values.put("c7", Integer.valueOf(ignored ? 1 : 0));
        // The id is bound as text; zero updated rows means no such row, and no notification is
        // sent.
        int result = this.db.updateRows("t2", values, "_id = ? ", new String[]{String.valueOf(id)});
        if (result > 0) {
            notifyInfectionChanged(id);
        }
        return result;
    }

    @Override
    public final boolean isIgnored(long id){
        String[] projection2 = {"c7"};
        String[] selectionArgs = {Long.toString(id)};
        Cursor cursor = this.db.queryRows("t2", projection2, "_id = ?", selectionArgs, null);
        long ignored = 0;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                ignored = cursor.getLong(0);
            }
            cursor.close();
        }
        // A null cursor or missing row leaves ignored at 0, so unknown ids read as not ignored;
        // only the stored value 1 counts.
        return ignored == 1;
    }

    @Override
    public final Cursor queryActiveThreats(String pkg){
        // The same pkg is bound to both placeholders, so a row matches when either c2 or c3 equals
        // it; the appended c6 = 0 leaves out dismissed rows.
        StringBuilder stringBuilder = new StringBuilder("( c2 =? OR c3 =? )");
        stringBuilder.append(" AND ");
        stringBuilder.append("c6");
        stringBuilder.append(" = ");
        stringBuilder.append(0);
        String selection = stringBuilder.toString();
        String[] selectionArgs = {pkg, pkg};
        return this.db.queryRows("t2", projection, selection, selectionArgs, null);
    }

    @Override
    public final Cursor queryUnresolved(List<String> validPackageNames){
        StringBuilder whereClause = new StringBuilder("c6 = 0");
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        // A null or empty list returns every undismissed row.
        if (validPackageNames != null && validPackageNames.size() > 0) {
            List<String> hashedNamesum = new ArrayList<>(validPackageNames.size());
            for (String packageName : validPackageNames) {
                // Each name is passed through db.identity.encryptString, so the exclusion compares
                // c2 and c3 with that form rather than the plain name.
                hashedNamesum.add(this.db.identity.encryptString(packageName));
            }

            // Values are inlined in double quotes rather than bound. For names encrypted to A and
            // B the clause reads c6 = 0 AND ( c2 NOT IN ("A","B" ) AND c3 NOT IN ("A","B" )), so a
            // row stays only if neither column matches any name.
            whereClause.append(" AND ( ");
            whereClause.append("c2");
            whereClause.append(" NOT IN (\"");
            whereClause.append(TextUtils.join("\",\"", hashedNamesum));
            whereClause.append("\" ) AND ");
            whereClause.append("c3");
            whereClause.append(" NOT IN (\"");
            whereClause.append(TextUtils.join("\",\"", hashedNamesum));
            whereClause.append("\" ))");
        }
        return this.db.queryRows("t2", projection, whereClause.toString(), null, null);
    }

    private void trimOldRows() {
        long dbSize = this.db.countRows("t1");
        long j = this.maxRows;
        if (dbSize >= j) {
            // Example: with maxRows 10000 and 10000 task rows, the subquery picks the 1000 lowest
            // _id values.
            long rowsToDelete = j / 10;
            StringBuilder jsb = new StringBuilder();
            jsb.append("SELECT _id from t1 ORDER BY _id ASC LIMIT ");
            jsb.append(rowsToDelete);
            StringBuilder scanSelectionStringBuilder = new StringBuilder();
            // Only dismissed infections (c6 = 1) of those tasks are deleted; undismissed ones stay
            // even after their task row is removed.
            scanSelectionStringBuilder.append("DELETE from t2 WHERE c6 = 1 AND c1 IN (");
            scanSelectionStringBuilder.append(jsb);
            scanSelectionStringBuilder.append(")");
            String scanSelection = scanSelectionStringBuilder.toString();
            StringBuilder taskSelectionStringBuilder = new StringBuilder();
            taskSelectionStringBuilder.append("DELETE from t1 WHERE _id IN (");
            taskSelectionStringBuilder.append(jsb);
            taskSelectionStringBuilder.append(")");
            String taskSelection = taskSelectionStringBuilder.toString();
            // The t2 delete must run first because each statement re-evaluates the subquery; once
            // those t1 rows are gone it would select the next 1000 ids. An SQLException is
            // swallowed, so insertTask continues after a failed trim.
            try {
                this.db.executeSql(scanSelection);
                this.db.executeSql(taskSelection);
            } catch (SQLException e) {
                e.getMessage();
            }
        }
    }

    @Override
    public final long insertTask(int type, String name, boolean stopOnError, boolean exclusive) {
        trimOldRows();
        ContentValues values = new ContentValues();
        values.put("c1", Integer.valueOf(type));
        // A new task starts with status 0 in c2; saveScanItem later overwrites c2 with the
        // verdict.
        values.put("c2", (Integer) 0);
        values.put("c3", name);
        values.put("c4", Boolean.valueOf(stopOnError));
        values.put("c10", Integer.valueOf(exclusive ? 1 : 0));
        long taskId = this.db.insertRow("t1", values);
        // -1 is treated as a failed insert: nothing is notified and -1 is returned.
        if (taskId != -1) {
            notifyItemChanged(taskId);
        }
        return taskId;
    }

    @Override
    public final long recordInfection(Infection i, long taskId){
        Cursor cursor;
        try {
            // Active infections are looked up by path among active rows, others by name, in both
            // cases whatever their c6.
            if (i.active) {
                String selection = "c3= ? AND c8= 1";
                String[] projection2 = {i.path};
                cursor = this.db.queryRows("t2", null, selection, projection2, null);
            } else {
                String selection2 = "c2=?";
                String[] projection3 = {i.name};
                cursor = this.db.queryRows("t2", null, selection2, projection3, null);
            }
        } catch (SQLiteException e) {
            e.getMessage();
            cursor = null;
        }
        boolean Insert = true;
        int oldSeverity = 1;
        long infectionID = -1;
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // Only the first match is used; its _id and c5 severity decide between update and
                // replace.
                long infectionID2 = cursor.getLong(cursor.getColumnIndex("_id"));
                oldSeverity = cursor.getInt(cursor.getColumnIndex("c5"));
                infectionID = infectionID2;
            }
            cursor.close();
        }
        ContentValues values = new ContentValues();
        // c1 takes this task's id on both update and insert, which lets processTask skip rows
        // found again by this task; c6 = 0 revives a dismissed row.
        values.put("c1", Long.valueOf(taskId));
        values.put("c2", i.name);
        values.put("c3", i.path);
        values.put("c4", i.description);
        values.put("c5", Integer.valueOf(i.severity));
        values.put("c6", (Integer) 0);
        values.put("c8", Integer.valueOf(i.active ? 1 : 0));
        // Example: stored severity 2, new severity 3 deletes the row and inserts one with a new
        // _id, which is returned. Equal severity updates in place, keeping _id and c7, since
        // values holds no c7. An update that does not hit exactly one row yields -1.
        if (infectionID >= 0) {
            if (oldSeverity != i.severity) {
                this.db.deleteRows("t2", "_id=?", new String[]{String.valueOf(infectionID)});
                Insert = true;
            } else {
                Insert = false;
                if (this.db.updateRows("t2", values, "_id=?", new String[]{String.valueOf(infectionID)}) != 1) {
                    infectionID = -1;
                }
            }
        }
        if (Insert) {
            infectionID = this.db.insertRow("t2", values);
        }
        // An ignored infection is still written, but sends no notification and leaves the cache
        // untouched.
        if (infectionID != -1 && !isIgnored(infectionID)) {
            notifyInfectionChanged(infectionID);
            if (i.active) {
                String packageName = i.name;
                ContentValues cacheValues = new ContentValues();
                cacheValues.put("cad4", Long.valueOf(infectionID));
                cacheValues.put("cad10", Long.valueOf(System.currentTimeMillis()));
                // Cache rows are matched on cad2 = i.name, while the lookup above used i.path for
                // active infections; cad4 is pointed at the infection and cad10 refreshed.
                if (this.db.updateRows("t3", cacheValues, "cad2 = ?", new String[]{packageName}) > 0) {
                    notifyCacheChangedFor(packageName);
                }
            }
        }
        return infectionID;
    }

    // Points the cache entry at the active, undismissed infection with the matching path.
    private void linkInfectionToCache(long cacheId) {
        // The scalar subquery finds an undismissed, active t2 row whose c3 equals this cache row's
        // cad1. The EXISTS guard skips the update when none exists, so cad4 is kept rather than
        // set to NULL; with several matches SQLite uses the first row returned. Errors are ignored
        // and the row stays unlinked.
        StringBuilder sql = new StringBuilder("UPDATE t3 set cad4 = ( SELECT t2._id FROM t2, t3 WHERE t2.c3 = t3.cad1 AND t2.c6 = 0 AND c8 = 1 AND t3._id = ")
                .append(cacheId)
                .append(" )  WHERE _id = ")
                .append(cacheId)
                .append(" AND EXISTS ( SELECT * from t2 , t3 WHERE t2.c3 = t3.cad1 AND t2.c6 = 0 AND c8 = 1 AND t3._id = ")
                .append(cacheId).append(" ) ");
        try {
            this.db.executeSql(sql.toString());
        } catch (SQLiteException e) {
        }
    }

    /**
     * Upserts on cad1 = pathHash, refreshing cad10 to the current time on both paths.
     */
    @Override
    public final void upsertCache(String pathHash, String packageName, String appDir, long sourceDirSize, boolean obb, boolean calculating, boolean swScan, boolean removable) {
        ContentValues values = new ContentValues();
        values.put("cad2", packageName);
        values.put("cad3", appDir);
        values.put("cad5", Long.valueOf(sourceDirSize));
        values.put("cad6", Boolean.valueOf(obb));
        values.put("cad7", Boolean.valueOf(calculating));
        values.put("cad9", Boolean.valueOf(swScan));
        values.put("cad10", Long.valueOf(System.currentTimeMillis()));
        values.put("cad12", Boolean.valueOf(removable));
        int rows = this.db.updateRows("t3", values, "cad1 = ?", new String[]{pathHash});
        // One updated row is notified through the cad2 lookup; more than one updated row sends no
        // notification and inserts nothing.
        if (rows == 1) {
            notifyCacheChangedFor(packageName);
        } else if (rows == 0) {
            // Only a new row gets cad1 and cad8 = 0, so an updated row keeps the cad8 set by
            // updateCacheState.
            values.put("cad1", pathHash);
            values.put("cad8", (Integer) 0);
            long cacheID = this.db.insertRow("t3", values);
            if (cacheID > 0) {
                // Linking runs after the insert because the subquery needs the new row's _id.
                linkInfectionToCache(cacheID);
                notifyCacheChanged(cacheID);
            }
        }
    }

    /**
     * Notifies only the first t3 row whose cad2 matches; with no match nothing is sent.
     */
    private void notifyCacheChangedFor(String packageName) {
        Cursor cursor = null;
        try {
            String selection = "cad2 = ?";
            String[] selectionArgs = {packageName};
            cursor = this.db.queryRows("t3", new String[]{"_id"}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                notifyCacheChanged(cursor.getLong(0));
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * A positive id is appended as a path segment, giving base/42; zero or negative ids, such as
     * the -1 used after bulk changes, notify the base URI. A null resolver sends nothing.
     */
    private void notifyCacheChanged(long cacheID) {
        Uri uri = this.cacheUri;
        if (this.resolver != null) {
            if (cacheID > 0) {
                uri = Uri.withAppendedPath(uri, String.valueOf(cacheID));
            }
            this.resolver.notifyChange(uri, null);
        }
    }

    private void notifyInfectionChanged(long infectionId) {
        Uri uri = this.infectionUri;
        if (this.resolver != null) {
            if (infectionId > 0) {
                uri = Uri.withAppendedPath(uri, String.valueOf(infectionId));
            }
            this.resolver.notifyChange(uri, null);
        }
    }

    private void notifyItemChanged(long taskID) {
        Uri uri = this.itemUri;
        if (this.resolver != null) {
            if (taskID > 0) {
                uri = Uri.withAppendedPath(uri, String.valueOf(taskID));
            }
            this.resolver.notifyChange(uri, null);
        }
    }

    /**
     * Collects matching ids first, then deletes each by _id so one notification is sent per
     * removed row; rows match on cad1, the key upsertCache writes from pathHash.
     */
    private void removeCacheEntries(String packageName) {
        Cursor cursor = null;
        try {
            String selection = "cad1= ?";
            String[] selectionArgs = {packageName};
            cursor = this.db.queryRows("t3", new String[]{"_id"}, selection, selectionArgs, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    long cacheId2 = cursor.getLong(0);
                    String selection2 = "_id = ?";
                    String[] selectionArgs2 = {String.valueOf(cacheId2)};
                    int rows = this.db.deleteRows("t3", selection2, selectionArgs2);
                    if (rows > 0) {
                        notifyCacheChanged(cacheId2);
                    }
                }
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    @Override
    public final void saveScanItem(ScanTask task) {
        // Any other ScanTask writes nothing.
        if (task instanceof ScanJob) {
            ScanJob job = (ScanJob) task;
            ContentValues values = new ContentValues();
            // The verdict stored in c2 also picks the byte counter: 1 writes bytesDone to c11, 2
            // writes bytesTotal to c12, other values write neither.
            int status = ScanVerdict.verdictFrom(job);
            values.put("c2", Integer.valueOf(status));
            values.put("c3", job.getLabel());
            values.put("c5", Integer.valueOf(job.resultCode));
            values.put("c6", Integer.valueOf(job.scannedCount));
            values.put("c7", Integer.valueOf(job.infectionCount));
            values.put("c8", Long.valueOf(job.getTotalFiles()));
            if (job.getJobType() == 1) {
                // Job type 1 must be an InstalledAppScan; any other class would throw
                // ClassCastException here.
                InstalledAppScan scan = (InstalledAppScan) job;
                values.put("c9", scan.packageName);
            }
            if (status == 1) {
                values.put("c11", Long.valueOf(job.bytesDone));
            } else if (status == 2) {
                values.put("c12", Long.valueOf(job.bytesTotal));
            }
            int i = 1;
            // The t1 row is addressed by job.jobId, and a notification is sent only when exactly
            // one row was updated.
            if (this.db.updateRows("t1", values, "_id = " + job.jobId, null) != 1) {
                i = 0;
            }
            if (i != 0) {
                notifyItemChanged(job.jobId);
            }
        }
    }

    @Override
    public final void processTask(ScanJob task) {
        // Only result codes 0 and 101 lead to dismissals; any other code returns with nothing
        // changed.
        if (task.resultCode == 0 || task.resultCode == 101) {
            // A null list becomes empty, and an empty list skips all work, so nothing is
            // dismissed.
            if (task.pendingNames == null) {
                task.pendingNames = new ArrayList<String>();
            }
            if (task.pendingNames != null && !task.pendingNames.isEmpty()) {
                if (!task.pendingNames.isEmpty()) {
                    // A single "-1" is the sentinel listActiveIds returns when no undismissed rows
                    // exist, so there is nothing to dismiss.
                    if ((!task.pendingNames.isEmpty()) && task.pendingNames.size() == 1) {
                        if (task.pendingNames.get(0).equals("-1")) {
                            return;
                        }
                    }
                    int jobType = task.getJobType();
                    String path = task.getLabel();
                    long taskId = task.jobId;
                    ContentValues values = new ContentValues();
                    // The update marks the matched rows dismissed and clears their ignored flag.
                    values.put("c6", (Integer) 1);
                    values.put("c7", (Integer) 0);
                    // Candidates are rows not recorded by this task whose _id is in pendingNames.
                    // The switch on getJobType() narrows them further or hands off to
                    // dismissMatching.
                    StringBuilder clause = new StringBuilder("c1<> ? ");
                    List<String> args3 = new ArrayList<String>();
                    args3.add(String.valueOf(taskId));
                    appendIdFilter(task.pendingNames, clause);
                    String hashPath = withTrailingSlash(path);
                    // Example: type 1 with package p and pendingNames [4, 9] gives "c1<> ? AND _id
                    // IN ( 4,9 ) AND c8 = 1 AND c3 = ? " with args [taskId, p]. Types 3 and 6 keep
                    // only active rows; 5, 7 and 8 add no filter; unknown types dismiss nothing.
                    switch (jobType) {
                        case 1:
                            clause.append(" AND c8 = 1 AND c3 = ? ");
                            args3.add(((InstalledAppScan) task).packageName);
                            break;
                        case 2:
                            if (task.pendingNames == null) {
                                task.pendingNames = new ArrayList<String>();
                            }
                            dismissMatching(path, taskId, false, task.pendingNames);
                            return;
                        case 3:
                        case 6:
                            clause.append(" AND c8 = 1 ");
                            break;
                        case 4:
                            if (task.pendingNames == null) {
                                task.pendingNames = new ArrayList<String>();
                            }
                            // Passes the slash-ended label, so a c2 equal to the bare label does
                            // not match by equality, only entries under it; only rows with c8 = 0
                            // qualify.
                            dismissMatching(hashPath, taskId, true, task.pendingNames);
                            return;
                        case 5:
                        case 7:
                        case 8:
                            break;
                        default:
                            clause = null;
                            break;
                    }
                    if (clause != null) {
                        String selection2 = clause.toString();
                        String[] args2 = (String[]) args3.toArray(new String[args3.size()]);
                        if (this.db.updateRows("t2", values, selection2, args2) > 0) {
                            notifyInfectionChanged(-1L);
                        }
                    }
                }
            }
        }
    }

    /**
     * Filters by path in Java: SQL narrows by task, id list and optionally c8, then each c2 is
     * compared with the path.
     */
    private int dismissMatching(String path, long taskID, boolean unsafeOnly, List<String> excludeIds) {
        String pathPrefix = withTrailingSlash(path);

        ContentValues values = new ContentValues();
        values.put("c6", (Integer) 1);
        values.put("c7", (Integer) 0);

        StringBuilder clause = new StringBuilder();
        List<String> args3 = new ArrayList<String>();
        clause.append("c1<> ? ");
        args3.add(String.valueOf(taskID));
        appendIdFilter(excludeIds, clause);
        // When set, only inactive rows (c8 = 0) are candidates.
        if (unsafeOnly) {
            clause.append(" AND c8 = 0 ");
        }

        Cursor cursor = null;
        int updated = 0;
        try {
            String selection = clause.toString();
            String[] selectionArgs = (String[]) args3.toArray(new String[args3.size()]);
            cursor = this.db.queryRows("t2", new String[]{"_id", "c2"}, selection, selectionArgs, null);
            if (cursor != null) {
                StringBuilder ids = new StringBuilder();
                while (cursor.moveToNext()) {
                    String name = cursor.getString(1);
                    // Example: path /sdcard/Download matches c2 /sdcard/Download and
                    // /sdcard/Download/a.apk but not /sdcard/Downloads/x, because the prefix
                    // includes the slash.
                    if (name.equals(path) || name.startsWith(pathPrefix)) {
                        if (ids.length() > 0) {
                            ids.append(", ");
                        }
                        ids.append(cursor.getString(0));
                    }
                }
                // All matched ids are joined with ", " and dismissed in one UPDATE.
                updated = this.db.updateRows("t2", values, "_id IN ( " + ids + ")", null);
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        // Only the base infection URI is notified, with no per-row ids.
        if (updated > 0) {
            ContentResolver cr = this.resolver;
            if (cr != null) {
                cr.notifyChange(this.infectionUri, null);
            }
        }
        return updated;
    }

    /**
     * The list is an inclusion filter: [4, 9] appends " AND _id IN ( 4,9 ) ", and a null or empty
     * list adds no restriction. Ids are inlined unquoted.
     */
    private static void appendIdFilter(List<String> excludeIds, StringBuilder clause) {
        if (excludeIds != null && !excludeIds.isEmpty()) {
            clause.append(" AND _id IN ( ");
            clause.append(TextUtils.join(",", excludeIds));
            clause.append(" ) ");
        }
    }

    private void removeUninstalledPackages(Context context) {
        // Below Android 8.0 (API 26) no check is made.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        // Active undismissed rows are checked, with c3 passed to getPackageInfo as a package name.
        StringBuilder selection = new StringBuilder("c6 = 0 AND c8= 1");
        Cursor cursor = this.db.queryRows("t2", new String[]{"_id", "c3"}, selection.toString(), null, null);
        if (cursor != null) {
            ContentValues updatedValues = new ContentValues();
            updatedValues.put("c6", (Integer) 1);
            updatedValues.put("c7", (Integer) 0);
            // The same builder is reused as the per-row update selection.
            selection.setLength(0);
            selection.append("_id=?");
            PackageManager pm = context.getPackageManager();
            while (cursor.moveToNext()) {
                try {
                    pm.getPackageInfo(cursor.getString(1), 0);
                } catch (PackageManager.NameNotFoundException e) {
                    int rows = this.db.updateRows("t2", updatedValues, selection.toString(), new String[]{cursor.getString(0)});
                    if (rows > 0) {
                        notifyInfectionChanged(cursor.getLong(0));
                        removeCacheEntries(cursor.getString(1));
                    }
                }
            }
            cursor.close();
        }
    }

    /**
     * Null becomes "", "a/b" becomes "a/b/", and "a/b/" is returned unchanged.
     */
    private static String withTrailingSlash(String path) {
        if (path == null) {
            return "";
        }
        return path.endsWith("/") ? path : path + "/";
    }

    @Override
    public final void updateCacheState(String pkg, int state) {
        // Sets cad8 and refreshes cad10 on every t3 row whose cad2 equals pkg, then notifies the
        // first such row.
        ContentValues values = new ContentValues();
        values.put("cad8", Integer.valueOf(state));
        values.put("cad10", Long.valueOf(System.currentTimeMillis()));
        if (this.db.updateRows("t3", values, "cad2 = ?", new String[]{pkg}) > 0) {
            notifyCacheChangedFor(pkg);
        }
    }

    @Override
    public final List<String> listActiveIds() {
        // Ids come back as decimal strings. An empty result becomes ["-1"], the sentinel
        // processTask checks; used as an id filter, it matches no row.
        StringBuilder clause = new StringBuilder("c6=0");
        Cursor cursor = this.db.queryRows("t2", new String[]{"_id"}, clause.toString(), null, null);
        List<String> ids = new ArrayList<>();
        if (cursor != null) {
            while (cursor.moveToNext()) {
                ids.add(String.valueOf(cursor.getLong(0)));
            }
            cursor.close();
        }
        if (ids.isEmpty()) {
            ids.add("-1");
        }
        return ids;
    }

    @Override
    public final void removeExpiredCache(long maxAgeMs) {
        // The argument is compared directly with cad10, which holds System.currentTimeMillis
        // values, so it acts as an epoch-millisecond cutoff; one notification covers all
        // deletions.
        String whereClause = "cad10 < ? ";
        String[] whereArgs = {String.valueOf(maxAgeMs)};
        int count = this.db.deleteRows("t3", whereClause, whereArgs);
        if (count > 0) {
            notifyCacheChanged(-1L);
        }
    }

    @Override
    public final int dismissPath(String path) {
        return dismissMatching(path, -1L, false, null);
    }
}
