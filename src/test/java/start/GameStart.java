/*
 * Starts the game activity and prints its screen, then has Photo.showTakeImage start the chooser
 * and prints that too through Screen.print. Nothing is asserted, so the run fails only if a start
 * throws.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import cclua.AppContext;
import game.Photo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the game under Robolectric, the host, then opens the photo chooser as Lua would. */
@RunWith(RobolectricTestRunner.class)
public class GameStart {

	@Test
	public void start() {
		AppContext game = Robolectric.buildActivity(AppContext.class).setup().get();
		Screen.print("The game starts", game);
		Photo.showTakeImage(300, 300, "Chat");
		Photo chooser = Robolectric.buildActivity(Photo.class, shadowOf(game).getNextStartedActivity()).setup().get();
		Screen.print("Lua calls Photo.showTakeImage(300, 300, \"Chat\")", chooser);
	}
}
