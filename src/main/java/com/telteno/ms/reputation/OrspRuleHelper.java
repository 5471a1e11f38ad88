/*
 * Turns the user's enabled category names into the JSON rule sets used to open an ORSP session,
 * remembers which categories those rules cover, and later classifies each finished request against
 * that remembered state. buildRuleSets resets and refills activeCategories and hasNonSafeRule,
 * which classify and matchesCategories read, so each of these methods is synchronized on the
 * single eagerly created instance. Names are resolved through one of two maps chosen by the
 * HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING setting: category codes when not signed in, cosmos keys
 * when signed in.
 */
package com.telteno.ms.reputation;

import com.telteno.ms.engine.MobileSecurityApplication;
import com.telteno.ms.reputation.OrspCommon.OrspCategory;
import com.telteno.ms.settings.ApplicationSettings;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

import app.scan.ActivationState;
import app.scan.FeatureFlag;
import app.scan.UrlFilter;

final class OrspRuleHelper {

    /**
     * Created eagerly, when the class loads.
     */
    private static OrspRuleHelper instance = new OrspRuleHelper();

    /*
     * sets up names to categories mapping
     */
    private OrspRuleHelper() {

        // The code map is always filled. The signed-in branches look names up in
        // cosmosCategoryByName instead: cosmos keys to the category names the rules use.
        for (OrspCategory c : OrspCategory.values()) {
            categoryByName.put(c.code, c);
        }
        for (OrspCommon.CosmosCategory c : OrspCommon.CosmosCategory.values()) {
            cosmosCategoryByName.put(c.key, c.displayName);
        }
        ActivationState.getInstance();
    }

    public static final OrspRuleHelper getInstance() {
        return instance;
    }

