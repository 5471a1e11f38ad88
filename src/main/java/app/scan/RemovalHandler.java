/*
 * Worker that carries out removals picked by the user and keeps the threat database in step. A
 * PathScan job loads matching rows and deletes each plain file by up to three routes: File.delete,
 * a granted document tree, then MediaStore. For each APK it opens the system uninstall screen, and
 * it reports a status for each path to the callbacks between a total count and a completion call.
 * A ScanPathRequest drops a database entry only once its file or package is really gone, and a
 * TimedScan sets a row's ignored flag.
 */
package app.scan;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriPermission;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.RemoteCallbackList;
import android.os.RemoteException;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

import androidx.documentfile.provider.DocumentFile;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

// Handler for permanent file removal - deletes files and packages and drops their database entries

public final class RemovalHandler extends Product.Worker
{
    private final RemoteCallbackList<IScanCallback> callbacks;
    /**
     * True only while processRequest runs, so replayTotal answers just during a removal.
     */
    private boolean processing = false;
    /**
     * Count announced for the current removal, kept so that replayTotal can send it to a callback
     * that joins late.
     */
    private int totalCount;
    public AtomicLong nextId = new AtomicLong(1);

    public RemovalHandler(ScanNotifier worker, ScanLogger inftgr, RemoteCallbackList<IScanCallback> cb)
    {
        super(worker, "RemovalHandler", inftgr);
        callbacks = cb;
    }

    @Override
    public final void reset()
    {
    }

    @Override
    public final void onJobStarted(ScanTask t)
    {
    }

    @Override
    public final void onJobFinished(ScanTask t)
    {
    }

    /**
     * Reads one row: c2 is the path, c8 holds 1 for an APK, and c3 is the package name. The status
     * codes sent are 1 for deleted, 2 for uninstall opened, 3 for deletion failed, and 4 for
     * deletion failed with no granted document tree for the file.
     */
    private void processRow(Cursor c)
    {
        String path = c.getString(c.getColumnIndex("c2"));
        boolean isApk = c.getInt(c.getColumnIndex("c8")) == 1;
        String pkgName = c.getString(c.getColumnIndex("c3"));
        boolean successful = false;

        if (!isApk)
        {
            File file = new File(path);
            if (file.exists())
            {
                file.canWrite();
                try
                {
                    boolean deleted = file.delete();
                    successful = deleted;
                    boolean exists = file.exists();
                } catch (SecurityException ex)
                {
                    successful = false;
                }
            } else
                successful = true;
            // 3 is the default failure code; it becomes 4 only when no granted document tree
            // reaches the file. A file that no longer exists counts as deleted.
            int errCode = 3;
            if ((!successful))
            {
                // fall back to a document tree the user granted access to
                Context ctx = ScanService.appContext;
                DocumentFile dFile = findDocumentForFile(ctx, file);
                if ((dFile != null))
                {
                    dFile.exists();
                    successful = dFile.delete();
                } else
                    errCode = 4;
            }
            if ((!successful))
            {
                // Last route: the return value is ignored, and success is judged by whether the
                // file is gone afterwards.
                deleteMediaFile(ScanService.appContext, file.getAbsolutePath());
                boolean exists = file.exists();
                successful = !exists;
            }
            if (successful)
            {
                // Only a confirmed deletion drops the row from the database; a failure leaves the
                // row in place.
                database.dismissPath(path);
                notifyPathStatus(path, 1);
            } else
                notifyPathStatus(path, errCode);
        } else
        {
            // The package is not removed here; the user confirms in the system screen, so status 2
            // only means the screen was opened, and the database row stays.
            openPackageUninstall(pkgName);
            notifyPathStatus(path, 2);
        }

    }

    private void notifyPathStatus(String path, int status)
    {
        if (callbacks == null) return;

        // RemoteCallbackList allows one broadcast at a time, so the lock keeps this and the other
        // notify methods from calling beginBroadcast while one is open.
        synchronized (callbacks)
        {
            int len = callbacks.beginBroadcast();
            while (len > 0)
            {
                len--;
                IScanCallback cb = callbacks.getBroadcastItem(len);
                try
                {
                    // Each callback is tried on its own; a RemoteException from a dead process is
                    // dropped so the rest still get the status.
                    cb.onDeleteError(path, status);
                } catch (RemoteException e)
                {
                }
            }
            callbacks.finishBroadcast();
        }
    }

    private void notifyCount(int count)
    {
        if (callbacks == null) return;

        synchronized (callbacks)
        {
            int len = callbacks.beginBroadcast();
            while (len > 0)
            {
                len--;
                IScanCallback cb = callbacks.getBroadcastItem(len);
                try
                {
                    cb.onItemDeleted(count);
                } catch (RemoteException e)
                {
                }
            }
            callbacks.finishBroadcast();
        }
    }

