/*
 * A character entity that stores a faction id and a list of achievement ids. The faction and the
 * achievements are looked up through the GSODataProvider singleton on every call rather than kept
 * as objects. parse reads the faction id and the id array; serialize writes them back with the
 * character class tag. achievements returns only those the provider currently knows, and
 * loadingAchievements treats ids present but none resolved as still loading.
 */
package com.renladex.gsoclient.Data;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Character extends Entity  {

    private static String _jsonFaction   = "faction";
    private static String _jsonAchievements = "achievements";

    /**
     * Holds ids only; the objects are fetched from the provider when asked for.
     */
    protected ArrayList<Long>  _achievementIds = new ArrayList<Long>( );
    protected long  _factionId;

    public Character( ) {
        _entityClass = EntityClasses.ENTITYCLASS.CHARACTER;
    }
    
    public Character( long id, String name, Faction faction ) {
        super( id, name );
        _entityClass = EntityClasses.ENTITYCLASS.CHARACTER;
        // Only the faction id is kept, so the faction passed in must not be null.
        _factionId = faction.id( );
    }
    
    /**
     * Looked up on every call, so the result follows whatever the provider holds at that moment.
     */
    public Faction faction( ) { return GSODataProvider.getInstance( ).getFaction( _factionId ); }
    public long factionid( ) { return _factionId; }
    /**
     * Ids the provider cannot resolve are skipped; for example, ids [4, 7] with only 7 known give
     * a one-entry list.
     */
    public EntityList<Achievement> achievements( ) { 
		ArrayList<Achievement> ach = new ArrayList<Achievement>( );
		for( Long id : _achievementIds ) {
			Achievement a = GSODataProvider.getInstance( ).getAchievement( id );
			if( null != a ) {
				ach.add( a );
			}
		}
		return new EntityList<Achievement>( ach );
	}
    public boolean loadingAchievements( ) {
    	// True for ids [4, 7] when neither is known yet; false when there are no ids, or when at
    	// least one resolves.
    	return _achievementIds.size( ) > 0 && achievements( ).size( ) == 0; 
    }
    public boolean hasAchievement( Achievement ach ) {
    	// Checks the stored ids directly, so it works even before the achievement objects are
    	// available.
    	for( Long id : _achievementIds ) {
    		if( ach.id( ) == id.longValue( ) ) return true;
    	}
    	return false;
    }
    
    public Character( Character c ) {
        // Resolves the faction through the provider and reads its id back; achievement ids are not
        // copied, so the copy starts with an empty list.
        this( c.id( ), c.name( ), c.faction( ) );
    }

    @Override
    public String toString( ) {
        return this.name( );
    }

    @Override
    public boolean equals(Object o) {
        // Equality is by id alone, matching hashCode.
        return o == this ||
            ( o instanceof Character && ((Character)o).id( ) == this.id( ) );
    }
    
    @Override
    public int hashCode( ) {
        return (int)( this.id( ) & 0xffffffffL );
    }

    public int deepCompareTo( Character that ) {
        long res = super.deepCompareTo( that );
        
        // On a base tie, the resolved factions are compared.
        if( res == 0 ) res = faction( ).compareTo( that.faction( ) );

        return (res > 0) ? 1 : ((res < 0) ? -1 : 0);
    }
    
    @Override
    public void parse( JSONObject obj ) throws JSONException {

        super.parse( obj );
        
        _factionId = obj.getLong( _jsonFaction );
        // getJSONArray throws JSONException if the key is missing, and the id list is replaced
        // rather than appended to, so parsing twice does not duplicate ids.
        JSONArray jsonItems = obj.getJSONArray( _jsonAchievements );
        _achievementIds = new ArrayList<Long>( );
        for( int i = 0; i < jsonItems.length( ); i++ ) {
        	long id = jsonItems.getLong( i );
        	_achievementIds.add( id );
        }
    }

    private void _serialize( JSONObject obj, boolean deep ) throws JSONException {
        obj.put( _jsonFaction, _factionId );
		// Achievement ids are written as a JSON array in their stored order.
		JSONArray jsonAchievements = new JSONArray( );
		for( Long id : _achievementIds ) {
			jsonAchievements.put( id );
		}
		obj.put( _jsonAchievements, jsonAchievements );
        Entity.writeEntityClass( EntityClasses.ENTITYCLASS.CHARACTER, obj );
    }

    @Override
    public void serialize( JSONObject obj ) throws JSONException {
        super.serialize( obj );
        _serialize( obj, false );
    }
    
    @Override
    public void deepSerialize( JSONObject obj ) throws JSONException {
        // The base fields are written before the faction and achievement keys.
        super.deepSerialize( obj );
        _serialize( obj, true );
    }

    
    
}
