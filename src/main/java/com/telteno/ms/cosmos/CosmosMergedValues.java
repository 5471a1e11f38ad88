/*
 * Reads and writes a nested tree of enabled flags, an app control map, per-day quota and curfew
 * entries and content category flags as JSON, using Gson's streaming JsonReader and JsonWriter
 * directly. Each class's readJson loops over one object's members, asks the IndexReader for an
 * ordinal for each member and switches on it, so members may arrive in any order. Each writeJson
 * emits members in a fixed order and names each one through NameWriter by an index. Nested objects
 * are read with the adapter gson returns for their class and written through AdapterResolver, so
 * the Gson instance passed in decides which code handles them. Every nested class is a non-static
 * inner class, so creating one needs an instance of the class that encloses it.
 */
package com.telteno.ms.cosmos;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Map;
import java.util.Vector;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import app.scan.AdapterResolver;
import app.scan.BooleanMapTypeToken;
import app.scan.IndexReader;
import app.scan.MapTypeToken;
import app.scan.NameWriter;
import app.scan.VectorTypeToken;

/**
 * Root of the tree. Its only member is common, which is matched as ordinal 29 on read and named
 * with index 19 on write.
 */
public class CosmosMergedValues {
  public Common common;

  /**
   * Members are dispatched by ordinal inside the loop, so they may arrive in any order. A repeated
   * member overwrites the earlier value, and ordinals with no case go to reader.skipValue().
   */
  public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
          throws IOException
  {
    // Starts false but is reassigned for each member before the switch reads it, so this initial
    // value is never used.
    boolean isNull = false;

    reader.beginObject();
    while (reader.hasNext()) {
      int ordinal = namedIndexedReader.read(reader);
      // isNull is true when the next token is not JsonToken.NULL. So each true branch reads a value, and
      // each false branch nulls the field and passes the token to reader.nextNull().
      isNull = !(reader.peek() == JsonToken.NULL);
      switch (ordinal) {
        case 29:
          if (isNull) {
            // Each non-null value builds a fresh Common through the adapter gson returns for that
            // class, replacing any earlier one.
            common = (Common) gson.getAdapter(TypeToken.get(Common.class)).read(reader);
          }
          else {
            common = null;
            reader.nextNull();
          }
          break;

        default:
          reader.skipValue();
      }
    }

    // endObject only succeeds once every member has been consumed; the default branch's skipValue
    // is what consumes unknown members.
    reader.endObject();
  }

  public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
          throws IOException
  {
    writer.beginObject();
    // always true, so the field is written even when null
    if ((Object) this != common) {
      // The write index 19 differs from the ordinal 29 matched on read, so changing one number
      // here does not change the other.
      namedWriter.write(writer, 19);
      AdapterResolver.resolveAdapter(gson, Common.class, common).write(writer, common);
    }
    writer.endObject();
  }

  /**
   * Holds three optional sections. Because it is an inner class, code must create it through a
   * root instance, as in root.new Common().
   */
  public class Common {
    public Applications applications;
    public Content content;
    public Time time;

    public Common() { }


    /**
     * Follows the root's pattern: each object member replaces its field, and a JSON null clears
     * it.
     */
    public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
            throws IOException
    {
      reader.beginObject();
      while (reader.hasNext()) {
        int ordinal = namedIndexedReader.read(reader);
        // true means the value is present, matching the root's convention.
        boolean isNull = !(reader.peek() == JsonToken.NULL);
        switch (ordinal) {
          case 20:
            if (isNull) {
              applications = (Applications) gson.getAdapter(TypeToken.get(Applications.class)).read(reader);
            }
            else {
              applications = null;
              reader.nextNull();
            }
            break;

          case 33:
            if (isNull) {
              content = (Content) gson.getAdapter(TypeToken.get(Content.class)).read(reader);
            }
            else {
              content = null;
              reader.nextNull();
            }
            break;

          case 46:
            // this index carries no field, so its value is skipped
            reader.skipValue();
            break;

          case 48:
            if (isNull) {
              time = (Time) gson.getAdapter(TypeToken.get(Time.class)).read(reader);
            }
            else {
              time = null;
              reader.nextNull();
            }
            break;

          default:
            reader.skipValue();
        }
      }

      reader.endObject();
    }

