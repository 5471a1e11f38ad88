/*
 * Builds a fixed list of web content categories for an icon-and-checkbox list, each entry pairing
 * a main category with its localised title, an icon and optionally more categories grouped under
 * it. All entries are created once in the constructor from the context's resources, and the order
 * of the add calls is the order of the list.
 */
package com.telteno.ms.ui;

import android.content.Context;
import android.content.res.Resources;

import com.telteno.ms.reputation.OrspCommon;

import java.util.ArrayList;
import java.util.List;

public class WebContentCategoryToUiHelper {

    /**
     * Package-private and filled only in the constructor; it holds fourteen entries, and UNKNOWN
     * is always the last one.
     */
    final List<IconCheckBoxListAdapter.WebCategoryListItem> categoryItems;

    public WebContentCategoryToUiHelper(Context context) {

        final Resources res = context.getResources();

        this.categoryItems = new ArrayList<>();

        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.ADULT, res.getString(R.string.web_content_category_title_adult), res.getDrawable(R.drawable.ic_category_adult)));
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.DRUGS, res.getString(R.string.web_content_category_title_drugs), res.getDrawable(R.drawable.ic_category_drugs)));
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.ALCOHOL_AND_TOBACCO, res.getString(R.string.web_content_category_title_alcohol_and_tobacco), res.getDrawable(R.drawable.ic_category_tobacco)));

        // Arguments after the icon are further categories carried by the same entry: DISTURBING
        // also holds ABORTION, CULTS, OCCULTS and SELFHARM, so they are listed under one title
        // rather than as separate rows.
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.DISTURBING, res.getString(R.string.web_content_category_title_disturbing), res.getDrawable(R.drawable.ic_category_disturbing), OrspCommon.OrspCategory.ABORTION, OrspCommon.OrspCategory.CULTS, OrspCommon.OrspCategory.OCCULTS, OrspCommon.OrspCategory.SELFHARM));

        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.GAMBLING, res.getString(R.string.web_content_category_title_gambling), res.getDrawable(R.drawable.ic_category_gambling)));
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.ILLEGAL, res.getString(R.string.web_content_category_title_illegal), res.getDrawable(R.drawable.ic_category_illegal), OrspCommon.OrspCategory.HACKING, OrspCommon.OrspCategory.WAREZ));
        // Icon names need not match the title: HATE uses the violence icon and carries VIOLENCE,
        // and BLOGS below uses the news icon and carries NEWS.
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.HATE, res.getString(R.string.web_content_category_title_hate), res.getDrawable(R.drawable.ic_category_violence), OrspCommon.OrspCategory.VIOLENCE));
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.WEAPONS, res.getString(R.string.web_content_category_title_weapons), res.getDrawable(R.drawable.ic_category_weapons), OrspCommon.OrspCategory.MILITARY));

        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.DATING, res.getString(R.string.web_content_category_title_dating), res.getDrawable(R.drawable.ic_category_dating)));
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.SHOPPING, res.getString(R.string.web_content_category_title_shopping), res.getDrawable(R.drawable.ic_category_shopping), OrspCommon.OrspCategory.AUCTIONS));
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.BLOGS, res.getString(R.string.web_content_category_title_blogs), res.getDrawable(R.drawable.ic_category_news), OrspCommon.OrspCategory.NEWS));

        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.CHAT, res.getString(R.string.web_content_category_title_chat), res.getDrawable(R.drawable.ic_category_chat), OrspCommon.OrspCategory.FORUM));
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.SOCIAL_NETWORKING, res.getString(R.string.web_content_category_title_social_networking), res.getDrawable(R.drawable.ic_category_social)));

        // The catch-all entry, with no extra categories.
        this.categoryItems.add(new IconCheckBoxListAdapter.WebCategoryListItem(OrspCommon.OrspCategory.UNKNOWN, res.getString(R.string.web_content_category_title_unknown), res.getDrawable(R.drawable.ic_category_unknown)));
    }
}
