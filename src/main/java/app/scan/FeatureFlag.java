/*
 * Decides for each app module whether this build includes it and whether it should run right now.
 * isEnabled reads two build-time boolean resources per constant and is true if either one is set.
 * isActive combines the license tier with settings specific to each module. The tier comes from
 * LicenseTier.current, which maps the SubscriptionManager service state onto NONE, FREE or FULL.
 * The tier then picks which of the two resources counts: FREE reads labelResId, FULL reads
 * summaryResId, and NONE refuses every module. Nothing is cached here, so each isActive call
 * evaluates the subscription state afresh.
 */
package app.scan;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.accessibility.FsAccessibility;
import com.telteno.ms.settings.ApplicationSettings;
import com.telteno.ms.settings.FSMSPasswordUtility;
import com.telteno.parentalcontrol.ParentalControlSettings;

/**
 * Wyliczenie definiujące stan komponentów aplikacji.
 * <p>Wartości wyliczenia definiują jakie moduły/komponenty aplikacji mogą działać w bieżącej kompilacji.
 */
public enum FeatureFlag
{
    APPLICATION_PRIVACY(R.bool.af_app_privacy, R.bool.af_app_privacy_full){
        @Override
        public final boolean isActive(Context context)
        {
            // Gated by the license tier alone; no setting is consulted.
            return LicenseTier.current().isAllowed(context, this);
        }
    },
    FINDER(R.bool.af_finder, R.bool.af_finder_full){
        @Override
        public final boolean isActive(Context context)
        {
            if (LicenseTier.current().isAllowed(context, this))
            {
                ActivationState.getInstance();
                if (!ActivationState.isEnabled() && !TextUtils.isEmpty(ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.SAFE_ACTIVATION_CODE)))
                {
                	return true;
                }
                return true;
            }
            
            // Reached for the NONE tier, or when the resource that the current tier reads for this
            // module is false.
            return false;
        }
    },
    ANTI_VIRUS(R.bool.af_anti_virus, R.bool.af_anti_virus_full){

        @Override
        public final boolean isActive(Context context)
        {
            // Both scan-on-installation and scan-on-storage-mounted must be enabled; with either
            // one off, the module is inactive even under a tier that allows it.
            if (LicenseTier.current().isAllowed(context, this))
            {
                SecureStorage settings = ApplicationSettings.isBatchEditing();
                if (settings.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_INSTALLATION) &&
                	settings.getBoolean(ApplicationSettings.Key.VIRUS_SCAN_UPON_STORAGE_MOUNTED))
	            return true;
            }
            return false;
        }
    },
    BROWSING_PROTECTION(R.bool.af_browsing, R.bool.af_browsing_full){
        @Override
        public final boolean isActive(Context context)
        {
            // The setting is read first, so when it is off, the tier and the build resources are
            // not consulted at all.
            return ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)
                    && LicenseTier.current().isAllowed(context, this);
        }
    },
    BANKING_PROTECTION(R.bool.af_banking, R.bool.af_banking_full){
        @Override
        public final boolean isActive(Context context)
        {
            return ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.ENABLE_BROWSING_PROTECTION)
                    && LicenseTier.current().isAllowed(context, this);
        }
    },
    PARENTAL_CONTROL(R.bool.af_parental_control, R.bool.af_parental_control_full){
        @Override
        public final boolean isActive(Context context)
        {
            FsAccessibility.isAvailable();
            // Defaults to true, so the accessibility service's state blocks nothing until the user
            // has enabled it once; after that, the live service state is required.
            boolean accessibilityServiceActive = true;
            if (ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.USER_ENABLED_ACCESSIBILITY_ONCE))
            {
                accessibilityServiceActive = FsAccessibility.isServiceEnabled(context);
            }
            // All four conditions are short-circuited left to right, so the parental-control file
            // is loaded and device admin is queried only when the tier allows the module.
            boolean limitsDefined = LicenseTier.current().isAllowed(context, this) 
            		&& ParentalControlSettings.loadFromFile().isBatchEditing() 
            		&& DeviceAdminHelper.getInstance().isAdminEnabled()
            		&& accessibilityServiceActive;
            ActivationState.getInstance();
            // A master password is required as well; without one the module stays inactive even
            // when every condition above holds.
            return limitsDefined
                    && FSMSPasswordUtility.hasMasterPassword();
        }
    },
    YOUNITED(R.bool.af_younited, R.bool.af_younited_full){
        @Override
        public final boolean isActive(Context context)
        {
            return LicenseTier.current().isAllowed(context, this);
        }
    };

	/**
	 * Identyfikator zasobu logicznego określającego dostępność modułu w wersji darmowej.
	 */
    public final int labelResId;

	/**
	 * Identyfikator zasobu logicznego określającego dostępność modułu w wersji pełnej.
	 */
    public final int summaryResId;

	/**
	 * Konstruktor tworzy wartość wyliczeniową.
	 * @param labelResId Identyfikator zasobu dostępności w wersji darmowej.
	 * @param summaryResId Identyfikator zasobu dostępności w wersji pełnej.
	 */
    FeatureFlag(int labelResId, int summaryResId)
    {
        this.labelResId = labelResId;
        this.summaryResId = summaryResId;
    }

    /**
     * Sprawdź czy moduł jest dostępny w tej kompilacji aplikacji.
     * @param context Kontekst aplikacji.
     * @return <code>true</code> jeśli moduł jest włączony w wersji darmowej lub pełnej, <code>false</code> w przeciwnym razie.
     */
    public final boolean isEnabled(Context context){
        // Ignores the current tier: a module counts as built in if either resource is true, so the
        // pair false/true still gives true.
        return context.getResources().getBoolean(labelResId)
                || context.getResources().getBoolean(summaryResId);
    }

    /**
     * Sprawdź czy moduł powinien byc aktywny.
     *
     * @param context Kontekst aplikacji.
     * @return <code>true</code> jeśli moduł powinien byc aktywny.
     */
    public abstract boolean isActive(Context context);

    public enum LicenseTier
    {
        /**
         * Chosen for the Undefined and Expired states; it denies every module without reading any
         * resources.
         */
        NONE
                {
                    @Override
                    public final boolean isAllowed(Context context, FeatureFlag flag)
                    {
                        return false;
                    }
                },
        FREE
                {
                    @Override
                    public final boolean isAllowed(Context context, FeatureFlag flag)
                    {
                        return context.getResources().getBoolean(flag.labelResId);
                    }
                },
        FULL
                {
                    @Override
                    public final boolean isAllowed(Context context, FeatureFlag flag)
                    {
                        return context.getResources().getBoolean(flag.summaryResId);
                    }
                };

        /**
         * Each tier implements this; flag supplies the two resource ids, and the tier decides
         * which one to read.
         */
        public abstract boolean isAllowed(Context context, FeatureFlag flag);

        /**
         * Maps the state from SubscriptionManager.getServiceState, which already reports Expired
         * once a synced clock passes the expiry date. Subscribed, Valid, Trial and Resigned map to
         * FULL, Free maps to FREE, and Undefined and Expired map to NONE.
         */
        public static LicenseTier current()
    	{
			final SubscriptionManager subscriptionManager = SubscriptionManager.getInstance();

			switch (subscriptionManager.getServiceState()) {
				case Subscribed:
				case Valid:
				case Trial:
				case Resigned:
					return FULL;
				case Undefined:
					return NONE;
				case Free:
					return FREE;
				case Expired:
					ActivationState.getInstance();
					return NONE;
				default:
					// Any ServiceState value not handled above makes current() throw, and with it
					// every isActive call that reaches it.
					throw new IllegalStateException("Unknown subscription status");
			}
    	}
    }
}
