package com.telteno.ms.applicationprivacy;

import android.Manifest;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.tracking.TrackingHelper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Contains utility methods for application privacy data checks.
 * 
 *
 */
public final class ApplicationPrivacyContentProviderUtility
{
	/**
	 * Currently my indication of what permission my app thinks makes a danger to the users privacy...
	 */
	private static Set<String> smsPermissions;
	
	/**
	 * The sets are disjoint in effect: scanPermissions checks SMS, then location, then media, so
	 * each permission lands in one category at most.
	 */
	private static Set<String> locationPermissions;
	
	private static Set<String> mediaPermissions;
	
	static
	{
	    smsPermissions = new HashSet<String>(Arrays.asList(new String[] { Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS, Manifest.permission.RECEIVE_MMS, "android.permission.READ_SOCIAL_STREAM" }));
	    locationPermissions = new HashSet<String>(Arrays.asList(new String[] { Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_LOCATION_EXTRA_COMMANDS }));
	    mediaPermissions = new HashSet<String>(Arrays.asList(new String[] { Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA }));
	}
	
	/**
	 * Hiding the constructor for this utility-class
	 */
	private ApplicationPrivacyContentProviderUtility()
	{
	}

	/**
	 * Equality uses only the package name. queryRatings sets hash to packageName.hashCode(), which
	 * keeps hashCode consistent with equals.
	 */
	static class AppRatingResult
	{
		AppRatingResult(int hash, String packageName, String appName,
				int rating, int permissionCount) {
			this.packageName = packageName;
			this.appName = appName;
			this.rating = rating;
			this.hash = hash;
			this.permissionCount = permissionCount;
		}
		
		String packageName;
		String appName;
		int rating;
		int hash;
		int permissionCount;
		
		@Override
		public int hashCode() {
			return this.hash;
		}

		@Override
	    public boolean equals(Object obj) {
	        if (this == obj) {
	            return true;
	        }
	        if (obj == null) {
	            return false;
	        }
	        if (getClass() != obj.getClass()) {
	            return false;
	        }
	        
	        AppRatingResult other = (AppRatingResult) obj;
	        if (this.packageName == null) {
	            if (other.packageName != null) {
	                return false;
	            }
	        } else if (!this.packageName.equals(other.packageName)) {
	            return false;
	        }
	        return true;
		}
		
	}
	
	/**
	 * A class that represents the results of a permission scan
	 * for a particular package.
	 * 
	 *
	 */
	static class ApplicationRatingResult
	{
		boolean readsMessages = false;
		boolean knowsLocation = false;
		boolean seesAndListens = false;
		int permissionCount;
		
		public ApplicationRatingResult(boolean readsMessages, boolean knowsLocation, boolean seesAndListens, int permissionCount)
		{
			this.readsMessages = readsMessages;
			this.knowsLocation = knowsLocation;
			this.seesAndListens = seesAndListens;
			this.permissionCount = permissionCount;
		}
	}
	
	/**
	 * counts has four slots, indexed by rating 0..3.
	 */
	static class RatingQueryResult
	{
		Set<AppRatingResult> ratings;
		final int[] counts;
		
		public RatingQueryResult(Set<AppRatingResult> ratings, int[] counts)
		{
			this.ratings = ratings;
			this.counts = counts;
		}
	}
	
	static class AppPermissionsResult
	{
		List<String> readsMessages;
		List<String> knowsLocation;
		List<String> seesAndListens;
		List<String> otherPermissions;
		
		public AppPermissionsResult(
				List<String> readsMessages,
				List<String> knowsLocation,
				List<String> seesAndListens,
				List<String> otherPermissions) 
		{
			this.readsMessages = readsMessages;
			this.knowsLocation = knowsLocation;
			this.seesAndListens = seesAndListens;
			this.otherPermissions = otherPermissions;
		}
	}
	
	/**
	 * Queries for the list of rated packages currently installed on this phone.
	 * The list is not sorted.
	 * 
	 * @return an unordered list of package names and their ratings
	 */
	static RatingQueryResult queryAllRatings()
	{
		return queryRatings(null);
	}
	
