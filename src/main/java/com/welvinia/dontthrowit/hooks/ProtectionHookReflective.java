/*
 * Answers build-permission and membership queries for a second protection plugin purely through
 * reflection, using a string table that its static initializer decodes once at class load.
 * registerIfEnabled adds the hook to the caller's list only when that plugin is enabled. canAccess
 * resolves the plugin's API class, an enum of action kinds and a static permission method taking
 * that enum, then picks one constant by name and passes the player, location, id and data through.
 * isMember asks whether a static lookup finds anything at the location; the other queries return
 * fixed results, two of them null.
 */
package com.welvinia.dontthrowit.hooks;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.bukkit.Bukkit;
import org.bukkit.Chunk;
import org.bukkit.Location;
import org.bukkit.entity.Player;

import com.welvinia.dontthrowit.core.DebugLog;
import com.welvinia.dontthrowit.core.config.Settings;

class ProtectionHookReflective extends ProtectionHook
{
    @Override
    String getName() {
        return ProtectionHookReflective.strings[8];
    }


    @Override
    boolean registerIfEnabled( List< ProtectionHook > list )
    {
        boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled( ProtectionHookReflective.strings[10] );
        // With Settings.debug set, the enabled state is reported but the hook is not added to the
        // list.
        if( Settings.debug )
        {
            return enabled;
        }
        if( enabled )
        {
            list.add( this );
            return true;
        }
        return false;
    }


    @Override
    boolean hasAccess( Player p, Location loc, int id, byte data )
    {
        // Shares canAccess's rule, so both entry points always agree.
        return canAccess( p, loc, id, data );
    }


    @Override
    boolean canAccess( Player p, Location loc, int id, byte data )
    {
        boolean result = false;

        try
        {
            Class< ? > api = Class.forName( ProtectionHookReflective.strings[1] );

            Class< ? > actionType = Class.forName( ProtectionHookReflective.strings[5] );
            // A no-argument method called on each enum constant supplies the name compared below.
            Method getAction = actionType.getMethod( ProtectionHookReflective.strings[7] );
            // The parameter list must match exactly, with primitive int and byte and the enum type
            // last, or getMethod throws and the catch grants access.
            Method canBuild = api.getMethod( ProtectionHookReflective.strings[6], new Class< ? >[]
            { Player.class, Location.class, int.class, byte.class, actionType } );

            /* Only checks that this lookup method exists; fails the check otherwise */
            Class.forName( ProtectionHookReflective.strings[2] ).getMethod( ProtectionHookReflective.strings[4], String.class );

            // Stays null when no constant's name matches, or in debug mode where every constant is
            // skipped, and null is then passed as the action argument.
            Object buildAction = null;
            for( Object action : actionType.getEnumConstants() )
            {
                if( Settings.debug )
                {
                    continue;
                }
                String name = (String) getAction.invoke( action );
                // Matching ignores case and stops at the first hit, so a repeated name resolves to
                // the earlier constant.
                if( name.equalsIgnoreCase( ProtectionHookReflective.strings[3] ) )
                {
                    buildAction = action;
                    break;
                }
            }
            // Invoked with a null receiver, so the target must be static; id and data are boxed
            // here and unboxed by reflection into the int and byte parameters.
            result = (boolean) canBuild.invoke( null, p, loc, id, data, buildAction );
        }
        catch( Exception | Error ex )
        {
            if( Settings.debug )
            {
                return DebugLog.verbose;
            }
            if( DebugLog.verbose )
            {
                ex.printStackTrace();
            }
            // Any failure outside debug mode, including the existence check above, yields true.
            result = true;
        }

        return result;
    }


    @Override
    boolean isMember( Player p, Location loc )
    {
        /* Returns true if the lookup finds nothing at the location */
        boolean result = true;
        try
        {
            // Called statically with the Location; a missing class or method lands in the catch
            // and yields true.
            Method plugin_factionOf = Class.forName( ProtectionHookReflective.strings[9] ).getMethod( ProtectionHookReflective.strings[0], Location.class );
            result = ( plugin_factionOf.invoke( null, loc ) == null );
        }
        catch( Exception | Error ex )
        {
            if( Settings.debug )
            {
                return DebugLog.verbose;
            }
            if( DebugLog.verbose )
            {
                ex.printStackTrace();
            }
            result = true;
        }
        return result;
    }


    @Override
    List< Chunk > getChunks( Location location, boolean includeNeighbors )
    {
        List< Chunk > chunks = new ArrayList<>();
        // includeNeighbors is not consulted; the result is only the location's own chunk.
        chunks.add( location.getChunk() );
        return chunks;
    }


    @Override
    List< UUID > getMemberIds( Location location )
    {
        // Returns a new empty list, never null.
        return new ArrayList<>();
    }


    @Override
    List< UUID > getMemberIdsByName( String name )
    {
        // Returns null rather than an empty list, unlike getMemberIds, so callers must check for
        // null before iterating; getOwnerIdsByName does the same.
        return null;
    }


    @Override
    List< UUID > getOwnerIds( Location location )
    {
        return new ArrayList<>();
    }


    @Override
    List< UUID > getMemberIdsByPlayer( Player player )
    {
        return new ArrayList<>();
    }


    @Override
    List< UUID > getOwnerIdsByName( String regionOwner )
    {
        return null;
    }

    /**
     * Filled by the static initializer below; indices 0 to 10 are the ones used.
     */
    private static final String[] strings;

    /* Decodes the string table from two packed parts of length-prefixed, position-masked chunks */
    static
    {
        String[] strins = new String[11];
        int b = 0;
        String key = "";
        int keyLength = key.length();
        // Only the first chunk's length is fixed; each later length is the character that follows
        // the previous chunk.
        int chunkLength = 12;
        // Starts at -1 because each pass increments pos first, which also skips the length
        // character just read.
        int pos = -1;
        boolean lastPart = false;
        while( true )
        {
            pos++;
            // Example: with chunkLength 12 the first pass reads positions 0 to 11, pos then
            // becomes 12, the character there is the next length, and the next read starts at 13.
            char[] cipher = key.substring( pos, pos + chunkLength ).toCharArray();
            int i = 0;
            do
            {
                char mask;
                // The mask cycles every seven characters within a chunk; index 9 gives 9 % 7 = 2
                // and mask 112.
                switch( i % 7 )
                {
                    case 0:
                        mask = 43;
                        break;
                    case 1:
                        mask = 114;
                        break;
                    case 2:
                        mask = 112;
                        break;
                    case 3:
                        mask = 54;
                        break;
                    case 4:
                        mask = 51;
                        break;
                    case 5:
                        mask = 29;
                        break;
                    default:
                        mask = 44;
                        break;
                }
                cipher[i] = (char) ( cipher[i] ^ mask );
            }
            while( ++i < cipher.length );
            // Entries are stored in decode order, so chunk order fixes which index each name
            // takes.
            strins[b++] = new String( cipher ).intern();
            if( ( pos += chunkLength ) < keyLength )
            {
                chunkLength = key.charAt( pos );
                continue;
            }
            if( lastPart )
            {
                break;
            }
            // The second part restarts at pos -1 with its first length taken from the character
            // '1', code 49; the loop ends after that part is used up.
            key = "";
            keyLength = key.length();
            chunkLength = '1';
            pos = -1;
            lastPart = true;
        }
        strings = strins;
    }
}
