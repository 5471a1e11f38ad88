/*
 * Serves application privacy ratings as read-only cursors built in memory from installed-package
 * permissions. Five URI patterns select either a count per rating, labelled rating groups, the
 * apps with one rating, the permission categories of one app, or the permissions in one category.
 * The computed ratings are cached in ratingResult. A package broadcast receiver marks the cache
 * dirty under lock and notifies observers, and the next query rebuilds it. The permissions query
 * reads permissionsResult, which is left by the latest details query, so a details query must come
 * first.
 */
package com.telteno.ms.applicationprivacy;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.UriMatcher;
import android.content.pm.PackageManager;
import android.content.pm.PermissionInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import com.telteno.ms.R;
import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.AppPermissionsResult;
import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.AppRatingResult;
import com.telteno.ms.applicationprivacy.ApplicationPrivacyContentProviderUtility.RatingQueryResult;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Provides the application privacy ratings data to screens.
 * 
 * Some of our data may change from the outside (when packages are added, removed or changed) and
 * we notify our content observers of this.
 *
 */
public class AppPrivacyContentProvider extends ContentProvider {

	/**
	 * Maps URIs under AUTHORITY to the CODE_ constants; an unmatched URI gets NO_MATCH, so query
	 * returns null and getType returns null.
	 */
	private static final UriMatcher uriMatcher;

	private static final int CODE_RATINGS = 0x01;
	private static final int CODE_ALL = 0x02;
    private static final int CODE_ALL_DETAILS = 0x03;
    private static final int CODE_APP_DETAILS = 0x04;
    private static final int CODE_APP_PERMISSIONS = 0x05;
    
    /**
     * Set by the receiver on any package broadcast and cleared by query when it drops the cached
     * ratings; volatile and the lock keep the two threads consistent.
     */
    private volatile boolean ratingsDirty = false;
    private final Object lock = new Object();
    
    /**
	 * Receives the package change broadcasts
	 */
    private OnPackagesModifiedReceiver packageReceiver;
    
    /**
     * Holds the categorised permissions of the package from the last details query, for the
     * permissions query that follows.
     */
    private AppPermissionsResult permissionsResult;
    private RatingQueryResult ratingResult;
	
	
	/**
	 * This class handles the package events that interests us
	 * and requests the content providers to notify the content observers of
	 * data changes.
	 * 
	 *
	 */
	final class OnPackagesModifiedReceiver extends BroadcastReceiver
	{

		/**
		 * Outer class AppPrivacyContentProvider
		 */
		private AppPrivacyContentProvider provider;
		
		/**
		 * The receiver keeps the outer provider so it can reach its Context and ContentResolver.
		 */
		private OnPackagesModifiedReceiver()
		{
			super();
			this.provider = AppPrivacyContentProvider.this;
		}
		
		@Override
		public final void onReceive(Context context, Intent intent)
		{
			synchronized (lock) {
				// The flag is set before the package check, so even an early return forces the
				// next query to rebuild the ratings.
				ratingsDirty = true;
			}
			Uri data = intent.getData();
			// Package broadcasts carry a "package:" data URI, and its scheme-specific part is the
			// package name.
			String packageName = data.getSchemeSpecificPart();
			if (packageName == null) {
				return;
			}
			if (!Intent.ACTION_PACKAGE_REMOVED.equals(intent.getAction()))
			{
				//rate the added or changed package
				ApplicationPrivacyContentProviderUtility.queryRatings(packageName);
			}
			// Tells observers of both cached views that the counts may have changed.
			provider.getContext().getContentResolver().notifyChange(AppPrivacyContentProviderContract.Ratings.ALL_URI, null);
			provider.getContext().getContentResolver().notifyChange(AppPrivacyContentProviderContract.Ratings.RATINGS_URI, null);
		}
	}
	