	/**
	 * Queries for the list of rated packages currently installed on this phone.
	 * The list is not sorted.
	 * 
	 * @param packageName the package name to query. If null, all packages
	 * @return an unordered list of package names and their ratings
	 */
	static RatingQueryResult queryRatings(String packageName)
	{
		RatingQueryResult result = null;
		
		String ourPackangeName = MobileSecurityApplication.getInstance().getPackageName();
		PackageManager pManager = MobileSecurityApplication.getInstance().getPackageManager();
		List<PackageInfo> appList = pManager.getInstalledPackages(PackageManager.GET_PERMISSIONS);
		//store  apps ordered by hash
		Set<AppRatingResult> ratings =  new HashSet<AppRatingResult>();
		
	    //keep count for each category
	    int counts[] = {0, 0, 0, 0};
		
		for (PackageInfo pi : appList)
        {
			// System apps, updated system apps and this app itself are never rated.
			boolean isSystemApp = ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) || ((pi.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0);
			boolean isAntiTheftApp = pi.packageName.equals(ourPackangeName);
			boolean skip = isSystemApp || isAntiTheftApp;
			// With a package name, every other package is skipped and the loop stops after the
			// first match. A system package or an uninstalled one yields an empty set with zero
			// counts.
			if(packageName != null && !pi.packageName.equals(packageName))
			{
			    skip = true;
			}
			
		    if(skip)
            {
		        continue;
            }
	        
            // Null lists collect nothing; only the category flags and the permission count are
            // needed here.
            ApplicationRatingResult ratingResult = scanPermissions(pi, null, null, null, null);
            
            //calculate rating
	        int rating = (ratingResult.knowsLocation ? 1 : 0) + (ratingResult.readsMessages ? 1 : 0) + (ratingResult.seesAndListens ? 1 : 0);

	        //add to results list
	        String appName = pManager.getApplicationLabel(pi.applicationInfo).toString();
	        String pName = pi.packageName;
	        
	        TrackingHelper.getInstance().trackEvent(33, pName, rating);	                
	        Object[] items = { rating, appName, pName };
	        counts[rating] = counts[rating]+1;
	        
	        // The HashSet is keyed by package name, so a repeated package is stored once.
	        ratings.add(new AppRatingResult(pName.hashCode(), pName, appName, rating, ratingResult.permissionCount));

	        if(packageName != null)
	        {
	        	break;
	        }
        }
		
		result = new RatingQueryResult(ratings, counts);
		return result;
	}
	

	/**
	 * Returns the permissions aggregated into categories for a particular application
	 * 
	 * @param packageName the app to query permissions for
	 * @return the structure containing all the permissions for all the categories
	 */
	static AppPermissionsResult queryAppPermissions(String packageName)
	{
		PackageManager manager = MobileSecurityApplication.getInstance().getPackageManager();
		
		try
		{
			// An unknown package makes this method return null.
			PackageInfo info = manager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS);
			List<String> lsms = new ArrayList<String>();
			List<String> llocation = new ArrayList<String>();
			List<String> lmedia = new ArrayList<String>();
			List<String> lother = new ArrayList<String>();
			scanPermissions(info, lsms, llocation, lmedia, lother);
			
			return new AppPermissionsResult(lsms, llocation, lmedia, lother);
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		return null;
	}
	
	/**
	 * Scans an installed application package's installed permissions
	 * and splits them on pre-defined categories  to SMS's, location and other.
	 * 
	 * @param info The package info data structure to scan permissions from
	 * @param lsms SMS permission handlers are put to this list
	 * @param llocation Location permission handlers are put to this list
	 * @param lmedia Camera and audio recording handlers are put to this list
	 * @param lother Permisson handlers for other categories are put here 
	 * @return the application & it's related rating data
	 */
	private static ApplicationRatingResult scanPermissions(PackageInfo info, List<String> lsms, List<String> llocation, List<String> lmedia, List<String> lother)
	{
		boolean readsMessages = false;
		boolean knowsLocation = false;
		boolean seesAndListens = false;
		
		//fetch permissions
		
		int nPermissions = 0;
		// No requested permissions means a count of 0 and rating 0.
		if(info.requestedPermissions != null)
		{
			// Counts every requested permission, including those in no category.
			nPermissions = info.requestedPermissions.length;
		
			for(String permission : Arrays.asList(info.requestedPermissions))
	        {
	            if(smsPermissions.contains(permission))
	            {
	            	if(lsms != null)
	            	{
	            		lsms.add(permission);
	            	}
	                readsMessages = true;
	            }
	            else if(locationPermissions.contains(permission))
	            {
	            	if(llocation != null)
	            	{
	            		llocation.add(permission);
	            	}
	                knowsLocation = true;
	            }
	            else if(mediaPermissions.contains(permission))
	            {
	            	if(lmedia != null)
	            	{
	            		lmedia.add(permission);
	            	}
	                seesAndListens = true;
	            }
	            else
	            {
	            	if(lother != null)
		            {
	            		lother.add(permission);
		            }
	            }
	        }
		}
		
		return new ApplicationRatingResult(readsMessages, knowsLocation, seesAndListens, nPermissions);
	}
}
