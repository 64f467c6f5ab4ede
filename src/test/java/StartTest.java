/*
 * Follows the start-up states 8 and 11 to the menu, whose cursor starts on item 1 and moves down
 * to item 2.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {
	@Test
	public void startsThroughBothLogosToTheMenu() throws Exception {
		GameCanvas game = Phone.start();
		Phone.waitForState(8, 5000);
		Phone.waitForState(11, 5000);
		Phone.waitForState(0, 5000);
		assertEquals(1, GameCanvas.menuItem);
		Phone.press(Phone.DOWN);
		assertEquals(2, GameCanvas.menuItem);
	}
}
