/*
 * A single encrypted key-value store with two slots, one for data still accumulating and one for
 * data in flight. getSettingsStore creates the instance on first use and is synchronized, so
 * concurrent callers share one object.
 */
package com.telteno.ms.dis;

import com.telteno.ms.engine.MobileSecurityApplication;

import app.scan.CodeHolder;
import app.scan.SecureStorage;

/**
 * The encrypted store of the app-list data that waits for, or is being sent to, the data
 * ingestion service.
 */
public final class DisSettings extends SecureStorage<DisSettings.Key> {

  private static DisSettings instance;

  public enum Key implements CodeHolder {
    PENDING_DATA(0),
    SENDING_DATA(1);

    private final int code;

    Key(int code) {
      this.code = code;
    }

    @Override
    public final int getKey() {
      return code;
    }
  }

  private DisSettings() {
    // The application instance is set only in MobileSecurityApplication.onCreate, so a store
    // created before that would get null here.
    super(MobileSecurityApplication.getInstance(), "55550aad-b15c-478b-b54d-6079d307aa92");
  }

  public static synchronized DisSettings getSettingsStore() {
    if (instance == null) {
      instance = new DisSettings();
    }
    return instance;
  }
}
