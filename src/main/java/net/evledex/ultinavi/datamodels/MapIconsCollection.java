package net.evledex.ultinavi.datamodels;

import android.content.Context;
import android.widget.FrameLayout;

import java.util.ArrayList;

/**
 * List of map pins that holds a current-location icon at index 0 after construction and after
 * clear(), so neither leaves the list empty.
 */
public class MapIconsCollection
	extends ArrayList<MapIcon>
	{
	private static final long serialVersionUID = -4685244792807403440L;
	
	private Context mContext = null;
	private FrameLayout mFrameIcons = null;
	private int mImageResource;
	
	public Boolean isWayPoints = false;

	public MapIconsCollectionListener delegate = null;
	
	public MapIconsCollection(Context aContext, FrameLayout aFrameIcons, int aImageResource)
		{
		super();

		mContext = aContext;
		mFrameIcons = aFrameIcons;
		mImageResource = aImageResource;
		
		// src icon
		addCurrentLocation(0);
		}
	
	/**
	 * Call this method after restoring collection instance (from a config change, for example)
	 * to re-hook it up with the view layout
	 */
	public void setFrameIcons(FrameLayout aFrameIcons)
		{
		// Stored so icons created later attach to the new frame, and every existing icon is
		// re-pointed as well.
		mFrameIcons = aFrameIcons;
		// propagate change
		for(MapIcon i : this)
			{
			i.setFrameLabels(aFrameIcons);
			}
		}

	@Override
	public void clear()
		{
		// remove pins from screen and clear list,
		// then add back current location for car (src)
		for(MapIcon i : this)
			i.removeFromView();
		// Views are detached while the icons are still reachable. The delegate hears of the clear
		// only after the current-location icon has been added back.
		super.clear();
		addCurrentLocation(0);
		
		OnListCleared();
		}
	
	@Override
	public MapIcon remove( int index ) {
		// Unlike remove(Object), this does not call OnPinRemoved.
		MapIcon mapIcon = super.remove(index);
		mapIcon.removeFromView();
		return mapIcon;
	}

	@Override
	public boolean remove(Object object) {
		// A non-MapIcon argument throws ClassCastException. The delegate is notified even when the
		// icon was not in the list and the result is false.
		MapIcon i = (MapIcon)object;
		i.removeFromView();
		boolean result = super.remove(object);
		OnPinRemoved(i);
		return result;
		}

	/**
	 * create, add and pin and set its coordinates
	 */
	public MapIcon addStartPin(float aWorldX, float aWorldY, CharSequence aName, int aWidth, int aHeight)
		{
		// remove old
		if(size() > 0 && get(0).isCurrentLocation)
			remove(0); // Will call #removeFromView()
		// create new
		MapIcon pos = new MapIcon(mContext, mFrameIcons, mImageResource, 0.0f, 0.0f, aWidth, aHeight);
		pos.setMapPosition(aWorldX, aWorldY);
		pos.alignVertical = 1;
		// A null name gets the placeholder text.
		pos.name = aName == null ? "(anonymous road)" : aName;
		pos.collection = this;
		// Only a current-location icon at index 0 was removed above; any other first pin moves to
		// index 1.
		add(0, pos); // insert on start
		return pos;
		}
	
	/**
	 * create, add and pin and set its coordinates
	 */
	public MapIcon addPin(float aWorldX, float aWorldY, CharSequence aName, int aWidth, int aHeight)
		{
		MapIcon pos = new MapIcon(mContext, mFrameIcons, mImageResource, 0.0f, 0.0f, aWidth, aHeight);
		pos.setMapPosition(aWorldX, aWorldY);
		pos.alignVertical = 1;
		pos.name = aName == null ? "(anonymous road)" : aName;
		pos.collection = this;
		add(pos); // insert on end
		return pos;
		}

	/**
	 * add current location at start if the start isn't current location, or at end if start is current location and end isn't
	 */
	public void addCurrentLocationAtStartOrThenAtEndIfPossible()
		{
		// An empty list or a first icon that is not the current location gets one at index 0. If
		// the first is the current location and the last is not, one is appended. A single
		// current-location icon is both start and end, so nothing is added.
		Boolean isStartEmpty = true;
		Boolean isEndEmpty = false;
		int size = size();
		if(size > 0)
			{
			isStartEmpty = !get(0).isCurrentLocation;
			if(isStartEmpty == false)
				isEndEmpty = !get(size-1).isCurrentLocation;
			}
		if(isStartEmpty)
			addCurrentLocation(0);
		else if(isEndEmpty)
			addCurrentLocation(size);
		}
	/**
	 * add current location at end if the end isn't current location already
	 */
	public void addCurrentLocationAtEndIfPossible()
		{
		Boolean isEndEmpty = true;
		int size = size();
		if(size > 0)
			isEndEmpty = !get(size-1).isCurrentLocation;
		if(isEndEmpty)
			addCurrentLocation(size);
		}
	
	/**
	 * add/inserts current location pin to list, but does NOT position it on map.
	 */
	public MapIcon addCurrentLocation(int index)
		{
		// Created at 0,0 and left for the caller to position.
		MapIcon carPos = new MapIcon(mContext, mFrameIcons, mImageResource, 0.0f, 0.0f, -1, -1);
		carPos.isCurrentLocation = true;
		carPos.alignVertical = 1;
		carPos.name = new String("Current Location");
		carPos.collection = this;
		add(index, carPos);
		return carPos;
		}
	
	// Update
	public void update(float aDeltaTime)
		{
		// The size is read once, so icons must not be added or removed from inside update().
		for(int idx = 0, cnt = size(); idx < cnt; idx++)
			{
			MapIcon pos = get(idx);
			pos.update(aDeltaTime);
			}
		}
	
	public void recalculateWorldPosition()
		{
		for(int idx = 0, cnt = size(); idx < cnt; idx++)
			{
			MapIcon pos = get(idx);
			pos.recalculateWorldPosition();
			}
		}
	
	// Helpers
	public Boolean hasCurrentLocation()
		{
		for(MapIcon mapIcon: this)
			if(mapIcon.isCurrentLocation)
				return true;
		return false;
		}

	public int getTotalNumOfEdges()
		{
		int accum = 0;
		for(int i=0; i<size(); i++)
			accum += get(i).routeSegment.count();
		return accum;
		}
	
	public boolean hasRouteInfo()
		{
		return getTotalNumOfEdges() > 0;
		}
	
	public double getTotalDistance()
		{
		double accum = 0;
		// Starts at index 1, so the first icon's routeSegment is not summed here, while
		// getTotalNumOfEdges counts it. The same holds in getTotalTime.
		for(int i=1; i<size(); i++)
			accum += get(i).routeSegment.totalDistance;
		return accum;
		}
	
	public double getTotalTime()
		{
		double accum = 0;
		for(int i=1; i<size(); i++)
			accum += get(i).routeSegment.totalEstimatedTime;
		return accum;
		}
	
	// Delegate function calls
	
	public void OnRouteToHere(MapIcon aMapIcon)
		{
		// A true return from the delegate removes the pin through remove(Object), which also fires
		// OnPinRemoved. The two handlers below work the same way; the ones after them never
		// remove.
		if(delegate != null)
			if(delegate.OnMapIconsCollectionRouteToHere(this, aMapIcon))
				remove(aMapIcon);
		}
	public void OnRouteFromHere(MapIcon aMapIcon)
		{
		if(delegate != null)
			if(delegate.OnMapIconsCollectionRouteFromHere(this, aMapIcon))
				remove(aMapIcon);
		}
	public void OnAddPinToWayPointsList(MapIcon aMapIcon)
		{
		if(delegate != null)
			if(delegate.OnMapIconsCollectionAddPinToWayPointsList(this, aMapIcon))
				remove(aMapIcon);
		}
	public void OnAddPinToFavourites(MapIcon aMapIcon)
		{
		if(delegate != null)
			delegate.OnMapIconsCollectionAddPinToFavourites(this, aMapIcon);
		}
	public void OnAddPinToEvledexData(MapIcon aMapIcon)
		{
		if(delegate != null)
			delegate.OnMapIconsCollectionAddPinToEvledexData(this, aMapIcon);
		}
	public void OnSharePinSocial(MapIcon aMapIcon)
		{
		if(delegate != null)
			delegate.OnMapIconsCollectionSharePinSocial(this, aMapIcon);
		}
	/** Can the pin be removed, or is it important, and should prevent removal? */
	public boolean OnPinCanBeRemoved(MapIcon aMapIcon)
		{
		if(delegate != null)
			return delegate.OnMapIconsCollectionPinCanBeRemoved(this, aMapIcon);
		else
			return true; // no delegate => default is true
		}
	
	public void OnPinRemoved(MapIcon aMapIcon)
		{
		if(delegate != null)
			delegate.OnMapIconsCollectionPinRemoved(this, aMapIcon);
		}

	public void OnListCleared()
		{
		if(delegate != null)
			delegate.OnMapIconsCollectionListCleared(this);
		}

	}
