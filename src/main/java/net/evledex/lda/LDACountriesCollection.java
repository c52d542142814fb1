/*
 * Declares an empty public class with no fields or methods.
 */
package net.evledex.lda;

public class LDACountriesCollection 
{
}