    public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
            throws IOException
    {
      // Writes content, then time, then applications, which is not the order the fields are
      // declared. readJson dispatches by ordinal, so this order does not matter when the output is
      // read back.
      writer.beginObject();
      // This comparison with the object itself always holds, so each of the three names is written
      // even when its field is null. The null is then passed to the resolved adapter.
      if ((Object) this != content) {
        namedWriter.write(writer, 22);
        AdapterResolver.resolveAdapter(gson, Content.class, content).write(writer, content);
      }

      if ((Object) this != time) {
        namedWriter.write(writer, 4);
        AdapterResolver.resolveAdapter(gson, Time.class, time).write(writer, time);
      }
      if ((Object) this != applications) {
        namedWriter.write(writer, 3);
        AdapterResolver.resolveAdapter(gson, Applications.class, applications).write(writer, applications);
      }
      writer.endObject();
    }

    /**
     * Wraps a single control section and must be created through a Common instance.
     */
    public class Applications {

      public Control control;

      public Applications() { }

      /**
       * Only ordinal 6 fills a field. Ordinal 44 and every other ordinal are skipped, so control
       * stays as it was when neither carries it.
       */
      public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
              throws IOException
      {
        reader.beginObject();
        while (reader.hasNext()) {
          int ordinal = namedIndexedReader.read(reader);
          boolean isNull = !(reader.peek() == JsonToken.NULL);
          switch (ordinal) {
            case 6:
              if (isNull) {
                control = (Control) gson.getAdapter(TypeToken.get(Control.class)).read(reader);
              }
              else {
                control = null;
                reader.nextNull();
              }
              break;

            case 44:
              // this index carries no field, so its value is skipped
              reader.skipValue();
              break;

            default:
              reader.skipValue();
          }
        }

        reader.endObject();
      }

      /**
       * Writes one member, control, under index 26. As elsewhere, the name is emitted even when
       * control is null.
       */
      public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
              throws IOException
      {
        writer.beginObject();
        if ((Object) this != control) {
          namedWriter.write(writer, 26);
          AdapterResolver.resolveAdapter(gson, Control.class, control).write(writer, control);
        }
        writer.endObject();
      }

      /**
       * Two flags plus a map from string keys to ControlApp entries. Creating one needs an
       * Applications instance.
       */
      public class Control {

        public boolean allow_unknown;
        public boolean enabled;
        public Map<String, ControlApp> map;

        public Control() { }

        /**
         * The two booleans are primitives, so only the map can be reset to null by input. enabled
         * and allow_unknown keep their current value when the JSON holds null.
         */
        public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
                throws IOException
        {
          reader.beginObject();
          while (reader.hasNext()) {
            int ordinal = namedIndexedReader.read(reader);
            boolean isNull = !(reader.peek() == JsonToken.NULL);
            switch (ordinal) {
              case 30:
                if (isNull) {
                  // Unboxing the adapter's Boolean is only reached for non-null tokens. A JSON
                  // null goes through the else branch, which leaves the primitive untouched: false
                  // on a new instance.
                  enabled = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                }
                else {
                  reader.nextNull();
                }
                break;

              case 49:
                // this index carries no field, so its value is skipped
                reader.skipValue();
                break;

              case 24:
                if (isNull) {
                  allow_unknown = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                }
                else {
                  reader.nextNull();
                }
                break;

              case 35:
                if (isNull) {
                  // The raw cast assigns the adapter's result unchecked, so the map's key and
                  // value types are whatever the adapter for MapTypeToken produces.
                  map = (Map) gson.getAdapter(new MapTypeToken()).read(reader);
                }
                else {
                  map = null;
                  reader.nextNull();
                }
                break;

              default:
                reader.skipValue();
            }
          }

          reader.endObject();
        }

        /**
         * Writes enabled, then map, then allow_unknown. The two booleans are always written
         * because primitives have no absent state, while map's name is written even when map is
         * null.
         */
        public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
                throws IOException
        {
          writer.beginObject();
          namedWriter.write(writer, 40);
          writer.value(enabled);
          if (this != map) {
            namedWriter.write(writer, 45);
            // A new MapTypeToken is built on every call, and it is passed to AdapterResolver along
            // with the map value itself.
            AdapterResolver.resolveAdapter(gson, new MapTypeToken(), map).write(writer, map);
          }
          namedWriter.write(writer, 17);
          writer.value(allow_unknown);
          writer.endObject();
        }

