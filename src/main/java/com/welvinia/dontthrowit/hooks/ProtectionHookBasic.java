/*
 * Answers build-permission and membership queries for one protection plugin entirely through
 * reflection, so nothing here links against that plugin at compile time. Class and method names
 * come from a string table that the static initializer builds once at class load.
 * registerIfEnabled adds the hook to the caller's list only when the target plugin is enabled.
 * canAccess and isMember then resolve their target methods again on each call, turn any reflective
 * failure into a permissive answer, and the ID and chunk queries return fixed minimal results.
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

class ProtectionHookBasic extends ProtectionHook
{
    @Override
    String getName() {
        return ProtectionHookBasic.strings[3];
    }


    @Override
    boolean registerIfEnabled( List< ProtectionHook > list )
    {
        boolean enabled = Bukkit.getServer().getPluginManager().isPluginEnabled( ProtectionHookBasic.strings[4] );
        // With Settings.debug set, the enabled state is reported but this hook is not added to the
        // list.
        if( Settings.debug )
        {
            return enabled;
        }
        if( enabled )
        {
            // The caller's list is changed in place; returning true tells it the hook was
            // registered.
            list.add( this );
            return true;
        }
        return false;
    }


    @Override
    boolean hasAccess( Player p, Location loc, int id, byte data )
    {
        // Both permission entry points share one rule, so changing canAccess changes hasAccess
        // too.
        return canAccess( p, loc, id, data );
    }


    @Override
    boolean canAccess( Player p, Location loc, int id, byte data )
    {
        /* Looks up the object for the location, then asks it whether the player may act there */
        boolean result = false;

        try
        {
            // Neither method is cached; the first is called statically with the Location, the
            // second on the object the first returns, with the Player.
            Method getApi = Class.forName( ProtectionHookBasic.strings[6] ).getMethod( ProtectionHookBasic.strings[5],
                    new Class< ? >[]
            { Location.class } );
            Method canBuild = Class.forName( ProtectionHookBasic.strings[7] ).getMethod( ProtectionHookBasic.strings[0],
                    new Class< ? >[]
            { Player.class } );

            Object region = getApi.invoke( null, loc );
            // The cast unboxes the returned Boolean; a null object from the lookup makes invoke
            // throw, which lands in the catch below.
            result = (boolean) canBuild.invoke( region, p );
        }
        catch( Exception | Error ex )
        {
            // In debug mode the verbose flag itself becomes the answer, and no stack trace is
            // printed.
            if( Settings.debug )
            {
                return DebugLog.verbose;
            }
            if( DebugLog.verbose )
            {
                ex.printStackTrace();
            }
            // Outside debug mode any failure, including a missing class or method, grants access,
            // so an absent or changed plugin API never blocks the player.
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
            Method getRegion = Class.forName( ProtectionHookBasic.strings[2] ).getMethod( ProtectionHookBasic.strings[1],
                    new Class< ? >[]
            { Location.class } );
            result = ( getRegion.invoke( null, loc ) == null );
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
            // As in canAccess, a failure outside debug mode falls back to true.
            result = true;
        }
        return result;
    }


    @Override
    List< Chunk > getChunks( Location location, boolean includeNeighbors )
    {
        List< Chunk > chunks = new ArrayList<>();
        // includeNeighbors is not consulted; the list holds exactly the chunk containing the
        // location.
        chunks.add( location.getChunk() );
        return chunks;
    }


    @Override
    List< UUID > getMemberIds( Location location )
    {
        // Each ID query returns a new, empty, mutable list rather than null, so callers can
        // iterate without checks.
        return new ArrayList<>();
    }


    @Override
    List< UUID > getMemberIdsByName( String name )
    {
        return new ArrayList<>();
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
        return new ArrayList<>();
    }

    /**
     * Filled by the static initializer below; indices 0 to 7 are the ones used.
     */
    private static final String[] strings;

    /* Decodes the string table from two packed parts of length-prefixed, position-masked chunks */
    static
    {
        String[] strins = new String[8];
        int b = 0;
        String key = "";
        int keyLength = key.length();
        // Only the first chunk's length is fixed here; later lengths are read from the packed text
        // itself.
        int chunkLength = 8;
        // Starts at -1 because each pass increments pos first, which also steps past the length
        // character read at the end of the previous pass.
        int pos = -1;
        boolean lastPart = false;
        while( true )
        {
            pos++;
            // Example: with chunkLength 8 the first pass reads positions 0 to 7, pos then becomes
            // 8, the character there gives the next length, and the next pass reads from 9.
            char[] cipher = key.substring( pos, pos + chunkLength ).toCharArray();
            int i = 0;
            do
            {
                char mask;
                // The mask depends only on the character's index within its chunk and repeats
                // every seven; index 8 gives 8 % 7 = 1 and mask 54.
                switch( i % 7 )
                {
                    case 0:
                        mask = 23;
                        break;
                    case 1:
                        mask = 54;
                        break;
                    case 2:
                        mask = 51;
                        break;
                    case 3:
                        mask = 15;
                        break;
                    case 4:
                        mask = 18;
                        break;
                    case 5:
                        mask = 49;
                        break;
                    default:
                        mask = 50;
                        break;
                }
                cipher[i] = (char) ( cipher[i] ^ mask );
            }
            while( ++i < cipher.length );
            // Entries are stored in decode order, so chunk order fixes each name's index.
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
            // '0', code 48; the loop ends once that part is used up.
            key = "";
            keyLength = key.length();
            chunkLength = '0';
            pos = -1;
            lastPart = true;
        }
        strings = strins;
    }
}
