/*
 * Holds a nested tree of settings objects (content, applications and time branches, the time
 * branch carrying per-weekday quota and curfew entries) and streams it to and from JSON by hand
 * with Gson's JsonWriter and JsonReader. At each level, writeJson opens an object, puts each
 * member behind a numeric key code handed to an IndexedWriter, and passes child objects, maps and
 * vectors to adapters taken from the supplied Gson. readJson walks the members of one object,
 * turns each name into an int through a CodeResolver and switches on it, skipping any value whose
 * code it does not handle. Every nested type is a non-static inner class, so each instance belongs
 * to an instance of the type that encloses it. Each read or write method expects the reader or
 * writer to sit at the start of an object value, and consumes or produces exactly one object.
 */
package com.telteno.ms.cosmos;

import com.google.gson.JsonSyntaxException;

import java.io.IOException;
import java.util.Map;
import java.util.Vector;

import com.google.gson.annotations.SerializedName;
import app.core.CodeResolver;
import app.core.IndexedWriter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

/**
 * Root of the tree; its only data member is the common branch.
 */
public class CosmosMergedValues {

   /**
    * Whole settings branch; null on a fresh instance and after the input gives an explicit null
    * for it.
    */
   public Common common;                



   /**
    * Produces one JSON object whose only member is common, serialised by the adapter __config
    * returns for Common, so __config must be able to build that adapter.
    */
   public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
       __w.beginObject();

       if (this != (Object) common) {
           // The key is produced by __idx from a numeric code rather than from a literal member
           // name.
           __idx.write(__w, 0x0018 /* common */);
           __config.getAdapter(Common.class).write(__w, common);
       }

