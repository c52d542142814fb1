/*
 * Pairs a mood's display text and lookup code with an icon resource, and turns it into a selection
 * item that carries the mood itself as userData.
 */
package net.evledex.ultinavi.social.models;

import net.evledex.ultinavi.classes.SelectionListItem;

public class Mood {
	public String Text;
	public String Code;
	public int Icon;
		
	public Mood(String text, String code, int icon){
		this.Text = text;
		this.Code = code;
		this.Icon = icon;
	}
	
	public SelectionListItem toSelectionListItem(){
		SelectionListItem result = new SelectionListItem(
				this.Text, 
				this.Icon);
		result.userData = this;
		return result;
	}
}
