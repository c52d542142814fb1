/*
 * Holds the installed maps as a list of MapConfig and tracks which one is active.
 * readAvailableConfigs rebuilds the list from the subdirectories of the root directory and loads
 * one .map file per subdirectory. It admits valid configs subject to a limit on non-world maps,
 * deletes the subdirectories that contribute nothing, and then chooses the active config. The
 * lookup methods pick maps by ID, by MapConfig.isWorldMap, or by whether a map's bounds contain a
 * point, ranking candidates by distance to the map centre.
 */
package net.evledex.ultinavi.datamodels;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

import net.evledex.ultinavi.classes.SbGeometry;
import net.evledex.ultinavi.classes.SbUtils;

public class MapConfigsCollection extends ArrayList<MapConfig> {

	private static final long serialVersionUID = -925576417082375341L;

	/**
	 * Root that readAvailableConfigs scans; with the no-argument constructor it stays null, and
	 * new File(null) then throws a NullPointerException.
	 */
	private String directory = null;
	/**
	 * Set by setActiveConfig; after that call it is null only if the list was empty.
	 */
	public MapConfig activeConfig = null;

	public MapConfigsCollection() {
	}

	public MapConfigsCollection(String directory) {
		this.directory = directory;
	}

	public void empty() {
		clear();
	}

	public int count() {
		return size();
	}

	public int numOfNonWorldMaps() {
		int count = 0;
		for (MapConfig _mapConfig : this) {
			if (!_mapConfig.isWorldMap())
				count++;
		}
		return count;
	}

	public MapConfig itemAt(int index) {
		if (index >= 0 && index < size()) {
			return this.get(index);
		}
		return null;
	}

	/**
	 * Returns the first match; each entry needs a non-null configID, which the constructor and
	 * isValid ensure for entries this class adds.
	 */
	public MapConfig itemWithID(String configID) {
		for (MapConfig _mapConfig : this) {
			if (_mapConfig.configID.equals(configID)) {
				return _mapConfig;
			}
		}
		return null;
	}

	public MapConfig add(String StrConfigID, String StrCountry, String StrDescription, Integer version, Integer ZoomMin, Integer ZoomMax) {
		MapConfig _mapConfig = new MapConfig(StrConfigID, StrCountry, StrDescription, version, ZoomMin, ZoomMax);
		this.add(_mapConfig);
		return _mapConfig;
	}

	public void readAvailableConfigs() {

		this.empty();

		File myDir = new File(directory);
		File[] mapsDirectories = myDir.listFiles();
		// listFiles returns null when the path is missing or not a directory; an empty array turns
		// the scan into a no-op, and plain files in the root are skipped below.
		if (mapsDirectories == null) mapsDirectories = new File[0];

		ArrayList<String> directoriesToDelete = new ArrayList<String>();

		for (File dir : mapsDirectories) {
			if (dir.isDirectory()) {

				File[] mapsDirectoryFiles = dir.listFiles();

				Boolean MapConfigFound = false;

				// Only the first .map file in listing order is loaded, valid or not; the break
				// after it skips any others in the same directory.
				for (File dirFile : mapsDirectoryFiles) {
					if (dirFile.getName().endsWith(".map")) {
						MapConfig _mapConfig = new MapConfig();
						_mapConfig.directory = dir.getAbsolutePath();
						_mapConfig.configFileName = dirFile.getName();

						_mapConfig.loadFromMapFile(dirFile.getAbsolutePath());

						boolean limitsExceeded;
						// An invalid or over-limit config leaves MapConfigFound false, so its
						// whole directory is deleted below.
						if (_mapConfig.isValid()) {
							if (!_mapConfig.isWorldMap()) {

								// The count passed is the number of non-world maps the list would
								// hold with this one added, e.g. 3 when two are already present;
								// world maps skip the check and never count toward it.
								limitsExceeded = !sbNaviApplication.featureLimits.allowedNumOfMaps((numOfNonWorldMaps() + 1), false, sbNaviApplication.getAppContext());
								if (limitsExceeded) {
									directoriesToDelete.add(dir.getAbsolutePath());
								}
							} else {
								limitsExceeded = false;
							}
							if (!limitsExceeded) {
								this.add(_mapConfig);
								MapConfigFound = true;
							}
						}

						break;
					}
				}

				// Directories without a usable map config are removed
				if (!MapConfigFound) {
					directoriesToDelete.add(dir.getAbsolutePath());
				}
			}
		}

		// Deletion happens only after the whole scan; each directory's files are deleted before
		// the directory itself.
		if (directoriesToDelete.size() > 0) {
			for (String _dirPath : directoriesToDelete) {
				SbUtils.deleteAllFilesInDirectory(_dirPath);
				SbUtils.removeDirectory(_dirPath);
			}
		}

		// Runs after the list is rebuilt, so a saved ID whose map no longer loads falls back to
		// the first entry.
		this.setActiveConfig(UserSettings.getSelectedMapID());
	}

