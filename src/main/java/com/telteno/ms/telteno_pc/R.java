package com.telteno.ms.telteno_pc;

/**
 * Auto-generated class containing references to resources.
 */
public final class R
{
   /** XML files of resources. */
   public static final class xml
   {
   }

   /** The styleable class has the styleable attr arrays. */
   public static final class styleable
   {
      public static final int[] attrsGroup1 = {
         16842804, com.telteno.ms.R.attr.fsmsCheckedIcon, com.telteno.ms.R.attr.fsmsFont,
         com.telteno.ms.R.attr.fsmsItemDescription, com.telteno.ms.R.attr.fsmsTextColorDisabled, com.telteno.ms.R.attr.fsmsTextColorEnabled,};

      public static final int[] attrsGroup2 = { com.telteno.ms.R.attr.fsmsSwitchStyle, };

      public static final int[] attrsGroup3 = {
         com.telteno.ms.R.attr.fsmsDividerColor, com.telteno.ms.R.attr.fsmsDividerHeight, com.telteno.ms.R.attr.fsmsDividerInset,};

      public static final int[] attrsGroup4 = {
         16843087, com.telteno.ms.R.attr.fsmsFont, com.telteno.ms.R.attr.fsmsSubtitle,
         com.telteno.ms.R.attr.fsmsTextColorDisabled, com.telteno.ms.R.attr.fsmsTextColorEnabled,};

      public static final int[] attrsGroup5 = {
         com.telteno.ms.R.attr.fsmsTextSizeLarge, com.telteno.ms.R.attr.fsmsTextSizeMedium, com.telteno.ms.R.attr.fsmsTextSizeSmall,};

      public static final int[] attrsGroup6 = {
         16842804, com.telteno.ms.R.attr.fsmsFont, com.telteno.ms.R.attr.fsmsItemDescription,
         com.telteno.ms.R.attr.fsmsTextColorDisabled, com.telteno.ms.R.attr.fsmsTextColorEnabled, com.telteno.ms.R.attr.fsmsTitleStyle,
         com.telteno.ms.R.attr.fsmsUnderline,};

      public static final int[] attrsGroup7 = {
         com.telteno.ms.R.attr.griditemviewimag, com.telteno.ms.R.attr.griditemviewlabel, com.telteno.ms.R.attr.griditemviewtextcolor,};

      public static final int[] attrsGroup8 = {
         com.telteno.ms.R.attr.smartshield_main_menu_item_divider, com.telteno.ms.R.attr.smartshield_main_menu_item_image, com.telteno.ms.R.attr.smartshield_main_menu_item_selecable, com.telteno.ms.R.attr.smartshield_main_menu_item_text,};
   }

   public static final class style
   {
   }

   public static final class string
   {
   }

   public static final class raw
   {
   }

   public static final class plurals
   {
   }

   public static final class mipmap
   {
   }

   public static final class menu
   {
   }

   public static final class layout
   {
   }

   public static final class interpolator
   {
   }

   public static final class integer
   {
   }

   public static final class id
   {
   }

   public static final class drawable
   {
   }

   public static final class dimen
   {
   }

   public static final class color
   {
   }

   public static final class bool
   {
   }

   public static final class attr
   {
   }

   public static final class array
   {
   }

   public static final class anim
   {
   }
}
