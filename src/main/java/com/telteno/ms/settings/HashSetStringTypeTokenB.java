package com.telteno.ms.settings;

import java.util.HashSet;

import app.scan.TypeToken;

/**
 * Same type argument as HashSetStringTypeTokenA, declared as a separate class.
 */
public class HashSetStringTypeTokenB extends TypeToken<HashSet<String>> { }