    private synchronized void notifyFinished()
    {
        if (callbacks == null) return;

        synchronized (callbacks)
        {
            int len = callbacks.beginBroadcast();
            while (len > 0)
            {
                len--;
                IScanCallback cb = callbacks.getBroadcastItem(len);
                try
                {
                    cb.onDeleteComplete();
                } catch (RemoteException e)
                {
                }
            }
            callbacks.finishBroadcast();
        }
    }

    public final synchronized void replayTotal(IScanCallback cb)
    {
        // Outside a removal the stored total is stale, so nothing is sent.
        if (!processing) return;

        try
        {
            cb.onItemDeleted(totalCount);
        } catch (RemoteException e)
        {
        }
    }

    /**
     * Dispatches on the task's getJobType() code. 443312 is a PathScan removal, 443311 a
     * ScanPathRequest, and 553311 a TimedScan database update. The cast happens only inside the
     * matching branch.
     */
    @Override // Product.Worker
    public final void processJob(ScanTask t)
    {
        if ((t.getJobType() == 443312))
        {
            // The flag is cleared after the run, so replayTotal stops sending the total once
            // notifyFinished has been sent.
            processing = true;
            processRequest((PathScan) t);
            processing = false;
        }

        if ((t.getJobType() == 443311))
        {
            ScanPathRequest spr = ((ScanPathRequest) t);
            String path = spr.path;

            // only drop the entry once the file or package is really gone
            if (!isMissing(path, spr.isPackage))
                return; // not removed

            if (spr.isPackage)
            {
                // A package request dismisses by package name, a quarantine request by id, and any
                // other request by path; each case passes the path value.
                database.markPackageDismissed(path);
            } else
            {
                if (spr.quarantine)
                    database.markIdDismissed(path);
                else
                    database.dismissPath(path);
            }

        }

        if ((t.getJobType() == 553311))
        {
            TimedScan ts = (TimedScan) t;
            database.setIgnored(ts.infectionId, ts.ignored);
        }

    }

    /**
     * A package counts as missing when PackageManager cannot find its ApplicationInfo; any other
     * path counts as missing when no file exists there.
     */
    private static boolean isMissing(String path, boolean isPackage)
    {
        if (isPackage)
        {
            try
            {
                PackageManager pm = ScanService.appContext.getPackageManager();
                pm.getApplicationInfo(path, 0);
                return false; // package still exists
            } catch (PackageManager.NameNotFoundException e1)
            {
                return true;
            }
        }

        File file = new File(path);
        return !file.exists();
    }