        public class ControlApp {

          @SerializedName("package")
          public String packageId;
          public boolean allowed;
          public boolean time_limited;


          public ControlApp() { }

          /**
           * Reads three members: allowed under 0, time_limited under 23 and packageId under 8.
           * Only packageId can be cleared by a JSON null.
           */
          public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
                  throws IOException
          {
            reader.beginObject();
            while (reader.hasNext()) {
              int ordinal = namedIndexedReader.read(reader);
              boolean isNull = !(reader.peek() == JsonToken.NULL);
              switch (ordinal) {
                case 0:
                  if (isNull) {
                    // A JSON null for allowed or time_limited takes the else branch and leaves the
                    // old value in place.
                    allowed = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                  }
                  else {
                    reader.nextNull();
                  }
                  break;

                case 39:
                  // this index carries no field, so its value is skipped
                  reader.skipValue();
                  break;

                case 23:
                  if (isNull) {
                    time_limited = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                  }
                  else {
                    reader.nextNull();
                  }
                  break;

                case 8:
                  if (isNull) {
                    // A boolean token is accepted here and stored as its text, so true becomes
                    // "true". Every other non-null token is read through reader.nextString().
                    packageId = reader.peek() != JsonToken.BOOLEAN ? reader.nextString() : Boolean.toString(reader.nextBoolean());
                  }
                  else {
                    // Unlike the boolean members, a JSON null does reset packageId.
                    packageId = null;
                    reader.nextNull();
                  }
                  break;

                default:
                  reader.skipValue();
              }
            }

            reader.endObject();
          }

          /**
           * Needs no gson argument because every field is written directly. packageId is written
           * first and reaches writer.value even when null, followed by allowed and time_limited.
           */
          public final void writeJson(JsonWriter writer, NameWriter namedWriter)
                  throws IOException
          {
            writer.beginObject();
            if ((Object) this != packageId) {
              namedWriter.write(writer, 49);
              writer.value(packageId);
            }
            namedWriter.write(writer, 11);
            writer.value(allowed);
            namedWriter.write(writer, 18);
            writer.value(time_limited);
            writer.endObject();
          }
        }
      }
    }

    /**
     * An enabled flag with optional quota and curfew sections, created through a Common instance.
     */
    public class Time {
      public Curfew curfew;
      public boolean enabled;
      public Quota quota;

      public Time() { }

      /**
       * Member order in the input does not matter. A repeated quota or curfew member replaces the
       * earlier object entirely rather than merging into it.
       */
      public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
              throws IOException
      {
        reader.beginObject();
        while (reader.hasNext()) {
          int ordinal = namedIndexedReader.read(reader);
          boolean isNull = !(reader.peek() == JsonToken.NULL);
          switch (ordinal) {
            case 44:
              // this index carries no field, so its value is skipped
              reader.skipValue();
              break;

            case 30:
              if (isNull) {
                enabled = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
              }
              else {
                reader.nextNull();
              }
              break;

            case 43:
              if (isNull) {
                quota = (Quota) gson.getAdapter(TypeToken.get(Quota.class)).read(reader);
              }
              else {
                quota = null;
                reader.nextNull();
              }
              break;

            case 40:
              if (isNull) {
                curfew = (Curfew) gson.getAdapter(TypeToken.get(Curfew.class)).read(reader);
              }
              else {
                curfew = null;
                reader.nextNull();
              }
              break;

            default:
              reader.skipValue();
          }
        }

        reader.endObject();
      }

      /**
       * Writes enabled, then quota under 9, then curfew under 38, whatever the member order of the
       * input.
       */
      public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
              throws IOException
      {
        writer.beginObject();
        namedWriter.write(writer, 40);
        writer.value(enabled);
        if ((Object) this != quota) {
          namedWriter.write(writer, 9);
          AdapterResolver.resolveAdapter(gson, Quota.class, quota).write(writer, quota);
        }
        if ((Object) this != curfew) {
          namedWriter.write(writer, 38);
          AdapterResolver.resolveAdapter(gson, Curfew.class, curfew).write(writer, curfew);
        }
        writer.endObject();
      }

