/*
 * Defines the URIs and column layouts that clients use with the privacy ratings provider. The URIs
 * are built from the utility's AUTHORITY, whose literal matches the provider's own AUTHORITY. Each
 * column array gives the order of values in the rows the provider adds.
 */
package com.telteno.ms.applicationprivacy;

import android.net.Uri;
import android.provider.BaseColumns;

/**
 * The contract between the rating provider and applications. 
 */
public class AppPrivacyContentProviderContract {

	/**
	 * Private constructors stop either class from being instantiated; both hold only static
	 * members.
	 */
	private AppPrivacyContentProviderContract() { }
	
	public static final class Ratings implements BaseColumns {
		
		private Ratings() {
			
		}

		public static final Uri ratingsUri = Uri.parse("content://" + ApplicationPrivacyContentProviderUtility.AUTHORITY + "/ratings");
		public static final Uri allUri = Uri.parse("content://" + ApplicationPrivacyContentProviderUtility.AUTHORITY + "/all");
		public static final Uri detailsUri = Uri.parse("content://" + ApplicationPrivacyContentProviderUtility.AUTHORITY + "/details");
		public static final Uri permissionsUri = Uri.parse("content://" + ApplicationPrivacyContentProviderUtility.AUTHORITY + "/permissions");
		/**
		 * _ID comes from BaseColumns. The arrays match the rows of these provider cases:
		 * ratingColumns for RATINGS, ratingColumnsWithText for ALL, appListColumns for ALL_ID,
		 * ratingTypeColumns for DETAILS and ratingDetailColumns for PERMISSIONS.
		 */
		public static final String [] ratingColumns = { _ID, "column_rating" };
		public static final String [] ratingColumnsWithText = { _ID, "column_rating", "column_rating_string" };
		public static final String [] appListColumns = { _ID, "column_package_name", "column_application_name", "column_rating", "column_application_permission_count" };
		public static final String [] ratingTypeColumns = { _ID, "column_rating_type", "column_rating_type_string" };
		public static final String [] ratingDetailColumns = { _ID, "column_rating_type", "column_rating_name", "column_rating_description" };
	}
}
