package de.zalvidor.universe2goEN.data;

public class NSString  {

		/**
		 * Create a string wrapper
		 * @param string
		 */
		public NSString(String string) {
			this.string = string;
		}

		
		/**
		 * Returns an array of substrings in the string that are delimited by a given separator
		 * 
		 * @param separator
		 * @return the substrings
		 */
		public NSArray componentsSeparatedByString(String separator) {
			// The separator is a regular expression and trailing empty parts are dropped, so
			// "a,b,," split by "," gives two items. A null string throws NullPointerException.
			String[] substrings = string.split(separator);
			NSArray substringsNSArray = new NSArray(substrings.length);
			for (int i = 0; i < substrings.length; i++) {
				substringsNSArray.addObject(new NSString(substrings[i]));
			}
			return substringsNSArray;
		}
		// member
		public String string;
		
		/**
		 * Converts a float to a string
		 * @param FloatNumber
		 * @return the float as NSString
		 */
		public static NSString valueOf(float FloatNumber) {
			return new NSString(String.valueOf(FloatNumber));
		}

	    
	    
	}
