/*
 * Callbacks a MapIconsCollection sends to its delegate for pin actions. For route-to-here,
 * route-from-here and add-to-waypoints, returning true makes the collection remove that pin. The
 * can-be-removed query gates deletion; the collection answers true when no delegate is set. The
 * removed and cleared callbacks fire after the list has changed.
 */
package net.evledex.ultinavi.datamodels;

public interface MapIconsCollectionListener
	{
	public boolean OnMapIconsCollectionRouteToHere(MapIconsCollection aMapIconsCollection, MapIcon aMapIcon);
	
	public boolean OnMapIconsCollectionRouteFromHere(MapIconsCollection aMapIconsCollection, MapIcon aMapIcon);
	
	public boolean OnMapIconsCollectionAddPinToWayPointsList(MapIconsCollection aMapIconsCollection, MapIcon aMapIcon);
	
	public void OnMapIconsCollectionAddPinToFavourites(MapIconsCollection aMapIconsCollection, MapIcon aMapIcon);

	public void OnMapIconsCollectionAddPinToEvledexData(MapIconsCollection aMapIconsCollection, MapIcon aMapIcon);
	
	public void OnMapIconsCollectionSharePinSocial(MapIconsCollection aMapIconsCollection, MapIcon aMapIcon);
	
	/**
	 * Should the pin be protected from deletion?
	 */
	public boolean OnMapIconsCollectionPinCanBeRemoved(MapIconsCollection aMapIconsCollection, MapIcon aMapIcon);
	
	public void OnMapIconsCollectionPinRemoved(MapIconsCollection aMapIconsCollection, MapIcon aMapIcon);

	public void OnMapIconsCollectionListCleared(MapIconsCollection aMapIconsCollection);
	}
