/*
 * Holds the legs of one journey in order. Legs added through either add overload get the
 * collection's parentJourney, so set parentJourney before adding.
 */
package net.evledex.surveys;

import java.util.Date;

import net.evledex.xmlparser.SaxXmlCollectionBase;
import net.evledex.xmlparser.SaxXmlObject;

@SaxXmlObject("legs")
public class MetpexLegsCollection extends SaxXmlCollectionBase<MetpexLeg> {
	private static final long serialVersionUID = 1611293201287896080L;
	
	public MetpexJourney parentJourney;
	public MetpexLegsCollection() {
		super();
		this.parentJourney = null;
	}
	
	public void empty() {
		this.clear();
	}
	
	public int count() {
		return this.size();
	}
	
	/**
	 * Returns null for an index out of range instead of throwing.
	 */
	public MetpexLeg itemAt(int index) {
		if ((index >= 0) && (index < this.count())) {
			return this.get(index);
		} else {
			return null;
		}
	}
	
	@Override
	public boolean add(MetpexLeg leg){
		leg.parentJourney = this.parentJourney;
		return super.add(leg);
	}
	public MetpexLeg add(String name, Date creationDate, MetpexLeg.TransportType transportType) {
		MetpexLeg leg = new MetpexLeg(name, creationDate, transportType);
		leg.parentJourney = this.parentJourney;
		this.add(leg);
		return leg;
	}

	/**
	 * dest is taken after removal: moving 0 to 2 in [A,B,C] gives [B,C] and then [B,C,A]. The
	 * indexed add keeps the leg's existing parentJourney.
	 */
	public void moveLegFromIndex(int source, int dest) {
		MetpexLeg leg = itemAt(source);
		this.remove(source);
		this.add(dest, leg);
	}
	
	public void deleteItem(MetpexLeg leg) {
		this.remove(leg);
	}
}
