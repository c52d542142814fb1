package net.evledex.ultinavi.classes;

import net.evledex.ultinavi.inapp.InAppProduct.AppVersionType;

/**
 * Edition upgrade helpers.
 */
public class AppVersion {

	/**
	 * One bit per upgrade, in the order of InAppProductsCollection.standardCollection():
	 * Free->Silver 1, Free->Gold 2, Free->Platinum 4, Silver->Gold 8, Silver->Platinum 16,
	 * Gold->Platinum 32. Returns 0 when from-to is no upgrade.
	 */
	public static int getByteMaskForUpgrade(AppVersionType from, AppVersionType to) {
		int bit = 0;
		for (int f = 0; f < AppVersionType.Platinum.ordinal(); f++) {
			for (int t = f + 1; t <= AppVersionType.Platinum.ordinal(); t++, bit++) {
				if (f == from.ordinal() && t == to.ordinal())
					return 1 << bit;
			}
		}
		return 0;
	}
}
