/*
 * Fetches the service directory from the doorman and passes it on. refresh starts a named thread
 * that runs fetch. fetch builds a DoormanClient from stored settings, using a built-in address
 * when the stored one is empty, then asks for version 1 of dis2 and parses the JSON answer with
 * Gson. A non-null result goes to every registered listener on that same worker thread.
 */
package com.telteno.ms.doorman;

import android.content.Context;
import android.text.TextUtils;

import com.google.gson.GsonBuilder;
import com.telteno.ms.ccr.CcrManager;
import com.telteno.ms.engine.MobileSecurityApplication;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import app.scan.ClientProvider;
import app.scan.DoormanClient;
import app.scan.GeneratedAdapterFactory;
import app.scan.HttpConnections;
import app.scan.NrsResponseParser;
import app.scan.UltralightSettings;

/**
 * Gets the app's service addresses from the doorman and hands them to the listeners. With CCR
 * credentials the request carries their token, otherwise the scan engine's stored user name and
 * password.
 */
public final class DoormanHelper {

  private static DoormanHelper instance;

  /**
   * The list is copy-on-write, so listeners can be added or removed while a refresh iterates it.
   * They are called on the refresh thread, not the main thread.
   */
  public final List<DoormanHelperListener> listeners = new CopyOnWriteArrayList<>();

  public final Refresher client = new Refresher();

  public static synchronized DoormanHelper getInstance() {
    if (instance == null) {
      instance = new DoormanHelper();
    }
    return instance;
  }

  private DoormanHelper() {
  }

  public final class Refresher {

    /**
     * Asks on a worker thread; the listeners hear only about a 200 answer.
     */
    public void refresh() {
      // Every call starts its own thread, and nothing stops two refreshes from running at once, so
      // listeners may hear twice.
      new Thread(new Runnable() {
        @Override
        public void run() {
          final DoormanServicesJSON services = fetch();
          // A missing JSON object becomes null and is dropped, so listeners never learn of a
          // failed fetch.
          if (services != null) {
            for (DoormanHelperListener listener : listeners) {
              listener.onServicesUpdated(services);
            }
          }
        }
      }, "DoormanRefresh").start();
    }

    private DoormanServicesJSON fetch() {
      final Context context = MobileSecurityApplication.getInstance();
      final UltralightSettings store = UltralightSettings.initialize(context);
      String url = store.getString("ULSETT_z37");
      if (TextUtils.isEmpty(url)) {
        url = "https://api.doorman.fsapi.com/doorman/v1/tokens";
      }
      final CcrManager ccrManager = new CcrManager();
      HttpConnections.init();
      // A token client is passed only when the CCR manager reports itself configured; otherwise
      // null. The last two arguments are stored strings read from the same settings store.
      final DoormanClient doormanClient = new DoormanClient(url,
          ccrManager.configured ? ccrManager.getTokenClient() : null, new HttpConnections(),
          NrsResponseParser.buildUserAgent(context, "DOORMAN/na"), new ClientProvider(),
          store.getString("ULSETT_z13"), store.getString("ULSETT_z14"));
      // The map names each requested API with its version, so only dis2 version 1 is asked for,
      // which DoormanServicesJSON maps to Dis2.analytics.
      final HashMap<String, Integer> apis = new HashMap<>();
      apis.put("dis2", 1);
      final DoormanClient.ServiceResult result = doormanClient.fetchServices(apis);
      if (result.jsonObject == null) {
        return null;
      }
      return new GsonBuilder().registerTypeAdapterFactory(new GeneratedAdapterFactory()).create()
          .fromJson(result.jsonObject.toString(), DoormanServicesJSON.class);
    }
  }
}
