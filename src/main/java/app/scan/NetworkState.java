package app.scan;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.telteno.ms.settings.ApplicationSettings;

/**
 * Availability of Networks
 * Określa jakie operacje mogą być aktualnie wykonane na danej sieci.
 */
public final class NetworkState {

	/**
	 * Eager singleton. The started flag is read and written only through synchronized methods,
	 * so it is guarded by the instance lock.
	 */
	private static final NetworkState instance = new NetworkState();
    private boolean started = false;

    /**
     * Kategorie operacji dla których sieci są dostępne
     */
    final static int NETWORK_DOWNLOADS = 101;
    final static int NETWORK_DOWNLOAD_UPDATES = 102;
    final static int NETWORK_DOWNLOAD_SEL_UPDATES = 103;
    final static int NETWORK_DOWNLOAD_APP_UPDATES = 104;

    /**
     * Uzyskaj instację tej klasy
     * @return Instancja tej klasy.
     */
    public static final NetworkState getInstance()
    {
        return instance;
    }

    /**
     * Wskazuje czy sieć jest dostępna dla danej kategorii operacji.
	 *
	 * @param context Kontekst aplikacji.
	 * @param operationsCategory Kategoria operacji.
	 *
     * @return 0, 1 lub 2 zależnie od stanu sieci, kategorii operacji i ustawień. Dla nieznanej kategorii w roamingu zwracane jest 0.
	 */
    public static int checkAvailability(Context context, int operationsCategory)
	{
		int networkType;
        boolean isBackgroundDataEnabled;
        SecureStorage storage;

        networkType = getNetworkType(context);
        storage = ApplicationSettings.isBatchEditing();

        // Only NETWORK_DOWNLOAD_APP_UPDATES looks at the mobile network. For every other category
        // the flag stays false and the result depends on the active network type alone.
        if(operationsCategory== NETWORK_DOWNLOAD_APP_UPDATES)
        {
            // Sprawdź czy sieć komórkowa jest połączona
            final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
            final android.net.NetworkInfo mobileInfo = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            isBackgroundDataEnabled = mobileInfo != null && mobileInfo.isConnectedOrConnecting();
        } else isBackgroundDataEnabled = false;

        // When the mobile network is connected or connecting, 2 is returned whatever the active
        // network or roaming state.
        if(!isBackgroundDataEnabled)
		{
			switch (networkType) 
			{
			case 0:
				return 0;
			case 1:
				return 1;
			// 4 is the roaming value from getNetworkType.
			case 4:

                /*
                 * Sieć jest w roamingu.
                 */

				if (operationsCategory== NETWORK_DOWNLOADS || operationsCategory== NETWORK_DOWNLOAD_SEL_UPDATES || operationsCategory == NETWORK_DOWNLOAD_APP_UPDATES || operationsCategory == 105)
				{
					return 1;
				}
				if (operationsCategory== NETWORK_DOWNLOAD_UPDATES)
				{
					// The stored NETWORK_TO_USE int is used as an ordinal into
					// NetworkToUseType.values(). A value outside that range throws
					// ArrayIndexOutOfBoundsException.
					ApplicationSettings.NetworkToUseType netUse = ApplicationSettings.NetworkToUseType.values()[storage.getInt(ApplicationSettings.Key.NETWORK_TO_USE)];

					//  Use current operator network
					if (netUse != ApplicationSettings.NetworkToUseType.ALL_OPERATORS) {
						// While roaming, any setting other than ALL_OPERATORS gives 2 and
						// ALL_OPERATORS gives 1.
						return 2;
					}

					return 1;
				}
				break;
            default:
				break;
            }
			// Categories not listed above return 0 while roaming, as does any network type other
			// than 0, 1 or 4.
			return 0;
		}

		return 2;
	}

    /**
     * Set the started flag. ProtectionManager sets it when protection starts; ConnectivityReceiver
     * passes connectivity broadcasts on only while it is set.
     */
	public final synchronized void start()
    {
        this.started = true;
    }

    /**
     * Clear the started flag (ProtectionManager.reset does this).
     */
	public final synchronized void stop()
	{ 
		this.started = false; 
	}

    /**
     * Check the started flag.
     * @return true if the started flag is set
     */
    public final synchronized boolean isStarted() { return this.started; }

	/**
     * Odczytaj bierzący stan sieci.
	 * 
	 * @param context Obiekt typu <code>Context</code> określający bierzący kontekst aplikacji.
	 * 
	 * @return 0 gdy brak połączenia, 4 gdy sieć jest w roamingu, 1 w pozostałych przypadkach.
	 */
	public static int getNetworkType(Context context)
	{
    	final ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(android.content.Context.CONNECTIVITY_SERVICE);
		final android.net.NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

		// A connecting network counts as available, so 1 or 4 can be returned before the link is
		// up. Roaming is read only from the active network.
		if(networkInfo != null && networkInfo.isConnectedOrConnecting())
		{
			if(networkInfo.isRoaming())
			{
				return 4;
			}

			return 1;
		}
		
		return 0;
	}
}