      /**
       * An enabled flag and seven day entries, one QuotaDay per day field. The entries are created
       * through the Quota instance that holds them.
       */
      public class Quota {

        public boolean enabled;
        public QuotaDay monday;
        public QuotaDay tuesday;
        public QuotaDay wednesday;
        public QuotaDay thursday;
        public QuotaDay friday;
        public QuotaDay saturday;
        public QuotaDay sunday;

        public Quota() { }

        /**
         * Looks a day up by its exact field name through reflection, case included.
         * getDay("monday") returns monday, while getDay("Monday") or a null name throws inside,
         * prints the trace and returns null. A name such as "enabled" finds a Boolean field, fails
         * the cast and also returns null. An unset day also returns null, so the result alone
         * cannot tell these cases apart.
         */
        public QuotaDay getDay(String dayName) {
          QuotaDay result = null;

          try {
            Field field = Quota.class.getDeclaredField(dayName);
            result = (QuotaDay) field.get(this);
          }
          catch (Exception e) {
            // Catching Exception covers NoSuchFieldException, NullPointerException and
            // ClassCastException alike. Each is only printed to standard error, and nothing is
            // rethrown.
            e.printStackTrace();
          }
          return result;
        }

        /**
         * A null day member clears that day. A null enabled member leaves the flag unchanged
         * because it is a primitive.
         */
        public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
                throws IOException
        {
          reader.beginObject();
          while (reader.hasNext()) {
            int ordinal = namedIndexedReader.read(reader);
            boolean isNull = !(reader.peek() == JsonToken.NULL);
            switch (ordinal) {
              case 12: //monday
                if (isNull) {
                  monday = (QuotaDay) gson.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                }
                else {
                  monday = null;
                  reader.nextNull();
                }
                break;

              case 49:
                // this index carries no field, so its value is skipped
                reader.skipValue();
                break;

              case 11: //tuesday
                if (isNull) {
                  tuesday = (QuotaDay) gson.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                }
                else {
                  tuesday = null;
                  reader.nextNull();
                }
                break;

              case 30: //enabled
                if (isNull) {
                  enabled = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                }
                else {
                  reader.nextNull();
                }
                break;

              case 31: //thursday
                if (isNull) {
                  thursday = (QuotaDay) gson.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                }
                else {
                  thursday = null;
                  reader.nextNull();
                }
                break;

              case 10: //friday
                if (isNull) {
                  friday = (QuotaDay) gson.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                }
                else {
                  friday = null;
                  reader.nextNull();
                }
                break;

              case 34: //wednesday
                if (isNull) {
                  wednesday = (QuotaDay) gson.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                }
                else {
                  wednesday = null;
                  reader.nextNull();
                }
                break;

              case 14: //sunday
                if (isNull) {
                  sunday = (QuotaDay) gson.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                }
                else {
                  sunday = null;
                  reader.nextNull();
                }
                break;

              case 36: //saturday
                if (isNull) {
                  saturday = (QuotaDay) gson.getAdapter(TypeToken.get(QuotaDay.class)).read(reader);
                }
                else {
                  saturday = null;
                  reader.nextNull();
                }
                break;

              default:
                reader.skipValue();
            }
          }

          reader.endObject();
        }

        /**
         * Writes enabled first, then Monday through Sunday in calendar order. Each day's name is
         * emitted even when that day is null.
         */
        public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
                throws IOException
        {
          writer.beginObject();
          namedWriter.write(writer, 40);
          writer.value(enabled);
          if ((Object) this != monday) {
            namedWriter.write(writer, 8);
            AdapterResolver.resolveAdapter(gson, QuotaDay.class, monday).write(writer, monday);
          }
          if ((Object) this != tuesday) {
            namedWriter.write(writer, 27);
            AdapterResolver.resolveAdapter(gson, QuotaDay.class, tuesday).write(writer, tuesday);
          }
          if ((Object) this != wednesday) {
            namedWriter.write(writer, 2);
            AdapterResolver.resolveAdapter(gson, QuotaDay.class, wednesday).write(writer, wednesday);
          }
          if ((Object) this != thursday) {
            namedWriter.write(writer, 29);
            AdapterResolver.resolveAdapter(gson, QuotaDay.class, thursday).write(writer, thursday);
          }
          if ((Object) this != friday) {
            namedWriter.write(writer, 37);
            AdapterResolver.resolveAdapter(gson, QuotaDay.class, friday).write(writer, friday);
          }
          if ((Object) this != saturday) {
            namedWriter.write(writer, 39);
            AdapterResolver.resolveAdapter(gson, QuotaDay.class, saturday).write(writer, saturday);
          }
          if ((Object) this != sunday) {
            namedWriter.write(writer, 24);
            AdapterResolver.resolveAdapter(gson, QuotaDay.class, sunday).write(writer, sunday);
          }
          writer.endObject();
        }

