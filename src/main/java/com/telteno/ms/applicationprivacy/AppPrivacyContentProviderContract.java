package com.telteno.ms.applicationprivacy;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * Defines the constants needed by other classes to refer to the
 * App Privacy Statistics Content Provider and its responses.
 * 
 * This is a Contract-Class, so individual columns should be accessed through
 * individual subclasses. This way it's transparent which URI refers to which
 * set of columns.
 * 
 * For implementation class consult {@link AppPrivacyContentProvider}.
 * 
 *
 */
public class AppPrivacyContentProviderContract
{
	/**
	 * Private default constructor is here just to make sure no-one tries to create
	 * an instance of an empty class (can't call private constructors from outside)
	 */
	private AppPrivacyContentProviderContract() {}
	
	/**
	 * The column definitions for the Ratings content provider
	 * 
	 *
	 */
	public static final class Ratings implements BaseColumns
	{
		/**
		 * Private default constructor is here just to make sure no-one tries to create
		 * an instance of an empty class (can't call private constsructors from outside)
		 */
		private Ratings() {}

		// URI's
		private static final String RATINGS_BASE_URL = "content://" + AUTHORITY + "/";
		/**
		 * AUTHORITY is a compile-time constant, so this base URL is complete even though AUTHORITY
		 * is declared further down.
		 */
		public static final Uri RATINGS_URI = Uri.parse(RATINGS_BASE_URL + "ratings");
		/**
		 * The rating categories with their labels; appending a rating lists the apps with that rating
		 */
		public static final Uri ALL_URI = Uri.parse(RATINGS_BASE_URL + "all");
		/**
		 * The permission categories of an application
		 */
		public static final Uri DETAILS_URI = Uri.parse(RATINGS_BASE_URL + "details");
		/**
		 * The permissions of an application 
		 */
		public static final Uri PERMISSIONS_URI = Uri.parse(RATINGS_BASE_URL + "permissions");
		
		/**
		 * Column order must match the order of values in the provider's addRow calls; _ID comes
		 * from BaseColumns.
		 */
		public static final String[] RATINGS_COLUMNS = { _ID, "column_rating" };
		public static final String[] RATINGS_WITH_LABELS = { _ID, "column_rating", "column_rating_string" };
		public static final String[] APP_COLUMNS = { _ID, "column_package_name", "column_application_name", "column_rating", "column_application_permission_count" };
		public static final String[] CATEGORY_COLUMNS = { _ID, "column_rating_type", "column_rating_type_string" };
		public static final String[] PERMISSION_COLUMNS = { _ID, "column_rating_type", "column_rating_name", "column_rating_description" };
		
		/**
		 * These strings are both the values of column_rating_type and the path segment after
		 * permissions/. Changing one breaks lookups made with the other.
		 */
		public static final String RATING_CAT_READS_MESSAGES = "rating_cat_reads_messages";
		public static final String RATING_CAT_KNOWS_LOCATION = "rating_cat_knows_location";
		public static final String RATING_CAT_SEES_AND_LISTENS = "rating_cat_sees_and_listens";
		public static final String RATING_OTHER = "rating_other";
	}
	
	/**
	 * Defines the global authority Content provider used to inter-process communications.
	 */
	public static final String AUTHORITY = "com.telteno.ms.dc.ms.applicationprivacy.applicationprivacyprovider";
}
