/*
 * Declares an empty controller class with no fields or methods.
 */
package de.zalvidor.universe2goEN;

public class SolarSystemViewController {

}