        /**
         * One day's entry: a flag and an integer duration. Both are primitives, so neither can be
         * absent.
         */
        public class QuotaDay {

          public boolean enabled;
          public int duration;


          public QuotaDay() { }

          /**
           * Ordinal 30 fills enabled and 27 fills duration. A JSON null for either leaves the
           * current value, which is false and 0 on a new instance.
           */
          public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
                  throws IOException
          {
            reader.beginObject();
            while (reader.hasNext()) {
              int ordinal = namedIndexedReader.read(reader);
              boolean isNull = !(reader.peek() == JsonToken.NULL);
              switch (ordinal) {
                case 30:
                  if (isNull) {
                    enabled = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                  }
                  else {
                    reader.nextNull();
                  }
                  break;

                case 39:
                  // this index carries no field, so its value is skipped
                  reader.skipValue();
                  break;

                case 27:
                  if (isNull) {

                    try {
                      // nextInt accepts an integral number or a string that parses as one, so 30
                      // and "30" both store 30. A value such as 1.5 raises NumberFormatException,
                      // which is rethrown as JsonSyntaxException. A boolean or object token raises
                      // IllegalStateException instead, and that one is not wrapped.
                      duration = reader.nextInt();
                    }
                    catch (NumberFormatException e) {
                      throw new JsonSyntaxException(e);
                    }
                  }
                  else {
                    reader.nextNull();
                  }
                  break;

                default:
                  reader.skipValue();
              }
            }

            reader.endObject();
          }

          /**
           * Takes no gson because both members are written directly. Integer.valueOf sends
           * duration through JsonWriter's Number overload, so 30 is written as the number 30.
           */
          public final void writeJson(JsonWriter writer, NameWriter namedWriter)
                  throws IOException
          {
            writer.beginObject();
            namedWriter.write(writer, 40);
            writer.value(enabled);
            namedWriter.write(writer, 10);
            writer.value(Integer.valueOf(duration));
            writer.endObject();
          }
        }
      }

      /**
       * Mirrors Quota member for member, with CurfewDay in place of QuotaDay. It uses the same
       * read ordinals and the same write indices as Quota.
       */
      public class Curfew {

        public boolean enabled;
        public CurfewDay monday;
        public CurfewDay tuesday;
        public CurfewDay wednesday;
        public CurfewDay thursday;
        public CurfewDay friday;
        public CurfewDay saturday;
        public CurfewDay sunday;

        public Curfew() { }

        /**
         * Same reflective lookup as Quota.getDay, run against Curfew's declared fields. A wrong
         * name, a null name or a non-day field prints a trace and yields null.
         */
        public CurfewDay getDay(String dayName) {
          CurfewDay result = null;

          try {
            Field field = Curfew.class.getDeclaredField(dayName);
            result = (CurfewDay) field.get(this);
          }
          catch (Exception e) {
            e.printStackTrace();
          }
          return result;
        }