    /**
     * Clears the previous state first, so a null or empty collection leaves no active categories,
     * hasNonSafeRule false and a null result, which the requester's resubmit then passes to
     * openSession.
     */
    final synchronized String buildRuleSets(Collection<String> catNames) {

        activeCategories.clear();
        hasNonSafeRule = false;

        if (catNames == null) {
            return null;
        }

        StringBuilder ruleSets = new StringBuilder();


        if(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {

            for (String catN : catNames) {
                if (cosmosCategoryByName.containsKey(catN)) {
                    activeCategories.add(cosmosCategoryByName.get(catN));
                }
            }
            // In the signed-in branch two or more distinct resolved categories count as a non-safe
            // rule; a single one, even if it is not safe browsing, does not.
            hasNonSafeRule = activeCategories.size() > 1;

        }
        else {
            for (String catN : catNames) {
                OrspCategory cat = categoryByName.get(catN);

                if (cat != null) {
                    activeCategories.add(cat.getLabel());

                    // having any category other than general safe browsing
                    // results in use of somewhat narrower than usual filtering
                    if (!hasNonSafeRule
                            && cat != OrspCategory.SAFEBROWSING) {
                        hasNonSafeRule = true;
                    }
                }
            }
        }


        // HashSet iteration order decides the order of rule sets in the output. Example: only the
        // safe browsing label with the banking flag off gives
        // {"rule_sets":[{"rules":[{"id":"safe","op":"<=","value":-20}],"action":"BLOCK"}],"default_action":"NONE"}.
        for (String catN : activeCategories) {

            if (ruleSets.length() > 0) {
                ruleSets.append(",");
            }

            if (catN.equals(OrspCategory.SAFEBROWSING.getLabel())) {
                StringBuilder genSafeB = new StringBuilder();

                genSafeB.append("{");
                genSafeB.append("\"rules\":[{\"id\":\"safe\"," + "\"op\":\"<=\"," + "\"value\":-20}],");
                genSafeB.append("\"action\":\"BLOCK\"}");

                if (FeatureFlag.BANKING_PROTECTION.isActive(MobileSecurityApplication.getInstance())) {
                    genSafeB.append(",{\"rules\":[{\"id\": \"fso_safe\"," + "\"op\": \">=\"," + "\"value\": 80},");
                    genSafeB.append("{\"id\": \"fso_banking\"," + "\"op\": \"=\"," + "\"value\": 100}],");
                    genSafeB.append("\"action\": \"SHOW\"}");
                }

                ruleSets.append(genSafeB);
            } else {
                // Each other category becomes one BLOCK rule whose id is the stored label and
                // which fires when that score is above 50.
                ruleSets.append("{\"rules\":[{\"id\":\"");
                ruleSets.append(catN);
                ruleSets.append("\",\"op\":\">\",\"value\":50}],");
                ruleSets.append("\"action\":\"BLOCK\"}");
            }
        }

        if (ruleSets.length() > 0) {
            ruleSets.insert(0, "{\"rule_sets\":[").append("],");
            ruleSets.append("\"default_action\":\"NONE\"}");
        }

        if (ruleSets.length() > 0) {
            return ruleSets.toString();
        }

        return null;
    }

    /**
     * True when the given names resolve to exactly the categories behind the current rules;
     * REFRESH uses this to skip reopening the session. Null matches only an empty active set, and
     * sizes are compared on the raw collection, so a name listed twice counts twice.
     */
    final synchronized boolean matchesCategories(Collection<String> catNames) {
        if (catNames == null) {
            return activeCategories.isEmpty();
        }
        if (catNames.size() != activeCategories.size()) {
            return false;
        }

        if(ApplicationSettings.isBatchEditing().getBoolean(ApplicationSettings.Key.HAS_SIGNED_IN_TO_SAFE_DIGI_PARENTING)) {

            for (String catN : catNames) {
                if (!activeCategories.contains(cosmosCategoryByName.get(catN))) {
                    return false;
                }
            }


        }
        else{
            for (String catN : catNames) {
                // A name that is not a key of categoryByName does not match.
                OrspCategory cat = categoryByName.get(catN);
                if (cat == null || !activeCategories.contains(cat.getLabel())) {
                    return false;
                }
            }

        }
        return true;
    }

    final synchronized int classify(OrspRequest request) {

        if (request == null) {
            return 1;
        }

        int status = request.result;
        int result;

        // -7 and -8 are what getActivationState returns for a not activated or expired licence,
        // and WebReputationManager's CLEANUP writes that value into drained requests, so they come
        // out as 5 just like requests made with no rules.
        if (activeCategories.isEmpty()
                || status == -8
                || status == -7) {
            result = 5;
        } else {

            switch (request.mode) {
                case 2:
                    if (!hasNonSafeRule) {
                        result = 3;
                    } else {
                        result = 2;
                    }
                    break;
                case 1:

                    if (!request.query.startsWith("https")) {
                        result = 4;
                    } else {
                        result = 7;
                    }
                    break;
                // In this mode a 4 only arises while hasNonSafeRule is false, so the URL filter
                // step below never changes its result.
                case -1:

                    if (hasNonSafeRule) {
                        result = 2;
                    } else {
                        if (status == 0 || status == 5) {
                            result = 4;
                        } else {
                            result = 1;
                        }
                    }
                    break;
                default:
                    result = 4;
                    break;
            }

            /*
             * drop matching urls unless webmail is among the request's categories
             */
            if (result == 4
                    && hasNonSafeRule) {

                if ((request.selectedCategories == null ||
                        !request.selectedCategories.contains(OrspCategory.WEBMAIL.getLabel()))
                            && UrlFilter.matches(request.query)) {
                    result = 6;
                }
            }
        }

        return result;
    }

    final synchronized boolean getHasNonSafeRule() {
        return hasNonSafeRule;
    }

    /**
     * Keyed by each OrspCategory's code; used when not signed in.
     */
    private final HashMap<String, OrspCategory> categoryByName = new HashMap<String, OrspCategory>(OrspCategory.values().length);
    /**
     * Maps each CosmosCategory key to its display name; used when signed in.
     */
    private final HashMap<String, String> cosmosCategoryByName = new HashMap<String, String>(OrspCommon.CosmosCategory.values().length);

    /**
     * Labels or cosmos display names behind the current session rules; replaced on every
     * buildRuleSets call.
     */
    private Set<String> activeCategories = new HashSet<String>(OrspCategory.values().length);

    /**
     * Set by buildRuleSets; moves classify toward 2 in modes 2 and -1 and enables the URL filter
     * step.
     */
    private boolean hasNonSafeRule;

    /**
     * @param orspResult flag bits from query
     * @return code derived from the flag bits
     */
    static int flagsToCode(int orspResult) {
        // Starts at 3 and lets later bits override earlier ones. Examples: 0 gives 3; 0x08 gives
        // 3; 0x01 gives 0; 0x28 gives 4; 0x30 gives 7, since bit 0x10 is checked last.
        int code = 3;

        if (orspResult != 0) {
            if ((orspResult & 8) == 0) {
                code = 0;
            }
            if ((orspResult & 0x20) != 0) {
                code = 4;
            }
            if ((orspResult & 0x10) != 0) {
                code = 7;
            }
        }
        return code;
    }
}//end OrspRuleHelper
