/*
 * Holds a license code in one public, mutable field.
 */
package net.evledex.ultinavi.classes;

public class LicenseDetails {
	public String licenseCode;
}
