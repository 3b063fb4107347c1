package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class StartupTest {

	@Test
	public void launcherShowsTheModeChoice() {
		Phone.prepare();
		StartupViewController activity = Phone.start(StartupViewController.class);
		Phone.run(5000);
		List<String> texts = new ArrayList<>();
		Phone.visibleTexts(activity.getWindow().getDecorView(), texts);
		assertTrue(texts.toString(), texts.contains("Starmap"));
		assertTrue(texts.toString(), texts.contains("Stargazer"));
	}
}
