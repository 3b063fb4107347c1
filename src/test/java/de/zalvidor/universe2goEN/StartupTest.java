/*
 * Two launcher checks on a landscape 1136 by 640 dp screen, each reading the texts that
 * Phone.visibleTexts collects from the window.
 */
package de.zalvidor.universe2goEN;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1136dp-h640dp-land")
public class StartupTest {

	private static List<String> texts(View screen) {
		List<String> texts = new ArrayList<>();
		Phone.visibleTexts(screen, texts);
		return texts;
	}

	@Test
	public void launcherShowsTheModeChoice() {
		Phone.prepare();
		StartupViewController activity = Phone.start(StartupViewController.class);
		Phone.run(1000);
		List<String> texts = texts(activity.getWindow().getDecorView());
		assertTrue(texts.toString(), texts.contains("Starmap"));
		assertTrue(texts.toString(), texts.contains("Stargazer"));
	}

	@Test
	public void secondStartShowsTheNewsInEnglishAfterTheEyeChoice() {
		Phone.prepare();
		// The first activity is discarded; only the second start's window is read and tapped.
		Phone.start(StartupViewController.class);
		View screen = Phone.start(StartupViewController.class).getWindow().getDecorView();
		Phone.tap(screen, "Stargazer");
		Phone.tap(screen, "Left eye");
		String news = AstroDataLoader.getLocalizedString("NEWS_FOR_VERSION");
		// The second condition fails the test when the lookup hands back the key itself instead of
		// a text.
		assertTrue(texts(screen).toString(), texts(screen).contains(news) && !news.equals("NEWS_FOR_VERSION"));
		Phone.tap(screen, news);
		// Tapping the news text must remove it from the screen.
		assertFalse(texts(screen).contains(news));
	}
}
