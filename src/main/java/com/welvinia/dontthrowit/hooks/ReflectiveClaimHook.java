/*
 * Answers land-claim questions (build access, membership, owners, members, protected chunks) by
 * calling another plugin's API purely through reflection. Class and method names come from the
 * lookupNames table built once in the static initializer, and initReflection turns them into the
 * static Class, Method and Constructor handles on first use. Each query calls initReflection
 * first, usually wraps the Bukkit Location with the reflected region constructor, and reaches a
 * shared manager or server object through static getters called with a null receiver. Query
 * failures are caught, so callers get an empty list or true instead of an exception.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.config.Settings;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Player;

class ReflectiveClaimHook extends ProtectionHook {
  /**
   * Set by initReflection after its first attempt, even a failed one, so the reflective lookups
   * run at most once.
   */
  private static boolean initialized;
  private static Class apiClass;
  private static Method canBuildMethod;
  private static Class regionClass;
  private static Method getWorldMethod;
  private static Method getXMethod;
  private static Method getZMethod;
  private static Constructor regionConstructor;
  private static Class managerClass;
  private static Method getManagerMethod;
  private static Method getRegionMethod;
  private static Method getRegionsMethod;
  private static Method getServerMethod;
  private static Method getOwnerIdMethod;
  private static Method getMemberByNameMethod;
  private static Class memberClass;
  private static Method getMemberMethod;
  private static Class playerHolderClass;
  private static Method getPlayerMethod;
  private static Class pluginClass;
  private static Method getPluginInstanceMethod;
  private static Method getMemberByPlayerMethod;
  private static Method getMembersMethod;
  private static Method getBukkitPlayerMethod;
  private static Method getUuidStringMethod;
  private static Class lookupClass;
  private static Method lookupMethod;
  private static Method getMemberAtMethod;
  /**
   * Holds 33 entries read by fixed index; each index must match the slot it was decoded into.
   */
  private static final String[] lookupNames;

  static {
    String[] names = new String[33];
    int count = 0;
    String lookupString = "";
    int lookupCount = lookupString.length();
    // Length of the first entry of the first block; every later entry's length comes from the
    // character just before it.
    int lKey = 10;
    int lI = -1;
    boolean lastPart = false;
    char lXor;
    while (true) {
      lI++;
      // For example, lI becomes 0 on the first pass, so the first entry covers characters 0 to 9.
      char[] lChars = lookupString.substring(lI, lI + lKey).toCharArray();
      int lLen = lChars.length;
      int lK = 0;
      // the first character is always decoded
      do {
        // The key cycles every 7 characters and restarts at 0 for each entry; position 6 falls to
        // the default.
        switch (lK % 7) {
          default:
            lXor = 98;
            break;
          case 0:
            lXor = 105;
            break;
          case 1:
            lXor = 80;
            break;
          case 2:
            lXor = 98;
            break;
          case 3:
            lXor = 108;
            break;
          case 4:
            lXor = 122;
            break;
          case 5:
            lXor = 18;
            break;
        }
        lChars[lK] = (char) (lChars[lK] ^ lXor);
        lK++;
      } while (lK < lLen);
      names[count++] = new String(lChars).intern();
      // After the first entry lI is 10, the length character of the next entry; the increment at
      // the top of the loop then skips past it to 11.
      lI += lKey;
      if (lI < lookupCount) {
        // every further entry is prefixed by its length
        lKey = lookupString.charAt(lI);
        continue;
      }
      // The table is filled from two blocks in turn; the second one ends the loop.
      if (lastPart) {
        break;
      }
      // go on with the second encoded block
      lastPart = true;
      lookupString = "";
      lookupCount = lookupString.length();
      // The second block's first entry is 11 characters long, again without a length prefix.
      lKey = 11;
      lI = -1;
    }
    lookupNames = names;
    initialized = false;
  }

  @Override
  boolean registerIfEnabled(List<ProtectionHook> hookList) {

    // Whether the hook is added depends on this check and on the version prefix test below.
    boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled(lookupNames[4]);
    if (Settings.debug) {
      return enabled;
    }
    if (!enabled) {
      return false;
    }
    // The version is read from the plugin at index 8, which is a different table slot from the
    // enabled check.
    String ver = Bukkit.getServer().getPluginManager().getPlugin(lookupNames[8]).getDescription().getVersion();
    if (!ver.startsWith(lookupNames[27])) {
      return false;
    }
    hookList.add(this);
    return true;
  }

  /**
   * Order matters: getRegionMethod needs regionClass and getRegionsMethod needs memberClass, so
   * those classes are resolved first. If any step throws, the remaining handles stay null and are
   * never retried. Later invoke calls on a null handle then throw NullPointerException, which the
   * query methods catch.
   */
  static void initReflection() {
    if (initialized) {
      return;
    }

    try {
      apiClass = Class.forName(lookupNames[14]);
      // Resolved as a static method: canAccess invokes it with a null receiver, a permission
      // string from the table and false.
      canBuildMethod = apiClass.getMethod(lookupNames[9], Player.class, Location.class, String.class, Boolean.TYPE);

      memberClass = Class.forName(lookupNames[21]);
      getMemberMethod = memberClass.getMethod(lookupNames[23]);

      regionClass = Class.forName(lookupNames[24]);
      getWorldMethod = regionClass.getMethod(lookupNames[3]);
      getXMethod = regionClass.getMethod(lookupNames[30]);
      getZMethod = regionClass.getMethod(lookupNames[28]);
      regionConstructor = regionClass.getConstructor(Location.class);

      managerClass = Class.forName(lookupNames[29]);
      getManagerMethod = managerClass.getMethod(lookupNames[17]);
      getRegionMethod = managerClass.getMethod(lookupNames[15], regionClass);
      getRegionsMethod = managerClass.getMethod(lookupNames[11], memberClass);

      Class serverClass = Class.forName(lookupNames[10]);
      getServerMethod = serverClass.getMethod(lookupNames[16]);
      getOwnerIdMethod = serverClass.getMethod(lookupNames[22]);
      getMemberByNameMethod = serverClass.getMethod(lookupNames[7], String.class);

      playerHolderClass = Class.forName(lookupNames[25]);
      getPlayerMethod = playerHolderClass.getMethod(lookupNames[0]);

      pluginClass = Class.forName(lookupNames[19]);
      getPluginInstanceMethod = pluginClass.getMethod(lookupNames[16]);
      getMemberByPlayerMethod = pluginClass.getMethod(lookupNames[18], Player.class);

      lookupClass = Class.forName(lookupNames[26]);
      getMembersMethod = memberClass.getMethod(lookupNames[31]);
      getBukkitPlayerMethod = playerHolderClass.getMethod(lookupNames[32]);
      getUuidStringMethod = playerHolderClass.getMethod(lookupNames[2]);

      lookupMethod = lookupClass.getMethod(lookupNames[13], Class.class, String.class);
      getMemberAtMethod = memberClass.getMethod(lookupNames[1], regionClass);
    } catch (Exception ex) {
      ex.printStackTrace();
    }

    initialized = true;
  }

  @Override
  String getName() {
    return lookupNames[5];
  }

  @Override
  boolean hasAccess(Player player, Location location, int type, byte damage) {
    // Delegates unchanged, so both checks share the same reflective call and the same fallback.
    return canAccess(player, location, type, damage);
  }

  @Override
  boolean canAccess(Player player, Location loc, int type, byte damage) {

    initReflection();
    try {
      // The boxed Boolean is unboxed; a null result would throw and be handled by the catch below.
      return (Boolean) canBuildMethod.invoke(null, player, loc, lookupNames[6], false);
    }
    catch (Exception | Error ex) {
      if (Settings.debug) {
        return DebugLog.verbose;
      }
      if (DebugLog.verbose) {
        ex.printStackTrace();
      }
    }
    // allow the action when the lookup fails
    return true;
  }

  @Override
  boolean isMember(Player user, Location location) {

    initReflection();
    try {
      // Returns true only when the region found at the location equals the server's owner id. Any
      // failure falls through to return true, unless debug is on.
      return getRegionMethod.invoke(getManagerMethod.invoke(null), regionConstructor.newInstance(location)).equals(getOwnerIdMethod.invoke(getServerMethod.invoke(null)));
    }
    catch (Exception | Error ex)
    {
      if (Settings.debug) {
        return DebugLog.verbose;
      }
      if (DebugLog.verbose) {
        ex.printStackTrace();
      }
    }
    return true;
  }

  /**
   * Turns a region object into a Bukkit chunk from its world and its X and Z values. Any failure
   * is printed and yields null, which callers add to their lists unchecked.
   */
  private static Chunk toChunk(Object regionObj)
    throws IllegalStateException
  {
    try
    {
      World world = (World)getWorldMethod.invoke(regionObj);
      // The reflected getter returns a Long that is narrowed to int, so only the low 32 bits
      // survive; 5L becomes 5.
      Integer lowerX = Integer.valueOf((int)((Long)getXMethod.invoke(regionObj)).longValue());
      Integer lowerZ;
      if (Settings.debug) {
        lowerZ = lowerX;
      } else {
        if (lowerX == null) {
          throw new IllegalStateException(lookupNames[12]);
        }
        lowerZ = Integer.valueOf((int)((Long)getZMethod.invoke(regionObj)).longValue());
      }
      if (lowerZ == null) {
        throw new IllegalStateException(lookupNames[20]);
      }
      // The narrowed values are used directly as chunk coordinates.
      return world.getChunkAt(lowerX.intValue(), lowerZ.intValue());
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }
    return null;
  }

  @Override
  List<Chunk> getChunks(Location location, boolean includeNeighbors)
  {
    initReflection();
    List<Chunk> protectedChunks = new ArrayList<>();
    try
    {
      // Looks up the region at the location, then asks the manager for every region tied to it;
      // each is mapped through toChunk.
      Object region = getRegionMethod.invoke(getManagerMethod.invoke(null), regionConstructor.newInstance(location));
      Set regions = (Set)getRegionsMethod.invoke(getManagerMethod.invoke(null), region);
      // Chunks collected before a failure stay in the returned list.
      for (Object rr : regions)
      {
        protectedChunks.add(toChunk(rr));
        if (Settings.debug) {
          break;
        }
      }
    }
    catch (Exception | Error ex)
    {
      if (DebugLog.verbose) {
        ex.printStackTrace();
      }
    }
    return protectedChunks;
  }

  @Override
  List<UUID> getOwnerIds(Location location)
  {
    initReflection();
    List<UUID> ret = new ArrayList<>();
    try
    {
      // Gives at most one UUID: the region owner's Bukkit player id. A null owner or a non-Player
      // result throws and leaves the list empty.
      Object loc = regionConstructor.newInstance(location);
      Object owner = getMemberMethod.invoke(getRegionMethod.invoke(getManagerMethod.invoke(null), loc));
      ret.add(((Player)getBukkitPlayerMethod.invoke(owner)).getUniqueId());
    }
    catch (Exception | Error ex)
    {
      if (DebugLog.verbose) {
        ex.printStackTrace();
      }
    }
    return ret;
  }

  @Override
  List<UUID> getOwnerIdsByName(String playerName)
  {
    initReflection();
    List<UUID> ret = new ArrayList<>();
    try
    {
      Object server = getServerMethod.invoke(null);
      // The owner comes from the member found by name through the server singleton.
      Object owner = getMemberMethod.invoke(getMemberByNameMethod.invoke(server, playerName));
      ret.add(((Player)getBukkitPlayerMethod.invoke(owner)).getUniqueId());
    }
    catch (Exception | Error ex)
    {
      if (DebugLog.verbose) {
        ex.printStackTrace();
      }
    }
    return ret;
  }

  @Override
  List<UUID> getMemberIds(Location location)
  {
    initReflection();
    List<UUID> ret = new ArrayList<>();
    try
    {
      Object loc = regionConstructor.newInstance(location);
      Object region = getRegionMethod.invoke(getManagerMethod.invoke(null), loc);
      // Each member's UUID is parsed from a string. A malformed string throws
      // IllegalArgumentException, and the method returns the ids gathered before it.
      Set members = (Set)getMembersMethod.invoke(region);
      for (Object mem : members)
      {
        UUID memberUuid = UUID.fromString((String)getUuidStringMethod.invoke(mem));
        ret.add(memberUuid);
        if (Settings.debug) {
          break;
        }
      }
    }
    catch (Exception | Error ex)
    {
      if (DebugLog.verbose) {
        ex.printStackTrace();
      }
    }
    return ret;
  }

  @Override
  List<UUID> getMemberIdsByPlayer(Player player)
  {

    initReflection();
    List<UUID> ret = new ArrayList<>();
    try {
      // The static lookup of the player's member record takes a null receiver. Only Exception is
      // caught here, so an Error propagates, unlike in the methods above, and nothing is printed.
      Object pl = getMemberByPlayerMethod.invoke(null, player);

      Object il = getPlayerMethod.invoke(pl);
      Set ml = (Set)getMembersMethod.invoke(il);
      for (Object m : ml)
      {
        UUID memberUuid = UUID.fromString((String)getUuidStringMethod.invoke(m));
        ret.add(memberUuid);
        if (Settings.debug) {
          break;
        }
      }
    }
    catch (Exception localException)
    {
    }
    return ret;
  }

  @Override
  List<UUID> getMemberIdsByName(String playerName)
  {
    initReflection();
    List<UUID> ret = new ArrayList<>();
    try
    {
      Object server = getServerMethod.invoke(null);
      // An unknown name yields whatever getMemberByNameMethod returns. A null there makes the next
      // invoke throw, and the method returns an empty list.
      Object member = getMemberByNameMethod.invoke(server, playerName);

      Set members = (Set)getMembersMethod.invoke(member);
      for (Object mem : members)
      {
        UUID memberUuid = UUID.fromString((String)getUuidStringMethod.invoke(mem));
        ret.add(memberUuid);
        if (Settings.debug) {
          break;
        }
      }
    }
    catch (Exception localException) {}
    return ret;
  }
}
