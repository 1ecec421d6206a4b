/*
 * Gives reflective access to server internals for a Bukkit player and checks that this class's jar
 * and static fields match each other. The static initializer runs first: it builds the shared
 * strings table, reads the package version from ServerInfo, and resolves getHandleMethod and
 * lookupMethod. Class names are built from a prefix, that version and a simple name, and
 * NameResolver maps each class and method name before lookup. The private verify and match methods
 * read text entries out of the jar that holds a given class. They compare values from those
 * entries with static String fields that carry a hash of the class name.
 */
package com.welvinia.dontthrowit.bridge.reflect;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.base.ReflectionBase;
import com.welvinia.dontthrowit.hooks.NameResolver;
import com.welvinia.dontthrowit.core.bridge.server.ServerInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.security.CodeSource;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

import org.bukkit.entity.Player;

/**
 * Every member is static. Lookups that fail leave their Method field null, and the public methods
 * then return null.
 */
public class ReflectiveBridge extends ReflectionBase {
   public static boolean enabled;
   private static String basePackage;
   private static Method getHandleMethod;
   /**
    * Decoded once in the static initializer and read by index everywhere else, so it must be set
    * before basePackage and the class loads that use it.
    */
   private static final String[] strings;
   private static Method lookupMethod;
   /**
    * Every line that matchesResource accepts is checked against these names; a hit rejects the
    * match.
    */
   private static String[] lookupNames;

   public static Object getHandle(Player player) {
      try {
         // If the static initializer failed to resolve the method, this throws a
         // NullPointerException, which is caught below, so the caller gets null.
         return getHandleMethod.invoke(player);
      } catch (Exception e) {
         if (DebugLog.verbose) {
            e.printStackTrace();
         }

         return null;
      }
   }

   public static Class loadNmsClass(String className) {
      try {
         // Class.forName initializes the class it loads, so its static initializer runs here. The
         // name joins a prefix from the strings table, basePackage and className before
         // NameResolver maps it.
         return Class.forName(NameResolver.mapClassName(strings[3] + basePackage + "" + className));
      } catch (Exception e) {
         if (DebugLog.verbose) {
            e.printStackTrace();
         }

         return null;
      }
   }

   public static Class loadCraftClass(String className) {
      try {
         return Class.forName(NameResolver.mapClassName(strings[59] + basePackage + "" + className));
      } catch (Exception e) {
         if (DebugLog.verbose) {
            e.printStackTrace();
         }

         return null;
      }
   }

   // Scans the class's jar entry; the value between markers[1] and markers[2] counts only if a line holds markers[0].
   private static String findResourceValue(Class clazz, String... markers) {
      String value = null;
      boolean markerFound = false;

      try {
         // Reads the jar entry for this class's own path plus the suffix in strings[52];
         // openJarResource finds the entry by name and does not use the URL.
         BufferedReader reader = openJarResource(clazz, clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[52]));
         if (reader != null) {
            String line;
            while ((line = reader.readLine()) != null) {
               if (line.contains(markers[0])) {
                  markerFound = true;
               }

               if (!line.contains(markers[1])) {
                  continue;
               }

               if (!line.contains(markers[2])) {
                  continue;
               }

               int start = line.indexOf(markers[1]) + markers[1].length();
               // A later matching line overwrites the value, so the last line holding both
               // delimiters wins.
               value = line.substring(start, line.indexOf(markers[2]));
            }
         }

         // When no entry was found the reader is null; the exception is caught and markerFound
         // stays false, so the method returns null.
         reader.close();
      } catch (Exception e) {
         if (DebugLog.verbose) {
            e.printStackTrace();
         }
      }

