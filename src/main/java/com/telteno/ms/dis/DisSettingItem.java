/*
 * Collects pending app-list changes and turns them into a request body. The merging constructors
 * build a fresh item by folding in an earlier item and then newer data through add and addAll.
 * Installed details are deduplicated by packageHash, and the last one wins. Removed and blocked
 * hashes keep their first-seen order with no repeats. isAnyItemsToSend tells whether a merged item
 * is worth sending, and getDisJson serialises the three lists at send time.
 */
package com.telteno.ms.dis;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;

import app.scan.ClientInfo;
import app.scan.PackageDetails;

/**
 * One batch of app-list changes for the data ingestion service: details of apps that were
 * installed or asked about, hashes of apps that were removed or forgotten, and hashes of new apps
 * that got blocked. It is kept through DisSettings as JSON.
 */
public class DisSettingItem {

  /**
   * Kept in arrival order with at most one entry per packageHash, because addAll removes every
   * earlier entry with the same hash before it appends.
   */
  private final ArrayList<PackageDetails> installedApps = new ArrayList<>();
  private final ArrayList<String> removedApps = new ArrayList<>();
  private final ArrayList<String> blockedNewApps = new ArrayList<>();

  public DisSettingItem() {
  }

  /**
   * The older item first, so on a repeated package the newer details win. Either may be null.
   */
  DisSettingItem(DisSettingItem first, DisSettingItem second) {
    add(first);
    add(second);
  }

  /**
   * The earlier pending item (may be null) followed by the new data; each list may be null.
   */
  DisSettingItem(ArrayList<PackageDetails> installed, ArrayList<String> removed,
                 ArrayList<String> blockedNew, DisSettingItem earlier) {
    add(earlier);
    addAll(installed, removed, blockedNew);
  }

  private void add(DisSettingItem item) {
    if (item != null) {
      addAll(item.installedApps, item.removedApps, item.blockedNewApps);
    }
  }

  private void addAll(ArrayList<PackageDetails> installed, ArrayList<String> removed,
                      ArrayList<String> blockedNew) {
    if (installed != null) {
      for (PackageDetails details : installed) {
        // The loop walks backwards so that removing index i does not shift the entries still to be
        // checked. Example: with [A(h1), B(h2)] and an incoming A'(h1), index 0 is removed and A'
        // is appended, giving [B, A']. A replaced package therefore moves to the end.
        for (int i = installedApps.size() - 1; i >= 0; i--) {
          if (installedApps.get(i).packageHash.equals(details.packageHash)) {
            installedApps.remove(i);
          }
        }
        installedApps.add(details);
      }
    }
    addNew(removedApps, removed);
    addNew(blockedNewApps, blockedNew);
  }

  /**
   * Each hash gets a linear contains check, so repeats inside one incoming list are dropped as
   * well as those already stored. Merging n hashes into m costs up to n*m comparisons.
   */
  private static void addNew(ArrayList<String> to, ArrayList<String> hashes) {
    if (hashes != null) {
      for (String hash : hashes) {
        if (!to.contains(hash)) {
          to.add(hash);
        }
      }
    }
  }

  boolean isAnyItemsToSend() {
    return !installedApps.isEmpty() || !removedApps.isEmpty() || !blockedNewApps.isEmpty();
  }

  /**
   * The client-v1 body of an app-list update. Icons are read now, so an app removed in the
   * meantime is sent with an empty icon.
   */
  String getDisJson(Context context) {
    final JsonObject body = new JsonObject();
    // If the client info cannot be built, the body still goes out without the client key instead
    // of the whole send failing.
    try {
      body.add("client", JsonParser.parseString(ClientInfo.getAppInfo(context).toString()));
    } catch (org.json.JSONException e) {
      // sent without the client part
    }
    final JsonArray installed = new JsonArray();
    for (PackageDetails details : installedApps) {
      final JsonObject app = details.toJson();
      // id and icon are added after toJson, so they replace any properties of the same name that
      // toJson produced.
      app.addProperty("id", details.packageHash);
      app.addProperty("icon", details.getIconDataUri());
      installed.add(app);
    }
    body.add("installed_apps", installed);
    // An empty list still yields an empty array, so all three keys are always present in the body.
    body.add("removed_apps", toArray(removedApps));
    body.add("blocked_new_apps", toArray(blockedNewApps));
    return body.toString();
  }

  private static JsonArray toArray(ArrayList<String> hashes) {
    final JsonArray array = new JsonArray();
    for (String hash : hashes) {
      array.add(hash);
    }
    return array;
  }
}
