/*
 * Names the marketplaces, with NONE for the case where there is none.
 */
package is.today.restaurants.library.model;

public enum Marketplace
{
	AMAZON, GOOGLE, SAMSUNG, NONE;
}
