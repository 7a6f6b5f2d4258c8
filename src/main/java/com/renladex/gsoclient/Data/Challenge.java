/*
 * A challenge entity with a description and two image URLs, read from and written to JSON on top
 * of Entity. parse fills the base fields, then the three strings, and writes the challenge class
 * tag into the source object. serialize and deepSerialize both emit the base fields, then the same
 * three keys and the tag. Identity for equality and hashing is the id alone; deepCompareTo goes
 * through all fields.
 */
package com.renladex.gsoclient.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class Challenge extends Entity  {

    private static String _jsonDesc            = "description";
    private static String _jsonLargeImageUrl   = "largeimage";
    private static String _jsonSmallImageUrl   = "smallimage";

    protected String _description;
    protected String _largeImageUrl;
    protected String _smallImageUrl;
    
    public String description( ) { return _description; }
    public String largeImageUrl( ) { return _largeImageUrl; }
    public String smallImageUrl( ) { return _smallImageUrl; }
    
    public Challenge( ) {
        _entityClass = EntityClasses.ENTITYCLASS.CHALLENGE;
    }
    
    public Challenge( long id, String name, String desc, String largeImageUrl, String smallImageUrl ) {
        super( id, name );
        _entityClass = EntityClasses.ENTITYCLASS.CHALLENGE;
        _description = desc;
        _largeImageUrl = largeImageUrl;
        _smallImageUrl = smallImageUrl;
    }
    
    public Challenge( Challenge f ) {
        // Builds the copy from the source's accessors; strings are shared as immutable values.
        this( f.id( ), f.name( ), f.description( ), f.largeImageUrl( ), f.smallImageUrl( ) );
    }

    @Override
    public String toString( ) {
        return this.name( );
    }

    @Override
    public boolean equals(Object o) {
        // Only the id decides equality, in line with hashCode.
        return o == this ||
            ( o instanceof Challenge && ((Challenge)o).id( ) == this.id( ) );
    }
    
    @Override
    public int hashCode( ) {
        // Truncates the id to its low 32 bits; ids 3 and 0x100000003 collide.
        return (int)( this.id( ) & 0xffffffffL );
    }

    public int deepCompareTo( Challenge that ) {
        // The fields are compared in order (base, description, large image URL, small image URL),
        // stopping at the first difference; the result is clamped to -1, 0 or 1.
        long res = super.deepCompareTo( that );
        
        if( res == 0 ) res = description( ).compareTo( that.description( ) );
        if( res == 0 ) res = largeImageUrl( ).compareTo( that.largeImageUrl( ) );
        if( res == 0 ) res = smallImageUrl( ).compareTo( that.smallImageUrl( ) );

        return (res > 0) ? 1 : ((res < 0) ? -1 : 0);
    }
    
    @Override
    public void parse( JSONObject obj ) throws JSONException {

        super.parse( obj );
        
        // A missing key makes getString throw JSONException, so the three keys must all be
        // present.
        _description = obj.getString( _jsonDesc );
        _largeImageUrl = obj.getString( _jsonLargeImageUrl );
        _smallImageUrl = obj.getString( _jsonSmallImageUrl );

        // parse leaves the class tag written into its input object.
        Entity.writeEntityClass( EntityClasses.ENTITYCLASS.CHALLENGE, obj );
    }

    private void _serialize( JSONObject obj, boolean deep ) throws JSONException {
        obj.put( _jsonDesc, _description );
        obj.put( _jsonLargeImageUrl, _largeImageUrl );
        obj.put( _jsonSmallImageUrl, _smallImageUrl );
        Entity.writeEntityClass( EntityClasses.ENTITYCLASS.CHALLENGE, obj );
    }

    @Override
    public void deepSerialize( JSONObject obj ) throws JSONException {
        // The base fields go into the object before the challenge keys.
        super.deepSerialize( obj );
        _serialize( obj, true );
    }
    
    @Override
    public void serialize( JSONObject obj ) throws JSONException {
        super.serialize( obj );
        _serialize( obj, false );
    }

    
    
}
