/*
 * Holds a single public, mutable name string for a city.
 */
package net.evledex.lda;

public class LDACity 
{
	public String name;
}
