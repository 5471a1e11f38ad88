package com.telteno.ms.tracking.local.businesslogic;

import com.telteno.ms.tracking.local.LocalStatsManager;

/**
 * The local statistics as the app's protection logic holds them.
 */
public interface LocalStatsBusinessLogic extends LocalStatsManager {
}
