/*
 * Lets the user search characters by a typed term, then open a chat or an info screen for a hit. A
 * click on the search button checks the term, clears old hits, sets the list to a fetching state
 * and asks the shared data provider to search. The answer comes back later through
 * onGSODataChanged, which rebuilds the list from the provider's search results. The adapter _aa
 * stays null until the first successful search, and _searchResults is shared by the click handler,
 * refreshList and each adapter.
 */
package com.renladex.gsoclient.ClientUI;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.renladex.gsoclient.Chat.ConversationActivity;
import com.renladex.gsoclient.Data.Character;
import com.renladex.gsoclient.Data.CharacterListAdapter;
import com.renladex.gsoclient.Data.Entity;
import com.renladex.gsoclient.Data.EntityClasses;
import com.renladex.gsoclient.Data.EntityList;
import com.renladex.gsoclient.Data.GSOCallCommands;
import com.renladex.gsoclient.Data.GSODataCall;
import com.renladex.gsoclient.Data.GSODataError;
import com.renladex.gsoclient.Data.GSODataProvider;
import com.renladex.gsoclient.R;

import java.util.ArrayList;

public class SearchCharActivity extends GSOListActivity implements AdapterView.OnItemClickListener  {

    /**
     * Created only in refreshList, so it is null until a search succeeds; the item and
     * context-menu handlers use it directly and depend on no rows existing before then.
     */
    private CharacterListAdapter _aa = null;
    /**
     * The same list object is passed to every new adapter and cleared in place, so clearing it
     * empties whatever the adapter currently shows.
     */
    private ArrayList<Character> _searchResults = new ArrayList<Character>( );

    /**
     * Launch this activity
     */
    public static void launch( Activity activity, Context context ) {

        // Starts with an empty bundle because the search term is typed on this screen rather than
        // passed in.
        Class<SearchCharActivity> c = SearchCharActivity.class;
        Bundle b = new Bundle( );
                
        GSOUtils.LaunchActivity( activity, context, c, b );
        
    }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Has to run before setContentView, since Android rejects window feature requests once
        // content is set.
        requestWindowFeature( Window.FEATURE_NO_TITLE );        
        setContentView( R.layout.char_search );
        
        ListView lv = getListView( );
        lv.setTextFilterEnabled(true);
        
        // A long press on a row opens the menu built in onCreateContextMenu.
        registerForContextMenu( lv );
        
        lv.setOnItemClickListener( this );

        // The empty view is hidden at start so no empty-result text shows before any search has
        // run.
        TextView empty = (TextView)findViewById( android.R.id.empty );
        if( null != empty ) {
            empty.setVisibility( View.GONE );
        }

        Button search = (Button)findViewById( R.id.doSearch );
        if( null != search ) {
            search.setOnClickListener( new View.OnClickListener( ) {

                @Override
                public void onClick( View v ) {
                    EditText term = (EditText)findViewById( R.id.searchFor );
                    if( null != term ) {
                        String searchTerm = term.getText( ).toString( );
                        // Terms under three characters get an error message and no request; for
                        // example "ab" (length 2) is rejected and "abc" is sent.
                        if( searchTerm.length( ) < 3 ) {
                            GSOUtils.showMsg( GSOClient.getInstance( ), R.string.error_search_term_too_short );
                        } else {
                            // Old hits are cleared and the adapter notified so they vanish while
                            // the new search runs; this is skipped before the first successful
                            // search, when no adapter exists.
                            if( null != _aa ) {
                                _searchResults.clear( );
                                _aa.notifyDataSetChanged( );
                            }
                            setListState( LIST_STATE.FETCHING );
                            // Nothing is returned here; the result arrives in onGSODataChanged
                            // with the SEARCHCHAR command.
                            GSODataProvider.getInstance( ).searchCharacter( searchTerm );
                        }
                    }
                }
                
            } );
        }

    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate( R.menu.search_character_item_context_menu, menu);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The menu info holds the long-pressed row position, which picks the character from the
        // adapter.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)item.getMenuInfo( );
        Character entryItem = _aa.getItem( info.position );

        if( null != entryItem ) {
            switch( item.getItemId( ) ) {
            case R.id.menu_showinfo:
                // Opens the player tab screen for this character, passing the character item class
                // id and the entity id.
                GSOUtils.LaunchActivity( this, this, PlayerTabActivity.class, GSOClasses.ITEMCLASS.CHARACTER.id( ), entryItem.id( ) );
                break;
            case R.id.menu_chat:
                ConversationActivity.launchConversation( this, this, entryItem.name( ) );
                // The search screen closes once a chat is opened.
                finish( );
                break;
            default:
                break;
            }
        }

        // The base class still receives every selection, including the ones handled above.
        return super.onContextItemSelected(item);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // A plain tap does the same as the chat menu entry: it opens a conversation by character
        // name and closes this screen.
        Character entryItem = _aa.getItem( position );
        ConversationActivity.launchConversation( this, this, entryItem.name( ) );
        finish( );
    }    

    
    @Override
    public void onGSODataChanged(GSODataCall webCall, GSODataError.ERROR error) {
        // The base handling runs for every call first; this class then reacts only to
        // character-search calls.
        super.onGSODataChanged( webCall, error );
        
        if( webCall.getCmd( ) == GSOCallCommands.COMMAND.SEARCHCHAR ) {
            if( error == GSODataError.ERROR.SUCCESS ) {
                refreshList( );
            } else {
                // A failed search only switches the list to the error state; the old hits were
                // already cleared when the search was started.
                setListState( LIST_STATE.ERROR );
            }
        }
    }
    
    /**
     * Copies only CHARACTER entities from the provider's results into _searchResults, then sets
     * EMPTY when none matched and FILLED otherwise. For example, two characters and one other
     * entity give two rows and FILLED. A fresh adapter over the same list is built, sorted and
     * installed each time.
     */
    private void refreshList( ) {

        _searchResults.clear( );
        EntityList<Entity> sr = GSODataProvider.getInstance( ).getSearchResults( );

        for( Entity e : sr ) {
            if( e.entityClass( ) == EntityClasses.ENTITYCLASS.CHARACTER ) {
                // The cast relies on the class tag checked just above.
                _searchResults.add( (Character)e );
            }
        }
        
        setListState( 
            _searchResults.size( ) == 0 ? LIST_STATE.EMPTY : LIST_STATE.FILLED
        );

        _aa = new CharacterListAdapter( getApplicationContext( ),
                                        R.layout.roster_list_item, 
                                        _searchResults );

        // Sorting happens before the adapter is installed, so rows first appear in the adapter's
        // sort order.
        _aa.sort( );

        setListAdapter( _aa );
        _aa.notifyDataSetChanged( );        
    }

}
