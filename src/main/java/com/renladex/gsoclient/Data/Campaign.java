/*
 * A campaign entity with a description and two image URLs, read from and written to JSON on top of
 * Entity. parse reads the base fields, then the three strings, logs the campaign name and writes
 * the campaign class tag into the source object. Both serialize methods write the base fields,
 * then the same three keys and the tag. Equality and hash depend only on the id; deepCompareTo
 * compares every field.
 */
package com.renladex.gsoclient.Data;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign extends Entity  {

    private static String _jsonDesc            = "description";
    private static String _jsonLargeImageUrl   = "largeimage";
    private static String _jsonSmallImageUrl   = "smallimage";

    protected String _description;
    protected String _largeImageUrl;
    protected String _smallImageUrl;
    
    public String description( ) { return _description; }
    public String largeImageUrl( ) { return _largeImageUrl; }
    public String smallImageUrl( ) { return _smallImageUrl; }
    
    public Campaign( ) {
        _entityClass = EntityClasses.ENTITYCLASS.CAMPAIGN;
    }
    
    public Campaign( long id, String name, String desc, String largeImageUrl, String smallImageUrl ) {
        super( id, name );
        _entityClass = EntityClasses.ENTITYCLASS.CAMPAIGN;
        _description = desc;
        _largeImageUrl = largeImageUrl;
        _smallImageUrl = smallImageUrl;
    }
    
    public Campaign( Campaign f ) {
        // Copies each field through its accessor; the string references are shared, which is
        // harmless because strings are immutable.
        this( f.id( ), f.name( ), f.description( ), f.largeImageUrl( ), f.smallImageUrl( ) );
    }

    @Override
    public String toString( ) {
        return this.name( );
    }

    @Override
    public boolean equals(Object o) {
        // Equal ids mean equal campaigns, even if names or descriptions differ; this is consistent
        // with hashCode.
        return o == this ||
            ( o instanceof Campaign && ((Campaign)o).id( ) == this.id( ) );
    }
    
    @Override
    public int hashCode( ) {
        // Uses the low 32 bits of the id, so for example 2 and 0x100000002 give the same hash.
        return (int)( this.id( ) & 0xffffffffL );
    }

    public int deepCompareTo( Campaign that ) {
        // After a base tie it compares description, then the large image URL, then the small image
        // URL, and reduces the result to its sign; a string difference of 5 is returned as 1.
        long res = super.deepCompareTo( that );
        
        if( res == 0 ) res = description( ).compareTo( that.description( ) );
        if( res == 0 ) res = largeImageUrl( ).compareTo( that.largeImageUrl( ) );
        if( res == 0 ) res = smallImageUrl( ).compareTo( that.smallImageUrl( ) );

        return (res > 0) ? 1 : ((res < 0) ? -1 : 0);
    }
    
    @Override
    public void parse( JSONObject obj ) throws JSONException {

        super.parse( obj );
        
        // Each key is required, because getString throws JSONException when it is absent.
        _description = obj.getString( _jsonDesc );
        _largeImageUrl = obj.getString( _jsonLargeImageUrl );
        _smallImageUrl = obj.getString( _jsonSmallImageUrl );
        Log.d( "MyCharacter", "Got campaign " + _name );
        // Writes the class tag into the parsed object itself.
        Entity.writeEntityClass( EntityClasses.ENTITYCLASS.CAMPAIGN, obj );
    }

    private void _serialize( JSONObject obj, boolean deep ) throws JSONException {
        obj.put( _jsonDesc, _description );
        obj.put( _jsonLargeImageUrl, _largeImageUrl );
        obj.put( _jsonSmallImageUrl, _smallImageUrl );
        Entity.writeEntityClass( EntityClasses.ENTITYCLASS.CAMPAIGN, obj );
    }

    @Override
    public void deepSerialize( JSONObject obj ) throws JSONException {
        // The base fields are written first, then the campaign keys.
        super.deepSerialize( obj );
        _serialize( obj, true );
    }
    
    @Override
    public void serialize( JSONObject obj ) throws JSONException {
        super.serialize( obj );
        _serialize( obj, false );
    }

    
    
}