    /**
     * Starts the system uninstall screen for the package name and returns at once, without waiting
     * for the user's choice.
     */
    private static void openPackageUninstall(String path)
    {
        Uri packageUri = Uri.fromParts("package", path, null);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageUri);
        int flags = 1351090176;
        uninstallIntent.addFlags(flags);
        ScanService.appContext.startActivity(uninstallIntent);
    }


    /**
     * Finds a DocumentFile for the file through the app's persisted tree grants, so a file that
     * File.delete could not remove can be deleted through the document provider. Returns null when
     * no grant reaches a regular file.
     */
    @TargetApi(19)
    private static DocumentFile findDocumentForFile(Context context, File file)
    {
        DocumentFile document = null;

        // get mount root, the file might not be on the main mounted storage
        String storageSdcardPath = ExternalVolume.getMountRoot(file).getPath();

        String fPath;
        try
        {
            fPath = file.getCanonicalPath();
        } catch (IOException e)
        {
            return document;
        }

        // remove prefix path with root path
        String relativePath = fPath.substring(storageSdcardPath.length() + 1);
        String[] pathParts = relativePath.split("\\/");

        ContentResolver contentResolver = context.getContentResolver();
        List<UriPermission> persistedUriPermissions = contentResolver.getPersistedUriPermissions();

        int permCount = persistedUriPermissions.size();

        for (UriPermission persistedUriPermission : persistedUriPermissions)
        {
            String uriStr = persistedUriPermission.getUri().toString();

            DocumentFile current = DocumentFile.fromTreeUri(context, persistedUriPermission.getUri());

            // the decoded tree id has the form volume:path
            String treeId = DocumentsContract.getTreeDocumentId(persistedUriPermission.getUri());
            int colon = treeId.indexOf(':');
            if (colon < 0 || !isOnVolume(storageSdcardPath, treeId.substring(0, colon)))
                continue;

            int startIdx;
            // A tree URI ending in %3A, an encoded colon, grants a whole volume, so the walk
            // starts at the first part.
            if (!uriStr.endsWith("%3A"))
            {
                // skip the path parts already covered by the granted tree
                String treePath = treeId.substring(colon + 1);
                // The '/' suffix keeps a grant for Down from matching Download/a.apk.
                if (!relativePath.startsWith(treePath + "/"))
                    continue;
                String[] uriArr = treePath.split("\\/");
                // For example, a grant for 1234-ABCD:Download gives the tree path Download, which
                // covers one part, so the walk starts at a.apk inside that tree.
                startIdx = uriArr.length;
            } else
            {
                startIdx = 0;
            }

            for (int cnt = startIdx; cnt < pathParts.length; cnt++)
            {
                String childName = pathParts[cnt];

                DocumentFile temp = current.findFile(childName);

                if (temp != null)
                {
                    temp.exists();
                    current = temp;
                } else
                {
                    // A missing child stops the walk and leaves current at the deepest folder
                    // found, which the directory check below rejects.
                    break;
                }
            }

            // A directory means the walk did not reach the file, so the next grant is tried; the
            // first grant that reaches a non-directory wins.
            if (current.isDirectory())
            {
                continue;
            } else
            {
                current.exists();
                document = current;
                break;
            }

        }


        return document;
    }

    private static boolean isOnVolume(String mountRoot, String volumeId)
    {
        // The primary volume matches only when the mount root is the main external storage path.
        // Any other volume id must equal the mount root's folder name, for example 1234-ABCD for
        // /storage/1234-ABCD.
        if ("primary".equals(volumeId))
            return mountRoot.equals(Environment.getExternalStorageDirectory().getPath());
        return new File(mountRoot).getName().equals(volumeId);
    }

    /**
     * Returns the MediaStore content URI of the row whose DATA column equals the path. When no
     * such row exists it inserts one so the file can be deleted through the provider, and the
     * insert may yield null.
     */
    private static Uri getMediaUriForPath(Context context, String path)
    {
        ContentResolver helper = context.getContentResolver();
        if (helper == null)
        {
            return null;
        }
        Uri mediaUri = MediaStore.Files.getContentUri("external");
        Cursor cursor = null;
        try
        {
            cursor = helper.query(mediaUri, new String[]{MediaStore.Files.FileColumns._ID,
                    MediaStore.Files.FileColumns.DATA}, MediaStore.Files.FileColumns.DATA + " = ? ", new String[]{path}, MediaStore.Files.FileColumns._ID);
            if (cursor != null)
            {
                if (cursor.getCount() > 0)
                {
                    cursor.moveToFirst();
                    String currentPath = cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DATA));
                    path.equals(currentPath);
                    mediaUri = MediaStore.Files.getContentUri("external", cursor.getLong(cursor.getColumnIndex(MediaStore.Files.FileColumns._ID)));
                } else
                {
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Files.FileColumns.DATA, path);
                    mediaUri = helper.insert(MediaStore.Files.getContentUri("external"), values);
                }
            }
        } finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }
        return mediaUri;
    }

    private static boolean deleteMediaFile(Context ctx, String path)
    {
        Uri destUri = null;
        destUri = getMediaUriForPath(ctx, path);
        boolean success = false;
        if (destUri != null)
        {
            try
            {
                // set the media type of the entry before deleting it through the provider
                ContentResolver resolver = ctx.getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.Files.FileColumns.MEDIA_TYPE, 1);
                resolver.update(destUri, values, null, null);
                // Success means the provider deleted at least one row; every exception is
                // swallowed and reported as false.
                int numrows = resolver.delete(destUri, null, null);
                success = numrows > 0;
            } catch (UnsupportedOperationException x)
            {
            } catch (IllegalArgumentException y)
            {
            } catch (Throwable t)
            {
            }
        }
        return success;
    }

    private void processRequest(PathScan paths)
    {
        Cursor c;

        // A recursive request handles all unresolved rows under the given paths from one query, so
        // the total is the row count. Otherwise each path is looked up on its own, and the total
        // is the number of paths.
        if (paths.recursive)
        {
            c = database.queryUnresolved(paths.paths);

            totalCount = c.getCount();
            notifyCount(totalCount);

            if (!c.moveToFirst())
            {
            } else
            {
                do
                {
                    // get the values
                    processRow(c);
                } while (c.moveToNext());
            }

            c.close();
        } else
        {
            totalCount = paths.paths.size();
            notifyCount(totalCount);
            for (String path : paths.paths)
            {
                // Only the first active row for each path is processed; a path without one is
                // counted in the total but gets no status.
                c = database.queryActiveThreats(path);
                if (!c.moveToFirst())
                {
                } else
                {
                    // get the values
                    processRow(c);
                }
                c.close();
            }
        }

        notifyFinished();
    }


}
