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
         16842804, 2130903095, 2130903187,
         2130903209, 2130903281, 2130903282,};

      public static final int[] attrsGroup2 = { 2130903263, };

      public static final int[] attrsGroup3 = {
         2130903142, 2130903143, 2130903144,};

      public static final int[] attrsGroup4 = {
         16843087, 2130903187, 2130903249,
         2130903281, 2130903282,};

      public static final int[] attrsGroup5 = {
         2130903283, 2130903284, 2130903285,};

      public static final int[] attrsGroup6 = {
         16842804, 2130903187, 2130903209,
         2130903281, 2130903282, 2130903290,
         2130903312,};

      public static final int[] attrsGroup7 = {
         2130903191, 2130903192, 2130903193,};

      public static final int[] attrsGroup8 = {
         2130903241, 2130903242, 2130903243, 2130903244,};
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
