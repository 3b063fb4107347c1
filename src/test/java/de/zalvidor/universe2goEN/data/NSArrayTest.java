/*
 * Splitting "Orion|Taurus|Gemini" at the pipe and joining with a comma and space must return the
 * three names in order.
 */
package de.zalvidor.universe2goEN.data;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class NSArrayTest {

	@Test
	public void joinsTheWordsWithTheSeparator() {
		NSArray words = new NSString("Orion|Taurus|Gemini").componentsSeparatedByString("\\|");
		assertEquals("Orion, Taurus, Gemini", words.componentsJoinedByString(new NSString(", ")).string);
	}
}