	static {
        // The "#" pattern matches only a numeric segment, and "*" matches any one segment, such as
        // a package name or category key.
        uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        uriMatcher.addURI(com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.AUTHORITY, 
        		"ratings", 
        		AppPrivacyContentProvider.CODE_RATINGS);
        uriMatcher.addURI(com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.AUTHORITY,
        		"all",
        		AppPrivacyContentProvider.CODE_ALL);
        uriMatcher.addURI(com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.AUTHORITY,
        		"all/#",
        		AppPrivacyContentProvider.CODE_ALL_DETAILS);
        uriMatcher.addURI(com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.AUTHORITY,
        		"details/*",
        		AppPrivacyContentProvider.CODE_APP_DETAILS);
        uriMatcher.addURI(com.telteno.ms.applicationprivacy.AppPrivacyContentProviderContract.AUTHORITY,
        		"permissions/*",
        		AppPrivacyContentProvider.CODE_APP_PERMISSIONS);
    }
	
	@Override
	public boolean onCreate() {
		//register broadcast receiver to receive changes to applications
		this.packageReceiver = new OnPackagesModifiedReceiver();
		IntentFilter filter = new IntentFilter();
		// Without the "package" data scheme, the filter would not match package broadcasts,
		// because they carry package: URIs.
		filter.addDataScheme("package");
		filter.addAction(Intent.ACTION_PACKAGE_ADDED);
		filter.addAction(Intent.ACTION_PACKAGE_CHANGED);
		filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
		
		Context context = this.getContext();
		context.registerReceiver(this.packageReceiver, filter);
		
		return true;
	}

	@Override
	public String getType(Uri uri) {
		// Returns a MIME type per URI pattern, and null for URIs this provider does not serve.
		switch (uriMatcher.match(uri)) {
		case CODE_RATINGS:
			return "vnd.android.cursor.ratings/com.telteno.ms.applicationprivacy.ratings";
        case CODE_ALL:
            return "vnd.android.cursor.dir/com.telteno.ms.applicationprivacy";
        case CODE_ALL_DETAILS:
        	return "vnd.android.cursor.group/com.telteno.ms.applicationprivacy";
        case CODE_APP_DETAILS:
        	return "vnd.android.cursor.item.group/com.telteno.ms.applicationprivacy";
        case CODE_APP_PERMISSIONS:
        	return "vnd.android.cursor.item.permissions/com.telteno.ms.applicationprivacy";
        default:
            return null;
		}
		
	}

	@Override
	public synchronized Uri insert(Uri uri, ContentValues contentValues) {
		// The provider is read-only: insert, update and delete change nothing.
		return null;
	}

