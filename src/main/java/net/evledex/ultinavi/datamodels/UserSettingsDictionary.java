/*
 * In-memory map of one settings group, loaded from and saved to SharedPreferences, where each
 * stored key carries the group name and an underscore as a prefix. The typed put methods box
 * values into the five types that saveToSettingsEditor knows how to write.
 */
package net.evledex.ultinavi.datamodels;

import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class UserSettingsDictionary extends HashMap<String, Object>
{

	private static final long serialVersionUID = 4065600609691435395L;
	
	private String prefix;
	
	public UserSettingsDictionary(String groupName)
	{
		super();
		
		prefix = groupName;
	}
	
	public void putBoolean(String key, boolean value)
	{
		put(key, Boolean.valueOf(value));
	}
	
	public void putFloat(String key, float value)
	{
		put(key, Float.valueOf(value));
	}
	
	public void putInt(String key, int value)
	{
		put(key, Integer.valueOf(value));
	}

	public void putLong(String key, long value)
	{
		put(key, Long.valueOf(value));
	}
	
	public void putString(String key, String value)
	{
		put(key, new String(value));
	}
	
	public void loadFromSettings(SharedPreferences settings)
	{
		// Cleared first so that keys no longer stored do not linger.
		clear();

		Map<String,?> allSettings = settings.getAll();
		for (Map.Entry<String,?> entry: allSettings.entrySet())
		{
			String settingKey = entry.getKey();
			Object settingValue = entry.getValue();
			
			//Keys are stored as "<prefix>_<key>"
			if (settingKey.startsWith(prefix + "_"))
			{
				// Strips the prefix and the underscore, e.g. prefix "map" and stored key
				// "map_zoom" give "zoom".
				settingKey = settingKey.substring(prefix.length()+1);

				//Skip null values
				if (settingValue==null)
					continue;

				//Add value
				put(settingKey, settingValue);
			}
		}
		
	}
	
	public void saveToSettingsEditor(SharedPreferences.Editor editor)
	{
		for (Map.Entry<String,Object> entry : entrySet())
		{
			// Rebuilds the stored key exactly as loadFromSettings expects, e.g. "zoom" in group
			// "map" gives "map_zoom".
			String key = String.format("%s_%s", prefix, entry.getKey());
			Object value = entry.getValue();
			
			if (value==null)
			{
				// SharedPreferences treats a null string as a removal, so a null value deletes the
				// stored key.
				editor.putString(key, null);
				continue;
			}
			
			// Types are matched by exact class; values of any other type, such as Double or the
			// string sets SharedPreferences can return, are skipped without being written.
			if (value.getClass().equals(String.class))
			{
				editor.putString(key, (String)value);
			}
			else if (value.getClass().equals(Boolean.class))
			{
				editor.putBoolean(key, (Boolean)value);
			}
			else if (value.getClass().equals(Float.class))
			{
				editor.putFloat(key, (Float)value);
			}
			else if (value.getClass().equals(Integer.class))
			{
				editor.putInt(key, (Integer)value);
			}
			else if (value.getClass().equals(Long.class))
			{
				editor.putLong(key, (Long)value);
			}
		}
	}

	//Replace all values with the input dictionary ones
	public void setFromDictionary(HashMap<String, Object> dictionary)
	{
		// Cleared first, so keys missing from the input are dropped; value objects are shared with
		// the input map, not copied.
		clear();
		
		for (Map.Entry<String, Object> entry: dictionary.entrySet())
		{
			put(entry.getKey(), entry.getValue());
		}
	}

}
