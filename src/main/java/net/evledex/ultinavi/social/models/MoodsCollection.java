/*
 * An ordered list of moods with a shared standard set of six, built on first use, plus lookup by
 * code and conversion to selection items.
 */
package net.evledex.ultinavi.social.models;

import java.util.ArrayList;

import net.evledex.ultinavi.R;
import net.evledex.ultinavi.classes.SelectionListItem;

public class MoodsCollection extends ArrayList<Mood> {
	private static MoodsCollection standardMoodsCollection;

	public MoodsCollection(){
	}
	
	/**
	 * Builds the Mood, appends it, and returns it so the caller can keep a reference.
	 */
	public Mood add(String text, String code, int icon){
		Mood mood = new Mood(text, code, icon);
		this.add(mood);
		return mood;
	}
	
	public static MoodsCollection getStandardMoods(){
		// Built once; selection lists show the moods in the order they are added here.
		if(standardMoodsCollection == null){
			standardMoodsCollection = new MoodsCollection();
			standardMoodsCollection.add("Happy", "smile", R.drawable.icon_mood_smile);
			standardMoodsCollection.add("Surprised", "surprised", R.drawable.icon_mood_surprised);
			standardMoodsCollection.add("Angry", "angry", R.drawable.icon_mood_angry);
			standardMoodsCollection.add("Cool", "cool", R.drawable.icon_mood_cool);
			standardMoodsCollection.add("Crying", "cry", R.drawable.icon_mood_cry);
			standardMoodsCollection.add("Sad", "sad", R.drawable.icon_mood_sad);
		}
		return standardMoodsCollection;
	}
	
	public ArrayList<SelectionListItem> toSelectionListItems(){
		ArrayList<SelectionListItem> result = new ArrayList<SelectionListItem>();
		
		for(Mood mood : this) {
			SelectionListItem currentListItem = mood.toSelectionListItem();
			result.add(currentListItem);
        } 		
		
		return result;
	}
	
	public Mood getByCode(String code){
		for(Mood mood : this) {
			// Returns the first match, ignoring case; when nothing matches, including a null code,
			// the loop ends and null is returned.
			if(mood.Code.equalsIgnoreCase(code)){
				return mood;
			}
        } 	
		return null;
	}
}