      // A value is returned only if some line, before or after it, contained the first marker.
      return markerFound ? value : null;
   }

   private static BufferedReader openJarResource(Class classToLocate, URL resourceUrl) {
      BufferedReader reader = null;
      String entryName = classToLocate.getName().replace('.', '/') + strings[52];

      try {
         CodeSource codeSource = classToLocate.getProtectionDomain().getCodeSource();
         if (codeSource == null) {
            return reader;
         }

         URL location = codeSource.getLocation();
         File file = new File(location.toURI());
         JarFile jarFile = new JarFile(new File(location.toURI()));
         // The entry is found by walking a JarInputStream over the file and then read through
         // JarFile. A missing code source, a missing entry or any exception gives null.
         JarInputStream stream = new JarInputStream(new FileInputStream(file));

         JarEntry entry;
         do {
            entry = stream.getNextJarEntry();
            if (entry == null) {
               return reader;
            }
         } while (!entry.getName().equals(entryName));

         reader = new BufferedReader(new InputStreamReader(jarFile.getInputStream(entry)));
      } catch (Exception e) {
      }

      return reader;
   }

   private static boolean verifyStaticField(Class clazz, String fieldName, Class... others) {
      String[] markers = new String[]{strings[29], strings[2], strings[19], strings[27]};
      String expected = findResourceValue(clazz, markers);
      boolean result = true;
      // The decimal hashCode of the class name, which can start with a minus sign, is removed from
      // each field value before comparing.
      String hash = "" + clazz.getName().hashCode();

      // Returns false on the first field that differs from a non-null expected value, or on any
      // read or cast failure. When expected is null, each field only has to be a readable String.
      // An empty others array gives true.
      for (Class other : others) {
         try {
            String value = ((String) findField(other, fieldName, true).get(null)).replace(hash, "");
            if (expected == null) {
               continue;
            }

            if (value.equals(expected)) {
               continue;
            }

            result = false;
         } catch (Exception e) {
            return false;
         }

         return result;
      }

      return result;
   }

   // Strips the numeric prefix (hash times multiplier) and the trailing hash from a static string field.
   private static String readFieldValue(Class clazz, String fieldName, String hash, int multiplier) {
      String result;

      try {
         Field field = findField(clazz, fieldName, true);
         field.setAccessible(true);
         String raw = (String) field.get(null);
         long prefix = Long.parseLong(hash) * multiplier;
         // Example: hash "123" and multiplier 2 give prefix 246, so raw "246abc123" yields "abc".
         // Parsing the int hash as a long keeps hash times multiplier from overflowing. A raw
         // value too short for the prefix or without the hash throws, which gives null.
         result = raw.substring(("" + prefix).length(), raw.lastIndexOf(hash));
      } catch (Exception e) {
         if (DebugLog.verbose) {
            e.printStackTrace();
         }

         result = null;
      }

      return result;
   }

   private static boolean verifyClassFields(Class clazz, String fieldName, Class... others) {
      String[] markers = new String[]{strings[13], strings[20], strings[9], strings[57]};
      String expected = findResourceValue(clazz, markers);
      String hash = "" + clazz.getName().hashCode();
      // The class's own field uses multiplier 1 and must equal the value read from the jar entry.
      String own = readFieldValue(clazz, fieldName, hash, 1);
      if (own == null || expected == null || !expected.equals(own)) {
         return false;
      }

      // Each further class must carry the prefix with the next multiplier in argument order (2, 3,
      // …), so reordering others changes the result.
      int multiplier = 2;
      for (Class other : others) {
         String value = readFieldValue(other, fieldName, hash, multiplier);
         if (value == null) {
            return false;
         }

         if (!value.equals(own)) {
            return false;
         }

         ++multiplier;
      }

      return true;
   }

   private static int parseIntOrZero(String text) {
      int value = 0;

      // Any parse failure, including null text, leaves 0.
      try {
         value = Integer.parseInt(text);
      } catch (Throwable e) {
      }

      return value;
   }

   private static boolean matchesResource(Class clazz, String key, String value, String... markers) {
      boolean nameFound = false;
      boolean partsFound = false;
      Method method = null;
      String methodName = markers[0];
      String first = markers[1];
      String second = markers[2];
      String third = markers[3];
      parseIntOrZero(first);
      parseIntOrZero(second);
      parseIntOrZero(third);

      try {
         Class[] noParams = new Class[0];
         // Looks for a no-argument method declared on clazz itself. If it is not found, method
         // stays null and the method can only return false.
         Method declared = clazz.getDeclaredMethod(NameResolver.mapMethodName(methodName, clazz, noParams), noParams);
         declared.setAccessible(true);
         method = declared;
      } catch (Throwable e) {
         e.printStackTrace();
      }

      try {
         BufferedReader reader = openJarResource(clazz, clazz.getResource('/' + clazz.getName().replace('.', '/') + strings[10]));
         if (reader != null) {
            String line = reader.readLine();

            while (line != null) {
               nameFound = nameFound || line.contains(methodName);
               if (line.contains(first) && line.contains(second) && line.contains(third)) {
                  partsFound = true;
               }

               // The scan stops at the first line where both flags are set. If that line also
               // holds any lookup name, partsFound is cleared and the match fails.
               if (nameFound && partsFound) {
                  // The first lookup name is skipped when the method could not be resolved.
                  for (int i = method != null ? 0 : 1; i < lookupNames.length; ++i) {
                     if (line.contains(lookupNames[i])) {
                        partsFound = false;
                        break;
                     }
                  }
                  break;
               }

               line = reader.readLine();
            }

            reader.close();
         }
      } catch (Exception e) {
      }

      boolean result = nameFound && partsFound;
      if (result && method != null) {
         try {
            // invoke with a null target needs a static method; any exception the method throws
            // turns the result into false.
            method.invoke(null);
            return result;
         } catch (Throwable e) {
            return false;
         }
      }

      return false;
   }

   public static Object invokeLookup(String name) {
      if (lookupMethod == null) {
         return null;
      }

      try {
         // Concatenation turns a null name into the string "null" instead of passing null.
         return lookupMethod.invoke(null, "" + name + "");
      } catch (InvocationTargetException | IllegalAccessException e) {
         if (e instanceof InvocationTargetException) {
            ((InvocationTargetException) e).getTargetException().printStackTrace();
            return null;
         }

         e.printStackTrace();
         return null;
      }
   }

   static {
      String[] decoded = new String[62];
      int count = 0;
      String data = "";
      int dataLength = "".length();
      char chunkLength = '\b';
      int pos = -1;
      boolean secondBlock = false;

      // Each chunk is XOR-decoded with a repeating seven-value key; the char after a chunk gives the next chunk's length.
      while (true) {
         ++pos;
         char[] chars = data.substring(pos, pos + chunkLength).toCharArray();
         int index = 0;

         do {
            int key;
            switch (index % 7) {
            case 0:
               key = 91;
               break;
            case 1:
               key = 8;
               break;
            case 2:
               key = 56;
               break;
            case 3:
               key = 43;
               break;
            case 4:
               key = 12;
               break;
            case 5:
               key = 55;
               break;
            default:
               key = 93;
            }

            chars[index] = (char) (chars[index] ^ key);
            ++index;
         } while (index < chars.length);

         // interned so each table entry shares the JVM's single instance of equal strings.
         decoded[count++] = new String(chars).intern();
         if ((pos += chunkLength) < dataLength) {
            chunkLength = data.charAt(pos);
            continue;
         }

         // After the first data block is used up, the state is reset for a second block, and the
         // loop ends when that one is exhausted.
         if (secondBlock) {
            break;
         }

         data = "";
         dataLength = "".length();
         chunkLength = '\b';
         pos = -1;
         secondBlock = true;
      }

      strings = decoded;
      // Must come after strings is set and before the loads below, which both read basePackage.
      basePackage = ServerInfo.getPackageVersion();

      try {
         Class handleOwner = loadCraftClass(strings[45]);
         Class[] noParams = new Class[0];
         getHandleMethod = handleOwner.getMethod(NameResolver.mapMethodName(strings[14], handleOwner, noParams), noParams);
      } catch (Exception e) {
         e.printStackTrace();
      }

      lookupNames = new String[]{strings[61], strings[28], strings[12], strings[46], strings[32], strings[47], strings[50], strings[26], strings[21], strings[17], strings[30], strings[42], strings[37], strings[43], strings[15], strings[39], strings[49], strings[53], strings[35], strings[54], strings[25], strings[36], strings[38], strings[23], strings[56], strings[4], strings[24], strings[40], strings[44], strings[11], strings[51], strings[0], strings[58], strings[22], strings[48], strings[1], strings[33], strings[16], strings[7], strings[34], strings[60], strings[8], strings[41], strings[31], strings[6], strings[5]};

      try {
         // Only loaded for class initialization; the returned Class is not kept.
         loadNmsClass(strings[55]);
         Class lookupOwner = loadNmsClass(strings[18]);
         Class[] stringParam = new Class[]{String.class};
         // Resolves a declared method taking one String on the looked-up class. Any failure is
         // swallowed and leaves lookupMethod null, which invokeLookup checks for.
         lookupMethod = lookupOwner.getDeclaredMethod(NameResolver.mapMethodName("", lookupOwner, stringParam), stringParam);
      } catch (Throwable e) {
      }
   }
}
