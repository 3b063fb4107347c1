/*
 * Holds NSString wrappers in a fixed-size array, filled in order by addObject, with bounds-checked
 * reads and a separator join.
 */
package de.zalvidor.universe2goEN.data;

public class NSArray {

	private NSString[] strings;
	public int length;
	public static final int MAX_NO_OF_STRINGS = 10000;
	
	public NSArray(int words) {
		this.strings = new NSString[words];
		this.length = 0;
	}
	
	/**
	 * Callers must add no more items than the capacity given to the constructor, because the
	 * backing array never grows.
	 */
	public void addObject(NSString string) {
		strings[this.length++] = string;
	}

	/**
	 * Any index outside 0 to length-1 returns null rather than throwing.
	 */
	public NSString objectAtIndex(int i) {
		if (i>=0 && i<this.length) {
			return strings[i];
		} else {
			return null;
		}
	}
	
	public static NSArray arrayWithObjects(String... strings) {
		NSArray nsArray = new NSArray(strings.length);
		for (String string : strings) {
			nsArray.addObject(new NSString(string));
		}
		return nsArray;
	}
	
	/**
	 * Joins the elements with the given separator
	 * @param separator the separator
	 * @return the joined NSString
	 */
	public NSString  componentsJoinedByString(NSString separator)  {
	    String joined = null;
	    // An empty array yields an NSString wrapping null, not an empty string; ["a","b"] joined
	    // by "," gives "a,b".
	    if (this.length>0) {
	        joined = "";
            for(int i=0; i < this.length-1;i++)  {
                joined = joined+strings[i].string+separator.string; 
            }
		    joined = joined + strings[this.length-1].string;
	    }
	    return new NSString(joined);
	}
	
}