       __w.endObject();
   }

   /**
    * Fills fields from the next JSON object in __r; members may come in any order, a later
    * duplicate overwrites an earlier one, and a field whose member is absent keeps its current
    * value.
    */
   public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
       __r.beginObject();
       while (__r.hasNext()) {
           // The resolver has to move the reader past the member name, because the next line peeks
           // at the value token that follows it.
           int __hash = __resolve.resolve(__r);
           // Peeked before the switch so each branch can tell an explicit JSON null from a real
           // value without consuming anything yet.
           boolean __notNull = __r.peek() != JsonToken.NULL;

           switch (__hash) {
           case 0x000f /* common */:
                if (__notNull) {
                    common = __config.getAdapter(Common.class).read(__r);
               } else {
                   // The null still has to be consumed with nextNull, otherwise the next hasNext
                   // and resolve would land on the value instead of the next name.
                   common = null;
                   __r.nextNull();
               }
               break;              
            default:
               // skipValue drops the whole value, nested objects and arrays included, which keeps
               // the reader aligned on the next member name.
               __r.skipValue();
               break;
           }
       }
      // Consumes the closing brace; this only succeeds because the loop read or skipped every
      // member before it.
      __r.endObject();
   }


   /**
    * Groups the content, time and applications branches; being an inner class, it can only be
    * constructed through an enclosing CosmosMergedValues instance.
    */
   public class Common {

       public Content content;                                                
       public Applications applications;                
       public Time time;                        
       


       /**
        * Emits content, then time, then applications, so the output member order differs from the
        * field declaration order; each child goes through the adapter __config returns for its
        * class.
        */
       public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
           __w.beginObject();

           if (this != (Object) content) {
               __idx.write(__w, 0x001e /* content */);
               __config.getAdapter(Content.class).write(__w, content);
           }
           if (this != (Object) time) {
               __idx.write(__w, 0x001b /* time */);
               __config.getAdapter(Time.class).write(__w, time);
           }
           if (this != (Object) applications) {
               __idx.write(__w, 0x0021 /* applications */);
               __config.getAdapter(Applications.class).write(__w, applications);
           }
           __w.endObject();
       }

       /**
        * Same member loop as the root reader, with one branch per child; a null clears the
        * matching field, and anything unmatched is skipped.
        */
       public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
           __r.beginObject();
           while (__r.hasNext()) {
               int __hash = __resolve.resolve(__r);
               boolean __notNull = __r.peek() != JsonToken.NULL;

               switch (__hash) {
                case 0x0009 /* time */:
                    if (__notNull) {
                        time = __config.getAdapter(Time.class).read(__r);
                   } else {
                       time = null;
                       __r.nextNull();
                   }
                   break;
   
                case 0x001c /* content */:
                    if (__notNull) {
                        content = __config.getAdapter(Content.class).read(__r);
                   } else {
                       content = null;
                       __r.nextNull();
                   }
                   break;

                // This code is skipped exactly as the default branch would skip it.
                case 0x001f:
                    __r.skipValue();
                    break;
   
                case 0x002d /* applications */:
                    if (__notNull) {
                        applications = __config.getAdapter(Applications.class).read(__r);
                   } else {
                       applications = null;
                       __r.nextNull();
                   }
                   break;
                                  
                default:
                   __r.skipValue();
                   break;
               }
           }
          __r.endObject();
       }



       /**
        * A primitive enabled flag plus a map from string keys to Boolean values.
        */
       public class Content {

           public boolean enabled;
           public Map<String,Boolean> allowedCategories;              
           
           /**
            * enabled is a primitive, so it is written on every call, before the map.
            */
           public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
               __w.beginObject();

               __idx.write(__w, 0x0012 /* enabled */);
               __w.value(enabled);
               if (this != allowedCategories) {
                   __idx.write(__w, 0x000c /* allowedCategories */);
                   // The anonymous TypeToken subclass keeps the type arguments that erasure would
                   // otherwise drop, so Gson picks a map adapter with Boolean values rather than a
                   // raw one.
                   __config.getAdapter(new TypeToken<Map<String,Boolean>>() {}).write(__w, allowedCategories);
               }

               __w.endObject();
           }

           /**
            * Reads enabled and allowedCategories in any order; unknown members are skipped, so
            * extra keys in the input do no harm.
            */
           public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
               __r.beginObject();
               while (__r.hasNext()) {
                   int __hash = __resolve.resolve(__r);
                   boolean __notNull = __r.peek() != JsonToken.NULL;

                   switch (__hash) {
                    // A JSON null leaves enabled at its previous value, since a primitive boolean
                    // cannot hold null; the null token is still consumed.
                    case 0x001b /* enabled */:
                        if (__notNull) {
                            // The Boolean adapter returns a boxed value that is unboxed into the
                            // primitive field.
                            enabled = __config.getAdapter(Boolean.class).read(__r);
                       } else {
                           __r.nextNull();
                       }
                       break;
       
                    case 0x000a /* allowedCategories */:
                        if (__notNull) {
                            // Built with the same TypeToken as the writer so the map read back has
                            // String keys and Boolean values.
                            allowedCategories = __config.getAdapter(new TypeToken<Map<String,Boolean>>() {}).read(__r);
                       } else {
                           allowedCategories = null;
                           __r.nextNull();
                       }
                       break;

                    case 0x000b:
                        __r.skipValue();
                        break;
                                      
                    default:
                       __r.skipValue();
                       break;
                   }
               }
              __r.endObject();
           }

       }

       /**
        * Time branch: a primitive switch plus quota and curfew children.
        */
       public class Time {

           public boolean enabled;
           public Quota quota;                                        
           public Curfew curfew;                                
           
          
           /**
            * Writes enabled first, then quota and curfew through the adapters __config returns for
            * their classes.
            */
           public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
               __w.beginObject();

               __idx.write(__w, 0x0012 /* enabled */);
               __w.value(enabled);
               if (this != (Object) quota) {
                   __idx.write(__w, 0x002e /* quota */);
                   __config.getAdapter(Quota.class).write(__w, quota);
               }
               if (this != (Object) curfew) {
                   __idx.write(__w, 0x001c /* curfew */);
                   __config.getAdapter(Curfew.class).write(__w, curfew);
               }

               __w.endObject();
           }

           /**
            * A null enabled keeps its prior value, while a null quota or curfew clears that field;
            * members may appear in any order.
            */
           public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
               __r.beginObject();
               while (__r.hasNext()) {
                   int __hash = __resolve.resolve(__r);
                   boolean __notNull = __r.peek() != JsonToken.NULL;

                   switch (__hash) {
                    case 0x000b:
                        __r.skipValue();
                        break;

                    case 0x001b /* enabled */:
                        if (__notNull) {
                            // Unboxed into the primitive field, as in Content.
                            enabled = __config.getAdapter(Boolean.class).read(__r);
                       } else {
                           __r.nextNull();
                       }
                       break;
       
                    case 0x0031 /* quota */:
                        if (__notNull) {
                            quota = __config.getAdapter(Quota.class).read(__r);
                       } else {
                           quota = null;
                           __r.nextNull();
                       }
                       break;
       
                    case 0x002b /* curfew */:
                        if (__notNull) {
                            curfew = __config.getAdapter(Curfew.class).read(__r);
                       } else {
                           curfew = null;
                           __r.nextNull();
                       }
                       break;
                                     
                    default:
                       __r.skipValue();
                       break;
                   }
               }
              __r.endObject();
           }


           /**
            * One flag plus one field per weekday, each named in lower-case English; getDay depends
            * on those exact field names.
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
               
    
               /**
                * Looks a day up by field name through reflection, so getDay("friday") returns the
                * friday field, which may itself be null. The lookup is case-sensitive: "Friday",
                * any other undeclared name, or a null name throws inside the try, prints a stack
                * trace and gives null. "enabled" names a boolean, so the cast fails and null comes
                * back as well.
                */
               public CurfewDay getDay(String day) {
                   CurfewDay d = null;
                   try {
                       // get(this) reads the field on this instance; the cast sits inside the try,
                       // so a type mismatch is caught along with a missing field.
                       d = (CurfewDay) Curfew.class.getDeclaredField(day).get(this);
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return d;
               }

               /**
                * Writes enabled, then Monday through Sunday in calendar order, each day through
                * the CurfewDay adapter from __config.
                */
               public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
                   __w.beginObject();

                   __idx.write(__w, 0x0012 /* enabled */);
                   __w.value(enabled);
                   if (this != (Object) monday) {
                       __idx.write(__w, 0x000d /* monday */);
                       __config.getAdapter(CurfewDay.class).write(__w, monday);
                   }
                   if (this != (Object) tuesday) {
                       __idx.write(__w, 0x0009 /* tuesday */);
                       __config.getAdapter(CurfewDay.class).write(__w, tuesday);
                   }
                   if (this != (Object) wednesday) {
                       __idx.write(__w, 0x0001 /* wednesday */);
                       __config.getAdapter(CurfewDay.class).write(__w, wednesday);
                   }
                   if (this != (Object) thursday) {
                       __idx.write(__w, 0x0025 /* thursday */);
                       __config.getAdapter(CurfewDay.class).write(__w, thursday);
                   }
                   if (this != (Object) friday) {
                       __idx.write(__w, 0x0030 /* friday */);
                       __config.getAdapter(CurfewDay.class).write(__w, friday);
                   }
                   if (this != (Object) saturday) {
                       __idx.write(__w, 0x0014 /* saturday */);
                       __config.getAdapter(CurfewDay.class).write(__w, saturday);
                   }
                   if (this != (Object) sunday) {
                       __idx.write(__w, 0x0029 /* sunday */);
                       __config.getAdapter(CurfewDay.class).write(__w, sunday);
                   }
                   __w.endObject();
               }

               /**
                * Each weekday member fills its own field; days missing from the input keep their
                * current value, so a partly filled week can result.
                */
               public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
                   __r.beginObject();
                   while (__r.hasNext()) {
                       int __hash = __resolve.resolve(__r);
                       boolean __notNull = __r.peek() != JsonToken.NULL;

                       switch (__hash) {
                        case 0x001b /* enabled */:
                            if (__notNull) {
                                // A null enabled is consumed without changing the field.
                                enabled = __config.getAdapter(Boolean.class).read(__r);
                           } else {
                               __r.nextNull();
                           }
                           break;
           
                        case 0x002c /* monday */:
                            if (__notNull) {
                                monday = __config.getAdapter(CurfewDay.class).read(__r);
                           } else {
                               monday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0017 /* tuesday */:
                            if (__notNull) {
                                tuesday = __config.getAdapter(CurfewDay.class).read(__r);
                           } else {
                               tuesday = null;
                               __r.nextNull();
                           }
                           break;
       
                        case 0x0030 /* wednesday */:
                            if (__notNull) {
                                wednesday = __config.getAdapter(CurfewDay.class).read(__r);
                           } else {
                               wednesday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0005 /* thursday */:
                            if (__notNull) {
                                thursday = __config.getAdapter(CurfewDay.class).read(__r);
                           } else {
                               thursday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0022 /* friday */:
                            if (__notNull) {
                                friday = __config.getAdapter(CurfewDay.class).read(__r);
                           } else {
                               friday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0014 /* saturday */:
                            if (__notNull) {
                                saturday = __config.getAdapter(CurfewDay.class).read(__r);
                           } else {
                               saturday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0018 /* sunday */:
                            if (__notNull) {
                                sunday = __config.getAdapter(CurfewDay.class).read(__r);
                           } else {
                               sunday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x000e:
                            __r.skipValue();
                            break;
                                
                        default:
                           __r.skipValue();
                           break;
                       }
                   }
                  __r.endObject();
               }

               /**
                * One day's entry, holding a list of Range values.
                */
               public class CurfewDay {
                   /**
                    * Vector's methods are synchronized; the field is null on a fresh instance and
                    * after a JSON null for ranges.
                    */
                   public Vector<Range> ranges;                

                   /**
                    * Writes a single ranges member; every element is serialised by the adapter
                    * __config returns for Range.
                    */
                   public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
                       __w.beginObject();

                       if (this != (Object) ranges) {
                           __idx.write(__w, 0x0015 /* ranges */);
                           // The TypeToken keeps the element type, so Gson serialises a Vector of
                           // Range rather than a raw collection.
                           __config.getAdapter(new TypeToken<Vector<Range>>() {}).write(__w, ranges);
                       }

                       __w.endObject();
                   }

                   /**
                    * Reads only the ranges member; any other member is skipped whole.
                    */
                   public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
                       __r.beginObject();
                       while (__r.hasNext()) {
                           int __hash = __resolve.resolve(__r);
                           boolean __notNull = __r.peek() != JsonToken.NULL;

                           switch (__hash) {
                            case 0x0001 /* ranges */:
                                if (__notNull) {
                                    ranges = __config.getAdapter(new TypeToken<Vector<Range>>() {}).read(__r);
                               } else {
                                   ranges = null;
                                   __r.nextNull();
                               }
                               break;

                            case 0x002a:
                                __r.skipValue();
                                break;
               
                            default:
                               __r.skipValue();
                               break;
                           }
                       }
                      __r.endObject();
                   }

                   /**
                    * A pair of ints, from and until; neither the reader nor the writer checks
                    * their order or bounds, so any int pair passes through.
                    */
                   public class Range {

                       public int from;
                       public int until;

                       /**
                        * Takes no Gson because both values are primitives written straight to __w;
                        * both members appear on every call, and Integer.valueOf routes them to the
                        * Number overload of value.
                        */
                       public final void writeJson(JsonWriter __w, IndexedWriter __idx) throws IOException {
                           __w.beginObject();

                           __idx.write(__w, 0x001f /* from */);
                           __w.value(Integer.valueOf(from));
                           __idx.write(__w, 0x0005 /* until */);
                           __w.value(Integer.valueOf(until));

                           __w.endObject();
                       }

                       /**
                        * Reads the two ints straight from the reader instead of through an
                        * adapter, so no Gson is needed.
                        */
                       public final void readJson(JsonReader __r, CodeResolver __resolve) throws IOException {
                           __r.beginObject();
                           while (__r.hasNext()) {
                               int __hash = __resolve.resolve(__r);
                               boolean __notNull = __r.peek() != JsonToken.NULL;

                               switch (__hash) {
                                case 0x0007:
                                    __r.skipValue();
                                    break;

                                case 0x0027 /* from */:
                                    if (__notNull) {
                                        try {
                                            // nextInt also accepts a string that parses as an int,
                                            // so "30" gives 30. A value such as 7.5, or one
                                            // outside int range, throws NumberFormatException,
                                            // which is rethrown as JsonSyntaxException so callers
                                            // see Gson's usual failure type; a boolean or object
                                            // token throws IllegalStateException, which passes
                                            // through unwrapped.
                                            from = __r.nextInt();
                                        } catch (NumberFormatException e) {
                                            throw new JsonSyntaxException(e);
                                        }
                                   } else {
                                       // A null keeps the previous from, which is 0 on a fresh
                                       // instance.
                                       __r.nextNull();
                                   }
                                   break;
                   
                                case 0x0010 /* until */:
                                    if (__notNull) {
                                        try {
                                            // Same parsing and wrapping as for from: "1200" gives
                                            // 1200, 12.5 fails with JsonSyntaxException.
                                            until = __r.nextInt();
                                        } catch (NumberFormatException e) {
                                            throw new JsonSyntaxException(e);
                                        }
                                    } else {
                                       __r.nextNull();
                                   }
                                   break;               
                               
                                    
                                default:
                                   __r.skipValue();
                                   break;
                               }
                           }
                          __r.endObject();
                       }

                   }
               }
           }

           /**
            * Mirrors Curfew field for field, and uses the same key codes in both directions, but
            * holds QuotaDay values.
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
    
    
               /**
                * Same reflective lookup as Curfew.getDay but on Quota's own fields:
                * getDay("sunday") returns sunday, while an undeclared name, a null name or
                * "enabled" prints a stack trace and yields null.
                */
               public QuotaDay getDay(String day) {
                   QuotaDay d = null;
                   try {
                       d = (QuotaDay) Quota.class.getDeclaredField(day).get(this);
                   } catch (Exception ex) {
                       ex.printStackTrace();
                   }
                   return d;
               }

               /**
                * Writes enabled, then Monday through Sunday, each day through the QuotaDay adapter
                * from __config.
                */
               public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
                   __w.beginObject();

                   __idx.write(__w, 0x0012 /* enabled */);
                   __w.value(enabled);
                   if (this != (Object) monday) {
                       __idx.write(__w, 0x000d /* monday */);
                       __config.getAdapter(QuotaDay.class).write(__w, monday);
                   }
                   if (this != (Object) tuesday) {
                       __idx.write(__w, 0x0009 /* tuesday */);
                       __config.getAdapter(QuotaDay.class).write(__w, tuesday);
                   }
                   if (this != (Object) wednesday) {
                       __idx.write(__w, 0x0001 /* wednesday */);
                       __config.getAdapter(QuotaDay.class).write(__w, wednesday);
                   }
                   if (this != (Object) thursday) {
                       __idx.write(__w, 0x0025 /* thursday */);
                       __config.getAdapter(QuotaDay.class).write(__w, thursday);
                   }
                   if (this != (Object) friday) {
                       __idx.write(__w, 0x0030 /* friday */);
                       __config.getAdapter(QuotaDay.class).write(__w, friday);
                   }
                   if (this != (Object) saturday) {
                       __idx.write(__w, 0x0014 /* saturday */);
                       __config.getAdapter(QuotaDay.class).write(__w, saturday);
                   }
                   if (this != (Object) sunday) {
                       __idx.write(__w, 0x0029 /* sunday */);
                       __config.getAdapter(QuotaDay.class).write(__w, sunday);
                   }
                   __w.endObject();
               }

               /**
                * Days absent from the input keep their current values; a null day clears that
                * field and a null enabled is consumed without change.
                */
               public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
                   __r.beginObject();
                   while (__r.hasNext()) {
                       int __hash = __resolve.resolve(__r);
                       boolean __notNull = __r.peek() != JsonToken.NULL;

                       switch (__hash) {
                        case 0x001b /* enabled */:
                            if (__notNull) {
                                enabled = __config.getAdapter(Boolean.class).read(__r);
                           } else {
                               __r.nextNull();
                           }
                           break;
           
                        case 0x002c /* monday */:
                            if (__notNull) {
                                monday = __config.getAdapter(QuotaDay.class).read(__r);
                           } else {
                               monday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0017 /* tuesday */:
                            if (__notNull) {
                                tuesday = __config.getAdapter(QuotaDay.class).read(__r);
                           } else {
                               tuesday = null;
                               __r.nextNull();
                           }
                           break;
       
                        case 0x0030 /* wednesday */:
                            if (__notNull) {
                                wednesday = __config.getAdapter(QuotaDay.class).read(__r);
                           } else {
                               wednesday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0005 /* thursday */:
                            if (__notNull) {
                                thursday = __config.getAdapter(QuotaDay.class).read(__r);
                           } else {
                               thursday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0022 /* friday */:
                            if (__notNull) {
                                friday = __config.getAdapter(QuotaDay.class).read(__r);
                           } else {
                               friday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0014 /* saturday */:
                            if (__notNull) {
                                saturday = __config.getAdapter(QuotaDay.class).read(__r);
                           } else {
                               saturday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x0018 /* sunday */:
                            if (__notNull) {
                                sunday = __config.getAdapter(QuotaDay.class).read(__r);
                           } else {
                               sunday = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x000e:
                            __r.skipValue();
                            break;
                                
                        default:
                           __r.skipValue();
                           break;
                       }
                   }
                  __r.endObject();
               }

               /**
                * One day's entry: an on/off flag and an int duration whose unit is not fixed by
                * this code.
                */
               public class QuotaDay {

                   public boolean enabled;
                   /**
                    * Not range-checked on read or write, so negative or zero values pass through
                    * unchanged.
                    */
                   public int duration;   

                   /**
                    * Takes no Gson: both members are primitives and are written on every call,
                    * enabled before duration.
                    */
                   public final void writeJson(JsonWriter __w, IndexedWriter __idx) throws IOException {
                       __w.beginObject();

                       __idx.write(__w, 0x0012 /* enabled */);
                       __w.value(enabled);
                       __idx.write(__w, 0x0007 /* duration */);
                       __w.value(Integer.valueOf(duration));

                       __w.endObject();
                   }

                   /**
                    * Uses the Gson only for enabled, through the Boolean adapter; duration is read
                    * with nextInt as in Range.
                    */
                   public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
                       __r.beginObject();
                       while (__r.hasNext()) {
                           int __hash = __resolve.resolve(__r);
                           boolean __notNull = __r.peek() != JsonToken.NULL;

                           switch (__hash) {
                            case 0x001b /* enabled */:
                                if (__notNull) {
                                    enabled = __config.getAdapter(Boolean.class).read(__r);
                               } else {
                                   __r.nextNull();
                               }
                               break;
               
                            case 0x0028 /* duration */:
                                if (__notNull) {
                                    try {
                                        // "45" gives 45 and 45.5 fails with JsonSyntaxException,
                                        // wrapped as in Range.
                                        duration = __r.nextInt();
                                    } catch (NumberFormatException e) {
                                        throw new JsonSyntaxException(e);
                                    }
                               } else {
                                   // A null keeps the previous duration, which is 0 on a fresh
                                   // instance.
                                   __r.nextNull();
                               }
                               break;

                            case 0x002a:
                                __r.skipValue();
                                break;
                                
                            default:
                               __r.skipValue();
                               break;
                           }
                       }
                      __r.endObject();
                   }

               }

           }

       }

       /**
        * Wrapper whose only child is the control settings.
        */
       public class Applications {

           public Control control;   
           
           /**
            * Writes control through the adapter __config returns for Control.
            */
           public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
               __w.beginObject();

               if (this != (Object) control) {
                   __idx.write(__w, 0x0026 /* control */);
                   __config.getAdapter(Control.class).write(__w, control);
               }

               __w.endObject();
           }

           /**
            * A null control clears the field; every other member is skipped.
            */
           public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
               __r.beginObject();
               while (__r.hasNext()) {
                   int __hash = __resolve.resolve(__r);
                   boolean __notNull = __r.peek() != JsonToken.NULL;

                   switch (__hash) {
                    case 0x000b:
                        __r.skipValue();
                        break;

                    case 0x0029 /* control */:
                        if (__notNull) {
                            control = __config.getAdapter(Control.class).read(__r);
                       } else {
                           control = null;
                           __r.nextNull();
                       }
                       break;
                                    
                    default:
                       __r.skipValue();
                       break;
                   }
               }
              __r.endObject();
           }

           /**
            * A primitive enabled flag, a string-keyed map of ControlApp entries and the
            * allow_unknown flag.
            */
           public class Control {
               public Map<String,ControlApp> map;
               public boolean enabled;
               public boolean allow_unknown;                 

               /**
                * Writes enabled, map and allow_unknown in that order; both booleans appear on
                * every call.
                */
               public final void writeJson(Gson __config, JsonWriter __w, IndexedWriter __idx) throws IOException {
                   __w.beginObject();

                   __idx.write(__w, 0x0012 /* enabled */);
                   __w.value(enabled);
                   if (this != map) {
                       __idx.write(__w, 0x0003 /* map */);
                       // The TypeToken keeps the ControlApp value type, so each map value is
                       // serialised with the adapter for ControlApp.
                       __config.getAdapter(new TypeToken<Map<String,ControlApp>>() {}).write(__w, map);
                   }
                   __idx.write(__w, 0x0020 /* allow_unknown */);
                   __w.value(allow_unknown);                    

                   __w.endObject();
               }

               /**
                * The two booleans keep their previous values on a JSON null; a null map clears the
                * field.
                */
               public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
                   __r.beginObject();
                   while (__r.hasNext()) {
                       int __hash = __resolve.resolve(__r);
                       boolean __notNull = __r.peek() != JsonToken.NULL;

                       switch (__hash) {
                        case 0x001b /* enabled */:
                            if (__notNull) {
                                enabled = __config.getAdapter(Boolean.class).read(__r);
                           } else {
                               __r.nextNull();
                           }
                           break;
       
                        case 0x0003 /* map */:
                            if (__notNull) {
                                // Read with the same TypeToken as the writer, so the values come
                                // back as ControlApp instances.
                                map = __config.getAdapter(new TypeToken<Map<String,ControlApp>>() {}).read(__r);
                           } else {
                               map = null;
                               __r.nextNull();
                           }
                           break;

                        case 0x000e:
                            __r.skipValue();
                            break;

                        case 0x001d /* allow_unknown */:
                            if (__notNull) {
                                allow_unknown = __config.getAdapter(Boolean.class).read(__r);
                           } else {
                               __r.nextNull();
                           }
                           break;

                        default:
                           __r.skipValue();
                           break;
                       }
                   }
                  __r.endObject();
               }

           /**
            * One entry of the control map: two booleans and a string identifier.
            */
           public class ControlApp {

               public boolean allowed;
               public boolean time_limited;
               /**
                * Gives Gson's reflective handling the JSON name package, which Java cannot use as
                * a field name because it is a reserved word.
                */
               @SerializedName(value = "package")
               public String packageId; 
           
               /**
                * Writes package first, then allowed and time_limited; JsonWriter.value(String)
                * emits a JSON null when packageId is null.
                */
               public final void writeJson(JsonWriter __w, IndexedWriter __idx) throws IOException {
                   __w.beginObject();

                   if (this != (Object) packageId) {
                       __idx.write(__w, 0x002f /* package */);
                       __w.value(packageId);
                   }
                   __idx.write(__w, 0x0008 /* allowed */);
                   __w.value(allowed);
                   __idx.write(__w, 0x0027 /* time_limited */);
                   __w.value(time_limited);
                
                   __w.endObject();
               }

               /**
                * Reads the three members in any order; the two booleans keep their prior values on
                * null, while a null package clears the field.
                */
               public final void readJson(Gson __config, JsonReader __r, CodeResolver __resolve) throws IOException {
                   __r.beginObject();
                   while (__r.hasNext()) {
                       int __hash = __resolve.resolve(__r);
                       boolean __notNull = __r.peek() != JsonToken.NULL;

                       switch (__hash) {
                        case 0x0012 /* package */:
                            if (__notNull) {
                                // A boolean token is kept as its text, so "package": true stores
                                // "true". Any other token goes to nextString, which returns a
                                // number as its literal text (42 becomes "42") and throws
                                // IllegalStateException on an object or array.
                                if (__r.peek() != JsonToken.BOOLEAN)
                                    packageId = __r.nextString();
                                else
                                    packageId = Boolean.toString(__r.nextBoolean());
                            } else {
                               packageId = null;
                               __r.nextNull();
                            }
                            break;
           
                        case 0x001e /* allowed */:
                            if (__notNull) {
                                // Unboxed into the primitive field; a null leaves allowed
                                // unchanged.
                                allowed = __config.getAdapter(Boolean.class).read(__r);
                           } else {
                               __r.nextNull();
                           }
                           break;
        
                        case 0x0019 /* time_limited */:
                            if (__notNull) {
                                // Unboxed into the primitive field; a null leaves time_limited
                                // unchanged.
                                time_limited = __config.getAdapter(Boolean.class).read(__r);
                           } else {
                               __r.nextNull();
                           }
                           break;

                        case 0x002a:
                            __r.skipValue();
                            break;
                                     
                        default:
                           __r.skipValue();
                           break;
                       }
                   }
                  __r.endObject();
               }
           }
           }
       }
    }

}
