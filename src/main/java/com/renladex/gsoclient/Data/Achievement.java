/*
 * An achievement entity with a description, a short name and two image URLs, read from and written
 * to JSON on top of Entity. parse reads the base fields, then the four strings, and writes the
 * achievement class tag into the source object. serialize and deepSerialize both write the base
 * fields, then the same four keys and the tag. Equality and hash use only the id, while
 * deepCompareTo compares every field.
 */
package com.renladex.gsoclient.Data;

import org.json.JSONException;
import org.json.JSONObject;

public class Achievement extends Entity  {

    /**
     * These keys are shared by parse and _serialize, so renaming one changes both the read and the
     * write format.
     */
    private static String _jsonDesc            = "description";
    private static String _jsonShortName       = "shortname";
    private static String _jsonLargeImageUrl   = "largeimage";
    private static String _jsonSmallImageUrl   = "smallimage";

    protected String _description;
    protected String _shortName;
    protected String _largeImageUrl;
    protected String _smallImageUrl;
    
    public String shortName( ) { return _shortName; }
    public String description( ) { return _description; }
    public String largeImageUrl( ) { return _largeImageUrl; }
    public String smallImageUrl( ) { return _smallImageUrl; }
    
    public Achievement( ) {
        _entityClass = EntityClasses.ENTITYCLASS.ACHIEVEMENT;
    }
    
    public Achievement( long id, String name, String shortName, String desc, String largeImageUrl, String smallImageUrl ) {
        super( id, name );
        _entityClass = EntityClasses.ENTITYCLASS.ACHIEVEMENT;
        _description = desc;
        _shortName = shortName;
        _largeImageUrl = largeImageUrl;
        _smallImageUrl = smallImageUrl;
    }
    
    public Achievement( Achievement f ) {
        // The copy takes each field through its accessor; the strings are shared, which is
        // harmless because Java strings are immutable.
        this( f.id( ), f.name( ), f.shortName( ), f.description( ), f.largeImageUrl( ), f.smallImageUrl( ) );
    }

    @Override
    public String toString( ) {
        return name( );
    }

    @Override
    public boolean equals(Object o) {
        // Two achievements are equal whenever their ids match, whatever their other fields; this
        // matches hashCode.
        return o == this ||
            ( o instanceof Achievement && ((Achievement)o).id( ) == id( ) );
    }
    
    @Override
    public int hashCode( ) {
        // Keeps the low 32 bits of the id, so ids 1 and 0x100000001 both hash to 1.
        return (int)( id( ) & 0xffffffffL );
    }

    public int deepCompareTo( Achievement that ) {
        // Moves to the next field only on a tie, in this order: description, short name, large
        // image URL, small image URL. The result is clamped to -1, 0 or 1; for example,
        // descriptions "a" and "c" compare as -2, which is returned as -1.
        long res = super.deepCompareTo( that );
        
        if( res == 0 ) res = description( ).compareTo( that.description( ) );
        if( res == 0 ) res = shortName( ).compareTo( that.shortName( ) );
        if( res == 0 ) res = largeImageUrl( ).compareTo( that.largeImageUrl( ) );
        if( res == 0 ) res = smallImageUrl( ).compareTo( that.smallImageUrl( ) );

        return (res > 0) ? 1 : ((res < 0) ? -1 : 0);
    }
    
    @Override
    public void parse( JSONObject obj ) throws JSONException {

        super.parse( obj );
        
        // getString throws JSONException when a key is missing, so all four keys are required.
        _description = obj.getString( _jsonDesc );
        _shortName = obj.getString( _jsonShortName );
        _largeImageUrl = obj.getString( _jsonLargeImageUrl );
        _smallImageUrl = obj.getString( _jsonSmallImageUrl );
        // The class tag is written into the object being parsed, so parse changes its input.
        Entity.writeEntityClass( EntityClasses.ENTITYCLASS.ACHIEVEMENT, obj );
    }

    private void _serialize( JSONObject obj, boolean deep ) throws JSONException {
        obj.put( _jsonDesc, _description );
        obj.put( _jsonShortName, _shortName );
        obj.put( _jsonLargeImageUrl, _largeImageUrl );
        obj.put( _jsonSmallImageUrl, _smallImageUrl );
        Entity.writeEntityClass( EntityClasses.ENTITYCLASS.ACHIEVEMENT, obj );
    }

    @Override
    public void deepSerialize( JSONObject obj ) throws JSONException {
        // The base fields are written before this class's fields.
        super.deepSerialize( obj );
        _serialize( obj, true );
    }
    
    @Override
    public void serialize( JSONObject obj ) throws JSONException {
        super.serialize( obj );
        _serialize( obj, false );
    }

    
    
}
