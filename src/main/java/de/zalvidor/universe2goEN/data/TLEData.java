package de.zalvidor.universe2goEN.data;

/**
 * Class to store TLE data
 * 
 */
public class TLEData {

	/**
	 * International Designator (Last two digits of launch year - Launch number of the year - 3 letters of piece of launch)
	 */
	public String idesg;
		
	/**
	 * Satellite catalog number
	 */
	public int catnr;	
	
	/**
	 * Element set number
	 */
	public int elset;		
	
	/**
	 * Epoch (Last two digits of year - Day of the year - Fractional portion of the day)
	 */
	public double epoch;	
	
	/**
	 * First derivative of mean motion in Revolutions per day^2
	 */
	public double xndt2o;	
	
	/**
	 * Second derivative of mean motion in Revolutions per day^3
	 */
	public double xndd6o;
	
	/**
	 * B* drag term
	 */
	public double bstar;			
	
	/**
	 * Inclination in Degrees
	 */
	public double xincl;			
	
	/**
	 * Right ascension of ascending node in Degrees
	 */
	public double xnodeo;
	
	/**
	 * Eccentricity
	 */
	public double eo;
	
	/**
	 * Argument of perigee in Degrees
	 */
	public double omegao;
	
	/**
	 * Mean anomaly in Degrees
	 */
	public double xmo;
	
	/**
	 * Mean motion in Revolutions per day
	 */
	public double xno;
	
	/**
	 * Revolution number at epoch
	 */
	public int revnum;				
	

	

	
}