	@SuppressWarnings("unchecked")
	@Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArg, String sortOrder)
    {
        Cursor result = null;
        synchronized (lock) {
            // Drops the cache inside the lock so a broadcast arriving during the check is not
            // lost; the rebuild below happens outside the lock.
            if (ratingsDirty) {
                ratingsDirty = false;
                ratingResult = null;
            }
        }
        if(ratingResult == null)
        {
            // Every query, including details and permissions queries, first makes sure the full
            // ratings set is cached.
            ratingResult = ApplicationPrivacyContentProviderUtility.queryAllRatings();
        }

        final List<String> paths = uri.getPathSegments();
        switch (uriMatcher.match(uri))
        {
        case AppPrivacyContentProvider.CODE_RATINGS:
            final MatrixCursor ratings = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.RATINGS_COLUMNS);
            // The rating is the number of sensitive categories an app has (0 to 3), so counts has
            // four entries and each row pairs a rating with its app count.
            ratings.addRow(new Integer[] { 0, ratingResult.counts[0] });
            ratings.addRow(new Integer[] { 1, ratingResult.counts[1] });
            ratings.addRow(new Integer[] { 2, ratingResult.counts[2] });
            ratings.addRow(new Integer[] { 3, ratingResult.counts[3] });
            result = ratings;
            break;
        case AppPrivacyContentProvider.CODE_ALL:
            final MatrixCursor categories = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.RATINGS_WITH_LABELS);
            Resources resources = MobileSecurityApplication.getInstance().getResources();
            // Rows run from the highest rating down, so _id 0 carries rating 3; with counts
            // {5,2,1,0}, the first row is (0, 3, label built with 0) and the last is (3, 0, label
            // built with 5).
            categories.addRow(new Object[] { 0, 3, resources.getString(R.string.rating_always_known_and_stored, ratingResult.counts[3]) });
            categories.addRow(new Object[] { 1, 2, resources.getString(R.string.rating_may_share_quite_often, ratingResult.counts[2])});
            categories.addRow(new Object[] { 2, 1, resources.getString(R.string.rating_rarely_shares, ratingResult.counts[1])});
            categories.addRow(new Object[] { 3, 0, resources.getString(R.string.rating_never_shares, ratingResult.counts[0])});
            result = categories;
            break;
        case AppPrivacyContentProvider.CODE_ALL_DETAILS:
            // For ".../all/2", path segment 1 is "2", which selects the apps with rating 2.
            int ratingType = Integer.parseInt(paths.get(1));
            result = queryAppsByRating(ratingType);
            break;
        case AppPrivacyContentProvider.CODE_APP_DETAILS:
            String packageName = paths.get(1);
            // Stored in a field because a later permissions query lists the permissions from this
            // result.
            permissionsResult = ApplicationPrivacyContentProviderUtility.queryAppPermissions(packageName);
            if(permissionsResult != null)
            {
                final MatrixCursor permissionCategories = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.CATEGORY_COLUMNS);
                resources = MobileSecurityApplication.getInstance().getResources();
                // Only non-empty categories get rows, and ids stay consecutive; with no message
                // permissions but with location and other permissions, the ids are 0 and 1.
                int identifier = 0;
                if(permissionsResult.readsMessages.size() > 0)
                {
                    permissionCategories.addRow(new Object[] { 0, AppPrivacyContentProviderContract.Ratings.RATING_CAT_READS_MESSAGES, resources.getText(R.string.rating_reads_your_messages) });
                    identifier++;
                }
                if(permissionsResult.knowsLocation.size() > 0)
                {
                    permissionCategories.addRow(new Object[] { identifier++, AppPrivacyContentProviderContract.Ratings.RATING_CAT_KNOWS_LOCATION, resources.getText(R.string.rating_knows_your_location) });
                }
                if(permissionsResult.seesAndListens.size() > 0)
                {
                    permissionCategories.addRow(new Object[] { identifier++, AppPrivacyContentProviderContract.Ratings.RATING_CAT_SEES_AND_LISTENS, resources.getText(R.string.rating_sees_and_listens) });
                }
                if(permissionsResult.otherPermissions.size() > 0)
                {
                    permissionCategories.addRow(new Object[] { identifier, AppPrivacyContentProviderContract.Ratings.RATING_OTHER, resources.getText(R.string.rating_other) });
                }
                result = permissionCategories;
            }
            break;
        case AppPrivacyContentProvider.CODE_APP_PERMISSIONS:
            // Here segment 1 is a category key, not a package name; it is looked up in the last
            // details result.
            packageName = paths.get(1);
            result = queryPermissions(packageName);
            break;
        }

        if(result != null)
        {
            // Registers the cursor for change notifications on the URI it was queried with.
            result.setNotificationUri(this.getContext().getContentResolver(), uri);
        }
        return result;
    }
	
	@Override
	public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public synchronized int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
	
	/**
	 * Filters the cached ratings by rating value and returns them sorted by app name, ignoring
	 * case.
	 */
	private Cursor queryAppsByRating(int ratingType)
	{
		//collect the apps with the given rating and sort them by name
		List<AppRatingResult> results = new ArrayList<AppRatingResult>();
		for(AppRatingResult res: ratingResult.ratings){
			if (res.rating == ratingType){
				results.add(res);
			}
		}
		
		Collections.sort(results, new Comparator<Object>()
		{
			@SuppressLint("DefaultLocale")
			@Override
			public int compare(Object p1, Object p2)
			{
				AppRatingResult r1 = (AppRatingResult) p1;
				AppRatingResult r2 = (AppRatingResult) p2;
				
				// Lower-casing both names gives a case-insensitive order under the default locale,
				// so "apple" sorts before "Banana".
				return r1.appName.toLowerCase().compareTo(r2.appName.toLowerCase());
			}
		});
		

		//store into matrix cursor
		final MatrixCursor appLIst = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.APP_COLUMNS);
		
		for(Object obj: results)
		{
			AppRatingResult r = (AppRatingResult) obj;
			// The _id column is the package name's hash code, which is also the set key in the
			// ratings cache.
			appLIst.addRow(new Object[] { r.hash,
					r.packageName,
					r.appName,
					r.rating,
					r.permissionCount} );
		}
		
		return appLIst;
	}
	
	/**
	 * Returns null when no details query has run yet; an unknown category key returns an empty
	 * cursor.
	 */
	private Cursor queryPermissions(String category)
	{
		//find category's permission list
		if(permissionsResult == null){
			return null;
		}
		final MatrixCursor list = new MatrixCursor(AppPrivacyContentProviderContract.Ratings.PERMISSION_COLUMNS);
		List<String> permissions = null;
		
		if(category.equals(AppPrivacyContentProviderContract.Ratings.RATING_CAT_READS_MESSAGES))
		{
			permissions = permissionsResult.readsMessages;
		}
		else if(category.equals(AppPrivacyContentProviderContract.Ratings.RATING_CAT_KNOWS_LOCATION))
		{
			permissions = permissionsResult.knowsLocation;
		}
		else if(category.equals(AppPrivacyContentProviderContract.Ratings.RATING_CAT_SEES_AND_LISTENS))
		{
			permissions = permissionsResult.seesAndListens;
		}
		else if(category.equals(AppPrivacyContentProviderContract.Ratings.RATING_OTHER))
		{
			permissions = permissionsResult.otherPermissions;
		}
		
		if(permissions != null)
		{
			//transform permission names against resources
			int identifier = 0;
			PackageManager packageManager = this.getContext().getPackageManager();
			
			for(String s: permissions)
			{
				String[] strings = this.getPermissionLabels(packageManager, s);
				
				// Each row holds the formatted permission name and its description, under
				// consecutive ids starting at 0.
				list.addRow(new Object[] { 
						identifier++, category, strings[0], strings[1]
					});				
			}					
		}
		
		return list;
	}
	
	private String[] getPermissionLabels(PackageManager packageManager, String permissionName)
	{
		String permissionLabel = null;
		String permissionDescription = null;
		try
		{
		    // An unknown permission throws, and a null description fails on toString after the
		    // label is already set; both leave the later fallbacks in charge.
		    PermissionInfo permissionInfo = packageManager.getPermissionInfo(permissionName, 0);
		    permissionLabel = permissionInfo.loadLabel(packageManager).toString();
		    permissionDescription = permissionInfo.loadDescription(packageManager).toString();
		}
		catch (Exception e)
		{
		}
		
		if(permissionDescription == null)
		{
			Context context = this.getContext();
			// A missing description falls back to a generic resource string, so column 2 is never
			// null.
			permissionDescription = context.getResources().getString(R.string.unknown_permission_description);
		}
		
		String formattedPermissionName = permissionName;
		
		// Drops the platform prefix, so "android.permission.CAMERA" becomes "CAMERA".
		if(permissionName.startsWith("android.permission."))
		{
			formattedPermissionName = permissionName.substring("android.permission.".length());
		}
		
		String permissionText = formattedPermissionName;
		if(permissionLabel != null && permissionLabel.length() > 0)
		{
			// The label is appended only when it adds something: "CAMERA" with the label "take
			// pictures" gives "CAMERA - take pictures", while a label "camera" leaves just
			// "CAMERA".
			if(!permissionLabel.equalsIgnoreCase(formattedPermissionName))
			{
				permissionText = formattedPermissionName + " - " + permissionLabel;
			}
		}
		
		String[] list = { permissionText,  permissionDescription };
		return list;
	}
}
