/*
 * Keeps parental-control settings in a key store seeded with defaults: a master switch, a
 * category-control switch, and maps from category code to allowed flag, one for the app itself and
 * one for digital parenting. loadFromFile builds the single instance, removes a legacy database
 * and stamps a settings version. getStatusCode and setFlag read and write the internal map.
 * endBatchEdit picks one of the two maps, based on an ApplicationSettings sign-in flag, and
 * returns its blocked codes. applyFlags replaces the digital parenting map.
 */
package com.telteno.parentalcontrol;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import app.scan.CodeHolder;
import app.scan.ActivationState;
import app.scan.ParentalControlDatabase;
import app.scan.ReadOnlyKeyStore;
import app.scan.ParentalControlStore;

public final class ParentalControlSettings extends ReadOnlyKeyStore<ParentalControlSettings.Setting> implements ParentalControlStore {
	private static ParentalControlSettings instance = null;
	/**
	 * The 25 categories that get an entry in the default category map; any other code has no entry
	 * there, so getStatusCode returns -1 for it.
	 */
	public static final OrspCategory[] blockableCategories = new OrspCategory[] {
		OrspCategory.ADULT,
		OrspCategory.DRUGS,
		OrspCategory.ALCOHOL_AND_TOBACCO,
		OrspCategory.ABORTION,
		OrspCategory.CULTS,
		OrspCategory.DISTURBING,
		OrspCategory.OCCULTS,
		OrspCategory.SELFHARM,
		OrspCategory.GAMBLING,
		OrspCategory.HACKING,
		OrspCategory.ILLEGAL,
		OrspCategory.WAREZ,
		OrspCategory.VIOLENCE,
		OrspCategory.HATE,
		OrspCategory.DATING,
		OrspCategory.SHOPPING,
		OrspCategory.AUCTIONS,
		OrspCategory.WEAPONS,
		OrspCategory.MILITARY,
		OrspCategory.NEWS,
		OrspCategory.BLOGS,
		OrspCategory.CHAT,
		OrspCategory.FORUM,
		OrspCategory.SOCIAL_NETWORKING,
		OrspCategory.UNKNOWN
	};

	/**
	 * Maps category code to allowed flag (true allowed, false blocked); the whole object is stored
	 * as one value under CATEGORY_SETTINGS or DIGI_PARENTING_CATEGORY_SETTINGS and read back
	 * through getValue with this class.
	 */
	public static final class CategorySettings {
		public Map<String, Boolean> CategoryStatuses = new HashMap<String, Boolean>();
		public CategorySettings() {
		}
	}
	
	/**
	 * Both switches start off, and each blockable category maps to true only if it is in
	 * allowedCategories; for example SHOPPING gives true and ADULT gives false, for 8 allowed and
	 * 17 blocked entries. SETTINGS_VERSION and DIGI_PARENTING_CATEGORY_SETTINGS get no default.
	 */
	private static final Map<Setting, Object> defaultSettings() {
		MobileSecurityApplication.getInstance();

		List<OrspCategory> allowedCategories = new ArrayList<OrspCategory>() {
			{
				add(OrspCategory.AUCTIONS);
				add(OrspCategory.SHOPPING);
				add(OrspCategory.BLOGS);
				add(OrspCategory.NEWS);
				add(OrspCategory.CHAT);
				add(OrspCategory.FORUM);
				add(OrspCategory.SOCIAL_NETWORKING);
				add(OrspCategory.UNKNOWN);
			}
		};

	final CategorySettings settings = new CategorySettings();
		for (int i = 0; i < blockableCategories.length; i++) {
			String catgeoryCode = blockableCategories[i].code;
			boolean IsCategoryPrevalient = allowedCategories.contains(blockableCategories[i]);
			settings.CategoryStatuses.put(catgeoryCode, IsCategoryPrevalient);
		}

		return new HashMap<Setting, Object>() {
			{
				put(Setting.PARENTAL_CONTROL_ENABLED, false);
				put(Setting.CATEGORY_CONTROL_ENABLED, false);
				put(Setting.CATEGORY_SETTINGS, settings);
				put(Setting.IS_MS_PARENTAL_RULES_CLEARED_BY_BUG, false);
			}
		};
	}

	/**
	 * getKey returns each constant's fixed number; the numbers 0 to 5 are distinct, and the
	 * constructor passes every constant to hasUniqueKeys.
	 */
	public enum Setting implements CodeHolder {
		PARENTAL_CONTROL_ENABLED(0),
		CATEGORY_CONTROL_ENABLED(1),
		CATEGORY_SETTINGS(2),
		DIGI_PARENTING_CATEGORY_SETTINGS(3),
		SETTINGS_VERSION(4),
		IS_MS_PARENTAL_RULES_CLEARED_BY_BUG(5);
		private final int value;
		Setting(int value){ this.value = value; }
		@Override
		public final int getKey(){ return this.value; }
	}
	
