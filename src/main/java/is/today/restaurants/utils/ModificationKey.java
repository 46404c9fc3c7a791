/*
 * Empty class with no fields or methods; instances carry no data.
 */
package is.today.restaurants.utils;

public class ModificationKey {
}
