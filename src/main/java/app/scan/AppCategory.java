/*
 * Maps stored integer category codes to category constants: each constant carries its code, the
 * static block indexes every constant by code in a SparseArray, and fromCode looks codes up there,
 * so a code with no constant, such as 7, yields Unknown rather than null.
 */
package app.scan;

import android.util.SparseArray;

import java.util.HashMap;

public enum AppCategory {
    Unknown(0),
    Games(1),
    Tools(2),
    Adult(3);

    private static final SparseArray<AppCategory> BY_CODE;
    final int code;

    static {
        new HashMap<String, AppCategory>() {
            {
                put("Unknown", AppCategory.Unknown);
                put("Games", AppCategory.Games);
                put("Tools", AppCategory.Tools);
                put("Adult", AppCategory.Adult);
            }
        };
        BY_CODE = new SparseArray<>();
        for (AppCategory appCategory : values()) {
            BY_CODE.put(appCategory.code, appCategory);
        }
    }

    private AppCategory(int i) {
        this.code = i;
    }

    public static AppCategory fromCode(int i) {
        AppCategory appCategory = BY_CODE.get(i);
        return appCategory == null ? Unknown : appCategory;
    }
}