        /**
         * A null day clears that field. A null enabled leaves the primitive flag unchanged.
         */
        public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
                throws IOException
        {
          reader.beginObject();
          while (reader.hasNext()) {
            int ordinal = namedIndexedReader.read(reader);
            boolean isNull = !(reader.peek() == JsonToken.NULL);
            switch (ordinal) {
              case 12: //monday
                if (isNull) {
                  monday = (CurfewDay) gson.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                }
                else {
                  monday = null;
                  reader.nextNull();
                }
                break;

              case 49:
                // this index carries no field, so its value is skipped
                reader.skipValue();
                break;

              case 11: //tuesday
                if (isNull) {
                  tuesday = (CurfewDay) gson.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                }
                else {
                  tuesday = null;
                  reader.nextNull();
                }
                break;

              case 30: //enabled
                if (isNull) {
                  enabled = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
                }
                else {
                  reader.nextNull();
                }
                break;

              case 31: //thursday
                if (isNull) {
                  thursday = (CurfewDay) gson.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                }
                else {
                  thursday = null;
                  reader.nextNull();
                }
                break;

              case 10: //friday
                if (isNull) {
                  friday = (CurfewDay) gson.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                }
                else {
                  friday = null;
                  reader.nextNull();
                }
                break;

              case 34: //wednesday
                if (isNull) {
                  wednesday = (CurfewDay) gson.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                }
                else {
                  wednesday = null;
                  reader.nextNull();
                }
                break;

              case 14: //sunday
                if (isNull) {
                  sunday = (CurfewDay) gson.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                }
                else {
                  sunday = null;
                  reader.nextNull();
                }
                break;

              case 36: //saturday
                if (isNull) {
                  saturday = (CurfewDay) gson.getAdapter(TypeToken.get(CurfewDay.class)).read(reader);
                }
                else {
                  saturday = null;
                  reader.nextNull();
                }
                break;

              default:
                reader.skipValue();
            }
          }

          reader.endObject();
        }

        /**
         * Writes enabled, then the seven days Monday through Sunday. Each day's name is emitted
         * even when that day is null.
         */
        public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
                throws IOException
        {
          writer.beginObject();
          namedWriter.write(writer, 40);
          writer.value(enabled);
          if ((Object) this != monday) {
            namedWriter.write(writer, 8);
            AdapterResolver.resolveAdapter(gson, CurfewDay.class, monday).write(writer, monday);
          }
          if ((Object) this != tuesday) {
            namedWriter.write(writer, 27);
            AdapterResolver.resolveAdapter(gson, CurfewDay.class, tuesday).write(writer, tuesday);
          }
          if ((Object) this != wednesday) {
            namedWriter.write(writer, 2);
            AdapterResolver.resolveAdapter(gson, CurfewDay.class, wednesday).write(writer, wednesday);
          }
          if ((Object) this != thursday) {
            namedWriter.write(writer, 29);
            AdapterResolver.resolveAdapter(gson, CurfewDay.class, thursday).write(writer, thursday);
          }
          if ((Object) this != friday) {
            namedWriter.write(writer, 37);
            AdapterResolver.resolveAdapter(gson, CurfewDay.class, friday).write(writer, friday);
          }
          if ((Object) this != saturday) {
            namedWriter.write(writer, 39);
            AdapterResolver.resolveAdapter(gson, CurfewDay.class, saturday).write(writer, saturday);
          }
          if ((Object) this != sunday) {
            namedWriter.write(writer, 24);
            AdapterResolver.resolveAdapter(gson, CurfewDay.class, sunday).write(writer, sunday);
          }
          writer.endObject();
        }

        /**
         * A day's list of Range entries, created through a Curfew instance.
         */
        public class CurfewDay {

          public Vector<Range> ranges;

          public CurfewDay() { }

          /**
           * Only ordinal 32 fills ranges. A JSON null sets ranges to null rather than to an empty
           * Vector.
           */
          public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
                  throws IOException
          {
            reader.beginObject();
            while (reader.hasNext()) {
              int ordinal = namedIndexedReader.read(reader);
              boolean isNull = !(reader.peek() == JsonToken.NULL);
              switch (ordinal) {
                case 32:
                  if (isNull) {
                    // The raw cast is unchecked, so ranges holds whatever the adapter for
                    // VectorTypeToken builds.
                    ranges = (Vector) gson.getAdapter(new VectorTypeToken()).read(reader);
                  }
                  else {
                    ranges = null;
                    reader.nextNull();
                  }
                  break;

                case 39:
                  // this index carries no field, so its value is skipped
                  reader.skipValue();
                  break;

                default:
                  reader.skipValue();
              }
            }

            reader.endObject();
          }

          /**
           * Writes ranges under index 42, although it is read under 32. The name is written even
           * when ranges is null.
           */
          public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
                  throws IOException
          {
            writer.beginObject();
            if ((Object) this != ranges) {
              namedWriter.write(writer, 42);
              AdapterResolver.resolveAdapter(gson, new VectorTypeToken(), ranges).write(writer, ranges);
            }
            writer.endObject();
          }

