/*
 * A second token capturing the same HashSet<String> type for Gson conversions.
 */
package com.telteno.ms.settings;

import java.util.HashSet;

import com.google.gson.reflect.TypeToken;

public class HashSetStringTypeTokenB extends TypeToken<HashSet<String>> { }
