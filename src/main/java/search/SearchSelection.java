/*
 * Static holder for one search pick until MainActivity's next resume takes it.
 */
package search;

/**
 * The search entry (its JSON text) that LocationSearchActivity picked, until MainActivity takes it.
 */
public class SearchSelection {
    public static String selectedLocation;
}
