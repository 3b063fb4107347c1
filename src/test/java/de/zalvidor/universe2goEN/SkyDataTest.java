/*
 * Loads the app's data through the launcher and checks catalogue entries, positions and the
 * 1-degree sky hash table. It then locks the starmap on Orion, runs SkyCalc, and checks that
 * Orion, M42, Betelgeuse and every star on Orion's lines land in the calc lists.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

// Positions (J2000): Betelgeuse 05h55m10.3s +07d24m25s, M42 05h35m17s -05d23m28s.
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class SkyDataTest {

	/**
	 * Positions are unit vectors in the first three float fields, and the dot product with the
	 * expected direction exceeds cos 0.1 degree only within 0.1 degree. Betelgeuse's 05h55m10.3s
	 * gives 75 + 13.75 + 0.043 = 88.793 degrees. Math.min keeps acos off values just above 1 from
	 * rounding, which would print NaN.
	 */
	private static void assertAt(int objectIndex, double raDeg, double decDeg) {
		double ra = Math.toRadians(raDeg), dec = Math.toRadians(decDeg);
		float[] f = AstroDataLoader.objectFloatData;
		int i = objectIndex * AstroDataLoader.NO_OF_FIELDS_FLOAT;
		double dot = f[i] * Math.cos(ra) * Math.cos(dec) + f[i + 1] * Math.sin(ra) * Math.cos(dec) + f[i + 2] * Math.sin(dec);
		assertTrue("off by " + Math.toDegrees(Math.acos(Math.min(1, dot))), dot > Math.cos(Math.toRadians(0.1)));
	}

	/**
	 * Maps each of the first count calc indices to its object index; repeated objects collapse in
	 * the set.
	 */
	private static Set<Integer> visible(int[] calcList, int count) {
		Set<Integer> set = new HashSet<>();
		for (int k = 0; k < count; k++) set.add(SkyCalc.objectIndexOfCalcIndex[calcList[k]]);
		return set;
	}

	@Test
	public void starsConstellationsAndMessierObjectsAreInTheSky() {
		Phone.prepare();
		StartupViewController activity = Phone.start(StartupViewController.class);
		assertTrue(AstroDataLoader.getInstance(activity).isAstroDataLoaded());

		// Stays 0 if no bright star has the localized name Betelgeuse.
		int betelgeuse = 0;
		for (int k = 0; k < AstroDataLoader.brightStarCount; k++) {
			int i = AstroDataLoader.brightStarDataList[k];
			if (AstroDataLoader.getLocalizedObjectName(i).equals("Betelgeuse")) betelgeuse = i;
		}
		assertEquals("27989", AstroDataLoader.getObjectID(betelgeuse));
		assertAt(betelgeuse, 88.7929, 7.4070);

		int orion = AstroDataLoader.getObjectIndexForConstellationWithKey("ORI");
		assertEquals("Orion", AstroDataLoader.getLocalizedObjectName(orion));
		int m42 = AstroDataLoader.getObjectIndexForSkyObjectWithKey("NGC1976");
		assertEquals("M42", AstroDataLoader.getSkyObjectMessier(m42));
		assertEquals("Orion Nebula", AstroDataLoader.getLocalizedTrivialName(m42));
		assertEquals("emission nebula", AstroDataLoader.getSkyObjectTypeLocalizedName(m42).toLowerCase());
		assertAt(m42, 83.8221, -5.3911);

		// every object sits in the 1-degree segment that getHashIndex gives for its position
		float[] f = AstroDataLoader.objectFloatData;
		// Object indices start at 1 and run up to objectHashCounter inclusive; each vector is read
		// with a stride of 6 floats.
		for (int i = 1; i < AstroDataLoader.objectHashCounter + 1; i++) {
			int h = AstroDataLoader.getHashIndex(f[i * 6], f[i * 6 + 1], f[i * 6 + 2], AstroDataLoader.HASH_DEGREES_1, AstroDataLoader.decStartIndices1, AstroDataLoader.raRange1);
			// A segment ends where the next one begins; the last segment ends at
			// objectHashCounter.
			int end = h + 1 < AstroDataLoader.NO_OF_HASH_SEGMENTS1 ? AstroDataLoader.hashTableStartIndices[h + 1] : AstroDataLoader.objectHashCounter;
			boolean found = false;
			for (int k = AstroDataLoader.hashTableStartIndices[h]; k < end; k++) found |= AstroDataLoader.hashTableIndexList[k] == i;
			assertTrue("object " + i, found);
		}

		Orientation.setStarmapMode(true);
		Orientation orientation = Orientation.getInstance(activity);
		// Locks the starmap view on Orion's stored vector before positions are calculated.
		orientation.setLockPointEquatorialXYZ(f[orion * 6], f[orion * 6 + 1], f[orion * 6 + 2], false);
		orientation.updatePositionVariables();
		SkyCalc.getInstance();
		// The borders and the magnitude limit are static, so they are set before
		// calculatePositions runs.
		SkyCalc.borderX = SkyCalc.borderY = 0.6f;
		SkyCalc.starMagMax = 5.5f;
		SkyCalc.calculatePositions();

		assertTrue(visible(SkyCalc.constellationCalcDataList, SkyCalc.constellationCalcCount).contains(orion));
		assertTrue(visible(SkyCalc.skyObjectCalcDataList, SkyCalc.skyObjectCalcCount).contains(m42));
		Set<Integer> stars = visible(SkyCalc.starCalcDataList, SkyCalc.starCalcCount);
		// Each constellation owns a row of MAX_CONSTELLATION_LINES pairs of star indices. A 0
		// marks an empty slot, so ends counts line endpoints: 24 lines give 48.
		int row = AstroDataLoader.getConstellationIndex(orion) * AstroDataLoader.MAX_CONSTELLATION_LINES * 2;
		int ends = 0;
		for (int k = row; k < row + AstroDataLoader.MAX_CONSTELLATION_LINES * 2; k++) {
			int star = AstroDataLoader.constellationStarsList[k];
			if (star == 0) continue;
			ends++;
			assertTrue("line star " + AstroDataLoader.getObjectID(star), stars.contains(star));
		}
		assertEquals(24 * 2, ends);
		assertTrue(stars.contains(betelgeuse));
	}
}
