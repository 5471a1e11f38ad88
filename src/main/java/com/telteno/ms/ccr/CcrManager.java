/*
 * Keeps one process-wide token client for the CCR credentials held in settings. Each new
 * CcrManager copies the stored UUID and password into static fields. If that pair differs from the
 * previous one, the cached client is dropped. getTokenClient then lazily builds the client against
 * the tenant's login endpoint.
 */
package com.telteno.ms.ccr;

import android.content.Context;
import android.text.TextUtils;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.settings.ApplicationSettings;

import app.scan.NrsResponseParser;
import app.scan.ProtectionManager;
import app.scan.UltralightClient;

public class CcrManager {
  private static String clientUuid;
  private static String clientPassword;
  private static UltralightClient tokenClient;

  /**
   * True only when both the stored UUID and the stored password are non-empty.
   */
  public final boolean configured;

  public CcrManager() {
    this(
        ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.CCR_CLIENT_UUID),
        ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.CCR_CLIENT_PASSWORD));
  }

  private CcrManager(String uuid, String password) {
    // This compares against the previous static values, so it must run before they are overwritten
    // below.
    if (tokenClient != null
        && !(CcrManager.clientUuid.equals(uuid) && CcrManager.clientPassword.equals(password))) {
      tokenClient = null;
    }
    CcrManager.clientUuid = uuid;
    CcrManager.clientPassword = password;

    this.configured =
        !TextUtils.isEmpty(CcrManager.clientUuid) && !TextUtils.isEmpty(CcrManager.clientPassword);
  }

  public final synchronized UltralightClient getTokenClient() {
    // The client is also rebuilt when its session key no longer equals the current UUID.
    if (tokenClient == null || !tokenClient.getSessionKey().equals(CcrManager.clientUuid)) {
      Context context = MobileSecurityApplication.getInstance();
      tokenClient =
          new UltralightClient(
              context,
              String.format(
                  "https://%1$s.api.example/ccr-login/token",
                  ApplicationSettings.isBatchEditing().getString(ApplicationSettings.Key.TENANT_ID)),
              CcrManager.clientUuid,
              CcrManager.clientPassword,
              NrsResponseParser.buildUserAgent(context, "CCR/na"),
              ProtectionManager.getInstance());
    }
    return tokenClient;
  }
}