	public void setActiveConfig(String configID) {
		MapConfig _mapConfig = this.itemWithID(configID);

		if (_mapConfig != null) {
			// Apply user default (Maps Settings)
			activeConfig = _mapConfig;
		} else {
			// Default
			activeConfig = this.itemAt(0);
		}
	}

	/**
	 * An unknown ID gives index -1, treated as 0, so the result is the second entry, or the first
	 * if only one exists; the last entry wraps around, e.g. with three maps index 2 gives index 0.
	 * An empty list returns null.
	 */
	public MapConfig getNextConfigAfterConfig(String configID) {
		int nextIndex;
		int currentIndex = this.indexOf(this.itemWithID(configID));

		if (currentIndex < 0 || currentIndex >= this.count())
			currentIndex = 0;

		nextIndex = currentIndex + 1;
		if (nextIndex >= this.count())
			nextIndex = 0;

		return this.itemAt(nextIndex);
	}

	public MapConfig getAnyWorldMap() {
		for (MapConfig _mapConfig : this) {
			if (_mapConfig.isWorldMap()) {
				return _mapConfig;
			}
		}
		return null;
	}

	public Boolean hasAnyWorldMap() {
		return (getAnyWorldMap() != null);
	}
	
	/**
	 * Each containing map's distance is written into its CenterDistanceFromPoint, so this call
	 * changes the configs themselves; Collections.sort is stable, so among equal distances the
	 * earlier list entry wins. Returns null when no non-world map contains the point.
	 */
	public MapConfig getNonWorldMapAt (stMapPoint mapPoint) {
		ArrayList<MapConfig> fitMaps = new ArrayList<MapConfig>(); 
		for (MapConfig mapConfig : this) {
			if (!mapConfig.isWorldMap()) {
				if (mapConfig.mapBounds.containsPoint(mapPoint)) {
					mapConfig.computeCenterDistanceFromPoint(mapPoint);
					fitMaps.add(mapConfig);
				}
			}
		}
		if (fitMaps.size() == 0) {
			return null;
		}
		Collections.sort(fitMaps, new Comparator<MapConfig>() {
			@Override
		    public int compare(MapConfig mc0, MapConfig mc1)
		    {
				return Double.compare(mc0.CenterDistanceFromPoint, mc1.CenterDistanceFromPoint);
		    } 
		});
		return fitMaps.get(0);
	}

	/**
	 * Falls back to the first entry when it is not a world map, when it is the only entry, or when
	 * no non-world map exists, so the result can still be a world map; null on an empty list.
	 */
	public MapConfig getFirstNonWorldMap () {
		int count = this.size(); 
		if (count > 0) {
			MapConfig mapConfig = this.get(0);
			if (mapConfig.isWorldMap() && count > 1) {
				for (MapConfig _mapConfig : this) {
					if (!_mapConfig.isWorldMap()) {
						return _mapConfig;
					}
				}		
			}
			return mapConfig;
		}
		return null;
	}
	
	/**
	 * Same selection as getNonWorldMapAt but using SbGeometry.mapDistance without writing to the
	 * configs; the strict comparison keeps the earliest entry on ties, and null means no non-world
	 * map contains the point.
	 */
	public MapConfig getClosestNonWorldMapAt (stMapPoint mapPoint) {
		double minDist = Double.MAX_VALUE;
		MapConfig bestConfig = null;
		
		for (MapConfig mapConfig : this) {
			if (!mapConfig.isWorldMap()) {
				if (mapConfig.mapBounds.containsPoint(mapPoint)) {
					double dist = SbGeometry.mapDistance (mapPoint, mapConfig.mapCenter);
					if (dist < minDist) {
						bestConfig = mapConfig;
						minDist = dist;
					}							
				}
			}
		}
		return bestConfig;
	}
	
	/**
	 * Considers only subregion maps whose countryCode equals mapID ignoring case; each non-world
	 * entry must have a non-null countryCode for this test.
	 */
	public MapConfig getClosestSubregionMapAt (String mapID, stMapPoint mapPoint) {
		double minDist = Double.MAX_VALUE;
		MapConfig bestConfig = null;
		
		for (MapConfig mapConfig : this) {
			if (!mapConfig.isWorldMap() && mapConfig.countryCode.equalsIgnoreCase(mapID)) {
				if (!mapConfig.isSubregion)
					continue;
				if (mapConfig.mapBounds.containsPoint(mapPoint)) {
					double dist = SbGeometry.mapDistance (mapPoint, mapConfig.mapCenter);
					if (dist < minDist) {
						bestConfig = mapConfig;
						minDist = dist;
					}							
				}
			}
		}
			
		return bestConfig;
	}
	
}