	/**
	 * Builds the instance on the first call only; on that call a listed ParentalControlSettings.db
	 * is reset and deleted, and SETTINGS_VERSION is set to 1 when the stored value is zero or
	 * negative.
	 */
	public static synchronized ParentalControlSettings loadFromFile() {
		if (instance == null) {
			instance = new ParentalControlSettings();
			List<String> dbFiles = Arrays.asList(MobileSecurityApplication.getInstance().databaseList());
			boolean dbFileExists = dbFiles.contains("ParentalControlSettings.db");
			/*
			 * remove the old parental control database
			 */
			if (dbFileExists) {
				ParentalControlDatabase db = ParentalControlDatabase.getInstance();
				db.isParentalControlEnabled();
				db.reset();
				MobileSecurityApplication.getInstance().deleteDatabase("ParentalControlSettings.db");
			}

			if (instance != null) {
				if (instance.getInt(Setting.SETTINGS_VERSION) <= 0) {
					instance.putInt(Setting.SETTINGS_VERSION, 1);
				}
			}
		}
		return instance;
	}

	private ParentalControlSettings() {
		super(MobileSecurityApplication.getInstance(), "7ae370e7-31f1-40cf-9a17-d70c92243ef9", defaultSettings());

		super.hasUniqueKeys(Setting.values());
	}

	/**
	 * Returns the master PARENTAL_CONTROL_ENABLED switch, which is false by default.
	 */
	public final synchronized boolean isBatchEditing()
	{
		return getBoolean(Setting.PARENTAL_CONTROL_ENABLED);
	}

	public final synchronized void setParentalControlEnabled(boolean enabled)
	{
		putBoolean(Setting.PARENTAL_CONTROL_ENABLED, enabled);
	}
	
	/**
	 * Returns 1 for an allowed code, 0 for a blocked one and -1 when the code has no entry or no
	 * map is stored; with the defaults, NEWS gives 1, DRUGS gives 0 and an unlisted code gives -1.
	 * Only the internal map is read, never the digital parenting one.
	 */
	@Override
	public final synchronized int getStatusCode(final String categoryCode)
	{
		// Let's check the categories first, if they're explicitly blocked/granted.
		// Will return 1 (true) for explicitly granted categories.
		CategorySettings categorySettings = getValue(Setting.CATEGORY_SETTINGS, CategorySettings.class);
		if (categorySettings != null && categorySettings.CategoryStatuses != null)
		{
			Boolean statusCode = categorySettings.CategoryStatuses.get(categoryCode);
			if (statusCode == null) {
				// no status available for the category in question, return -1
				return -1;
			}
			else {
				return (statusCode.booleanValue() ? 1 : 0);
			}
		}
        return -1;
	}

	@Override
	public final synchronized void setFlag(String category, boolean allow) {
		CategorySettings categorySettings = getValue(Setting.CATEGORY_SETTINGS, CategorySettings.class);
		if (categorySettings == null) {
			// With no stored map, an empty one is started, so after saving it holds only this
			// entry.
			categorySettings = new CategorySettings();
		}

		Boolean current = categorySettings.CategoryStatuses.get(category);
		// The map is saved only when the entry is missing or its value differs, so setting the
		// same flag again writes nothing.
		if (current == null || current.booleanValue() != allow) {
			categorySettings.CategoryStatuses.put(category, allow);
			putValue(Setting.CATEGORY_SETTINGS, categorySettings, CategorySettings.class);
		}
	}

	/**
	 * Uses the digital parenting map once the user has signed in to it, and the internal map
	 * otherwise; in both cases the result is that map's blocked codes.
	 */
	public final synchronized Vector<String> endBatchEdit()
	{
		ApplicationSettings appSettings = ApplicationSettings.isBatchEditing();
		boolean isDigiParenting = appSettings.getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING);

		if (isDigiParenting) {
			// digi parenting category settings
			return getCategoryList(Setting.DIGI_PARENTING_CATEGORY_SETTINGS);

		} else {
			// internal app category settings
			return getCategoryList(Setting.CATEGORY_SETTINGS);
		}
	}
	
	
	/**
	 * Collects every code whose flag is false, in the map's iteration order; when no map is stored
	 * the vector is empty.
	 */
	private Vector<String> getCategoryList(Setting category) {
		// collect the codes of the categories that are not allowed
		Vector<String> blockedCategories = new Vector<String>();
		CategorySettings categorySettings = getValue(category, CategorySettings.class);
		if (categorySettings != null && categorySettings.CategoryStatuses != null) {
			for (Map.Entry<String, Boolean> e : categorySettings.CategoryStatuses.entrySet()) {
				if (! e.getValue().booleanValue()) {
					blockedCategories.add(e.getKey());
				}
			}
		}
		return blockedCategories;
	}

	public final synchronized Map<String, Boolean> getCategoryStatuses() {
		return getValue(Setting.CATEGORY_SETTINGS, CategorySettings.class).CategoryStatuses;
	}

	/**
	 * Stores the content rules of the digital parenting account: the allowed state of each
	 * category, as the set reported while signed in, and then whether category control is on.
	 */
    @Override
	public final synchronized boolean applyFlags(boolean isParentalControlEnabled, Map<String, Boolean> flagChanges) {
		ActivationState.getInstance();
		// The digital parenting map is replaced, not merged: codes absent from flagChanges are
		// dropped, and a null flagChanges stores an empty map. The flag is written to
		// CATEGORY_CONTROL_ENABLED, not to the master switch.
		CategorySettings categorySettings = new CategorySettings();
		if (flagChanges != null) {
			categorySettings.CategoryStatuses.putAll(flagChanges);
		}
		putValue(Setting.DIGI_PARENTING_CATEGORY_SETTINGS, categorySettings, CategorySettings.class);
		putBoolean(Setting.CATEGORY_CONTROL_ENABLED, isParentalControlEnabled);
		return true;
	}

}
