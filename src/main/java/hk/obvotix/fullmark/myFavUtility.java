/*
 * Keeps the user's favorites as one comma-separated string under the key favorites in the default
 * SharedPreferences. addFavoriteItem toggles one reference in that string. The getters read it
 * back as a string, an array or a count, and clearAllStringInPreferences stores an empty string.
 */
package hk.obvotix.fullmark;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class myFavUtility{

	/**
	 * Toggles ref: an entry already present is removed, and an absent one is put first. It returns
	 * true when ref was already a favorite. For example, with "a,b", adding "c" stores "c,a,b" and
	 * returns false, while adding "a" stores "b" and returns true. Empty entries are dropped on
	 * rewrite.
	 */
	public static boolean addFavoriteItem( Activity act , String ref ) {
		boolean ex = false;
		String str = getStringFromPreferences( act , null , "favorites");
		if( str != null ) {
	    		
			String [] cur = getFavoriteList( act );
			
			str = "";
	    		
			for ( int i = 0 ; i < cur.length; i++ ){
				if( ref.equals( cur[i] ) ) {
					//already a favorite: leave it out so it gets removed
					ex = true;
						
				}
				else if( cur[i].equals("") ) {
					//do nth
				}
				else { //write back the old ones
					if( ! str.equals("") ) str = str+",";
					str = str + cur[i];
				}
			}
				
			if( !ex )
			{
				if( str.equals("") ) 
					str = ref;
				else
					str = ref + "," + str;
			}
			
		}
		else {
			str = ref;
			ex = false;
		}
		
		if( putStringInPreferences( act , str , "favorites") )
			return ex;
		return true;
	}
	
	public static String getFavoriteString( Activity act ) {
		
		return getStringFromPreferences( act , null , "favorites");		
		
	}
	
	public static String[] getFavoriteList( Activity act ) {
		
		String str = getStringFromPreferences( act , null , "favorites");
		if( str != null )
			return str.split(",");
		// With no stored value the result is one empty string rather than an empty array.
		return new String [] {""};
		
	}
	
	public static int getTotalFav( Activity act ) {
		
		int total = 0;
		
		String str = getStringFromPreferences( act , null , "favorites");
		if( str != null ) {
			String [] cur = str.split(",");
			// An empty stored string splits into one empty element, which counts as zero
			// favorites.
			if( cur[0].length() > 0 ) //counting favs
				total = cur.length;
		}
		
		return total;
	}
	
	private static boolean putStringInPreferences( Activity act , String value , String key ) {
		
		SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences( act ).edit();
		
		editor.putString( key , value );
		
		editor.commit();
		
		return true;
	}
	
	public static boolean clearAllStringInPreferences( Activity act ) {
	    
		SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences( act );
		
		SharedPreferences.Editor editor = settings.edit();
	    
		// Stores an empty string rather than removing the key, so later reads get an empty list
		// instead of an unset value.
		editor.putString( "favorites" , "");
		
		editor.commit();
		
	    return true;
	}
	
	public static String getStringFromPreferences( Activity act , String defaultValue , String key ) {
		
		return PreferenceManager.getDefaultSharedPreferences( act ).getString( key , defaultValue );
	}
	
	private static String[] convertStringToArray( String str ){
		
		if( str.length() > 0 )
			return str.split(",");
		
		String str2[] = new String[1];
		return str2;
	}
}