          /**
           * A pair of ints, from and until. Nothing here requires from to be at most until, so a
           * range such as from 20, until 5 reads and writes unchanged.
           */
          public class Range {

            public int from;
            public int until;

            public Range() { }

            /**
             * Takes no gson because both members are ints read with nextInt. A Range can therefore
             * be parsed with just a reader and an IndexReader.
             */
            public final void readJson(JsonReader reader, IndexReader namedIndexedReader)
                    throws IOException
            {
              reader.beginObject();
              while (reader.hasNext()) {
                int ordinal = namedIndexedReader.read(reader);
                boolean isNull = !(reader.peek() == JsonToken.NULL);
                switch (ordinal) {
                  case 22:
                    if (isNull) {

                      try {
                        // Same conversion as QuotaDay.duration: 7 or "7" stores 7, while 7.5
                        // becomes a JsonSyntaxException.
                        from = reader.nextInt();
                      }
                      catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                      }
                    }
                    else {
                      // A JSON null leaves from at its current value, 0 on a new instance. until
                      // below behaves the same way.
                      reader.nextNull();
                    }
                    break;

                  case 21:
                    // this index carries no field, so its value is skipped
                    reader.skipValue();
                    break;

                  case 42:
                    if (isNull) {

                      try {
                        until = reader.nextInt();
                      }
                      catch (NumberFormatException e) {
                        throw new JsonSyntaxException(e);
                      }
                    }
                    else {
                      reader.nextNull();
                    }
                    break;

                  default:
                    reader.skipValue();
                }
              }

              reader.endObject();
            }

            /**
             * Always writes both bounds, from under 47 and then until under 20, boxed so they go
             * through the Number overload.
             */
            public final void writeJson(JsonWriter writer, NameWriter namedWriter)
                    throws IOException
            {
              writer.beginObject();
              namedWriter.write(writer, 47);
              writer.value(Integer.valueOf(from));
              namedWriter.write(writer, 20);
              writer.value(Integer.valueOf(until));
              writer.endObject();
            }
          }
        }
      }
    }

    /**
     * An enabled flag and a map from category names to Boolean values. It is created through a
     * Common instance.
     */
    public class Content {

      public boolean enabled;
      public Map<String, Boolean> allowedCategories;

      public Content() { }

      /**
       * Ordinal 30 fills enabled and 2 fills allowedCategories. A JSON null only clears the map
       * and leaves the primitive flag as it was.
       */
      public final void readJson(Gson gson, JsonReader reader, IndexReader namedIndexedReader)
              throws IOException
      {
        reader.beginObject();
        while (reader.hasNext()) {
          int ordinal = namedIndexedReader.read(reader);
          boolean isNull = !(reader.peek() == JsonToken.NULL);
          switch (ordinal) {
            case 30:
              if (isNull) {
                enabled = (Boolean) gson.getAdapter(TypeToken.get(Boolean.class)).read(reader);
              }
              else {
                reader.nextNull();
              }
              break;

            case 44:
              // this index carries no field, so its value is skipped
              reader.skipValue();
              break;

            case 2:
              if (isNull) {
                // The raw cast is unchecked, so the map's contents are whatever the adapter for
                // BooleanMapTypeToken builds.
                allowedCategories = (Map) gson.getAdapter(new BooleanMapTypeToken()).read(reader);
              }
              else {
                allowedCategories = null;
                reader.nextNull();
              }
              break;

            default:
              reader.skipValue();
          }
        }

        reader.endObject();
      }

      /**
       * Writes enabled under 40, then the map under 30. The map's name is written even when
       * allowedCategories is null, and the null goes to the resolved adapter.
       */
      public final void writeJson(Gson gson, JsonWriter writer, NameWriter namedWriter)
              throws IOException
      {
        writer.beginObject();
        namedWriter.write(writer, 40);
        writer.value(enabled);
        if (this != allowedCategories) {
          namedWriter.write(writer, 30);
          AdapterResolver.resolveAdapter(gson, new BooleanMapTypeToken(), allowedCategories).write(writer, allowedCategories);
        }
        writer.endObject();
      }
    }
  }
}
