/*
 * Gson type token that captures HashSet<String> for converting string sets.
 */
package com.telteno.ms.settings;

import java.util.HashSet;

import com.google.gson.reflect.TypeToken;

public class HashSetStringTypeTokenA extends TypeToken<HashSet<String>> { }
