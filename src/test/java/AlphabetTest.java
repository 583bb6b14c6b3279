/*
 * Drives the alphabet screen of the running MIDlet through the Emulator helper, which reads and
 * writes MenuCanvas fields by reflection and feeds key presses straight to the canvas. The class
 * setup starts the MIDlet once with the splash skipped and opens main menu item 1, and after each
 * test the left soft key is pressed until the screen state is "alphMenu" again, so each test
 * begins on the letter grid. The tests set cursor fields or press keys, then assert canvas fields:
 * grid wrap, the layout of a letter page, scrolling and auto-scroll, stepping between letters, and
 * melody playback through the JSR-135 Player.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;
import javax.microedition.media.Player;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class AlphabetTest {

	/**
	 * One MIDlet serves every test in the class, so each test must end on a screen from which the
	 * left soft key leads back to the grid.
	 */
	@BeforeClass
	public static void start() throws Exception
	{
		Emulator.start(true);
		Emulator.openItem(1, "alphMenu");
	}

	@After
	public void backToTheGrid() throws Exception
	{
		// This loop has no limit, so a screen whose left soft key never reaches "alphMenu" stops
		// the run here.
		while (!"alphMenu".equals(Emulator.get("screenState")))
			Emulator.press(Emulator.SOFT_LEFT);
	}

	/**
	 * Puts the cursor on a cell by writing the two fields rather than pressing arrows, then
	 * selects it and waits for the letter page.
	 */
	private static void openLetter(int col, int row) throws Exception
	{
		Emulator.set("alphabetCol", new Integer(col));
		Emulator.set("alphabetRow", new Integer(row));
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("LetInfo");
	}

	@Test
	public void gridMovesWithWrapAndOpensTheChosenCell() throws Exception
	{
		assertEquals("Алфавит", Emulator.get("titleText"));
		Emulator.set("alphabetCol", new Integer(0));
		Emulator.set("alphabetRow", new Integer(0));
		// From row 0, UP is expected to wrap to row 4 and DOWN to come back, and from column 0
		// RIGHT is expected to give column 5 and LEFT to return to 0.
		Emulator.press(Emulator.UP);
		assertEquals(4, Emulator.get("alphabetRow"));
		Emulator.press(Emulator.DOWN);
		assertEquals(0, Emulator.get("alphabetRow"));
		Emulator.press(Emulator.RIGHT);
		assertEquals(5, Emulator.get("alphabetCol"));
		Emulator.press(Emulator.LEFT);
		assertEquals(0, Emulator.get("alphabetCol"));
		// Following those asserts, LEFT takes column 0 to 1 and the two DOWNs take row 0 to 2, and
		// the expected index 13 equals 2 * 6 + 1.
		Emulator.press(Emulator.LEFT);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.SELECT);
		Emulator.waitFor("LetInfo");
		assertEquals(13, Emulator.get("alphSelected"));
		assertEquals("М м", Emulator.get("titleText"));
		// Goes back to the main menu and reopens item 1, so the test ends on the grid as the
		// @After loop expects.
		Emulator.back("alphMenu");
		Emulator.back("MainMenu");
		Emulator.openItem(1, "alphMenu");
	}

	@Test
	public void letterPageLaysOutEveryKindOfTag() throws Exception
	{
		openLetter(0, 0);
		assertEquals("А а", Emulator.get("titleText"));
		// Emulator.text ends every laid-out line with "|", so each run of bars stands for blank
		// lines in the text.
		assertEquals("А - первая буква алфавита.||||||Арбуз большой и сладкий.|||||||Аист, акула, апельсин, астра, |автобус.|",
				Emulator.text());
		ImageSprite[] images = (ImageSprite[]) Emulator.get("inlineImages");
		// The line height is the font height plus 2, and the single inline image is expected to
		// begin two lines down and end 48 pixels lower.
		int lineHeight = ((Font) Emulator.get("textFont")).getHeight() + 2;
		assertEquals(1, images.length);
		assertEquals(2 * lineHeight, images[0].y);
		assertEquals(2 * lineHeight + 48, images[0].yEnd);
		assertEquals(64, images[0].image.getWidth());
		MenuBox[] boxes = (MenuBox[]) Emulator.get("inlineLists");
		assertEquals(1, boxes.length);
		assertArrayEquals(new String[] {"АРБУЗ"}, boxes[0].lines);
		assertEquals(0xff4040, boxes[0].color);
		assertEquals(1, boxes[0].align);
		assertEquals(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE), boxes[0].font);
		assertArrayEquals(new String[] {"Про букву А"}, (String[]) Emulator.get("linkLabels"));
		assertArrayEquals(new String[] {"example.org/azbuka/a"}, (String[]) Emulator.get("linkTargets"));
		assertArrayEquals(new String[] {"Песенка про А", "Считалка про А"}, (String[]) Emulator.get("melodyItems"));
		assertArrayEquals(new String[] {"a.wav", "a2.wav"}, (String[]) Emulator.get("melodyUrls"));
		assertArrayEquals(new int[] {2000, 1000}, (int[]) Emulator.get("melodyDurations"));
		assertEquals("Мелодии", Emulator.get("rightSoftText"));
	}

	@Test
	public void imageMissingFromPak1ShowsNoPng() throws Exception
	{
		openLetter(0, 0);
		// Lays out a tag that names an image absent from the archive, at width 150, and expects a
		// 32-pixel-wide image in its place instead of the 64-pixel one on the letter page.
		Emulator.call("layoutText", new Class[] {String.class, int.class, Font.class},
				new Object[] {"<^none.png>", new Integer(150), Emulator.get("textFont")});
		assertEquals(32, ((ImageSprite[]) Emulator.get("inlineImages"))[0].image.getWidth());
	}

	@Test
	public void scrollKeysJumpAndPage() throws Exception
	{
		// Cell (5, 4) is used because its text must run more than a page past the top for the
		// later asserts to hold.
		openLetter(5, 4);
		int lineHeight = ((Font) Emulator.get("textFont")).getHeight() + 2;
		// One page is the whole number of lines that fit, less one. For example, with
		// contentHeight 200 and lineHeight 16: 200 / 16 = 12, minus 1 gives 11, times 16 gives
		// 176, so '9' should set the offset to -176.
		int page = (((Integer) Emulator.get("contentHeight")).intValue() / lineHeight - 1) * lineHeight;
		Emulator.press('9');
		assertEquals(-page, Emulator.get("scrollOffset"));
		Emulator.press('3');
		assertEquals(0, Emulator.get("scrollOffset"));
		Emulator.press('7');
		int bottom = ((Integer) Emulator.get("scrollOffset")).intValue();
		assertTrue(bottom < -page);
		Emulator.press(Emulator.UP);
		assertTrue(((Integer) Emulator.get("scrollOffset")).intValue() > bottom);
		Emulator.press('1');
		assertEquals(0, Emulator.get("scrollOffset"));
	}

	@Test
	public void autoScrollMovesTheTextUntilTheEnd() throws Exception
	{
		openLetter(5, 4);
		// '5' switches auto-scroll on, and the arrows then change the speed level: after the two
		// DOWNs it must read 5, and UP brings it down to 4.
		Emulator.press('5');
		assertTrue(((Boolean) Emulator.get("autoScroll")).booleanValue());
		Emulator.press(Emulator.DOWN);
		Emulator.press(Emulator.DOWN);
		assertEquals(5, Emulator.get("scrollSpeedLevel"));
		Emulator.press(Emulator.UP);
		assertEquals(4, Emulator.get("scrollSpeedLevel"));
		// Polls for up to 200 × 50 ms, about ten seconds, for auto-scroll to switch itself off at
		// the end of the text. After that, the offset must not change over the next 200 ms.
		for (int wait = 0; ((Boolean) Emulator.get("autoScroll")).booleanValue() && wait < 200; wait++)
			Thread.sleep(50);
		assertFalse(((Boolean) Emulator.get("autoScroll")).booleanValue());
		Object end = Emulator.get("scrollOffset");
		assertTrue(((Integer) end).intValue() < 0);
		Thread.sleep(200);
		assertEquals(end, Emulator.get("scrollOffset"));
		// Two presses switch auto-scroll on and then off again, so the flag must end up false.
		Emulator.press('5');
		Emulator.press('5');
		assertFalse(((Boolean) Emulator.get("autoScroll")).booleanValue());
	}

	@Test
	public void leftAndRightStepLettersWithWrap() throws Exception
	{
		openLetter(0, 0);
		// LEFT from the first letter wraps to "Я", and two RIGHTs then go through "А" to "Б". Each
		// sleep leaves the page time to change.
		Emulator.press(Emulator.LEFT);
		Thread.sleep(100);
		assertEquals("Я я", Emulator.get("titleText"));
		Emulator.press(Emulator.RIGHT);
		Emulator.press(Emulator.RIGHT);
		Thread.sleep(100);
		assertEquals("Б б", Emulator.get("titleText"));
		assertTrue(Emulator.text().startsWith("Б - барабан"));
	}

	@Test
	public void melodyPlaysRestartsAfterItsPauseAndStops() throws Exception
	{
		openLetter(0, 0);
		// With the Manager on the test classpath, the player goes back to PREFETCHED once its
		// timer reaches the clip length. The MIDlet must then keep "playing" true and start the
		// clip again after roughly the 2000 ms pause listed for this melody, so 1900 to 2600 ms
		// leaves room for timing slack.
		Emulator.press(Emulator.SOFT_RIGHT);
		Emulator.waitFor("MelMenu");
		assertEquals("Играть", Emulator.get("rightSoftText"));
		Emulator.press(Emulator.SELECT);
		Player player = (Player) Emulator.get("player");
		assertEquals(Player.STARTED, player.getState());
		Thread.sleep(100);
		assertEquals("Стоп", Emulator.get("rightSoftText"));
		waitForState(player, Player.PREFETCHED);
		long ended = System.currentTimeMillis();
		assertTrue(((Boolean) Emulator.get("playing")).booleanValue());
		waitForState(player, Player.STARTED);
		long pause = System.currentTimeMillis() - ended;
		assertTrue(pause > 1900 && pause < 2600);
		// UP moves to the second melody. The MIDlet must close the first player and start a new
		// one, which the first SELECT stops and the next SELECT leaves closed.
		Emulator.press(Emulator.UP);
		assertEquals(1, Emulator.get("melSel"));
		Player second = (Player) Emulator.get("player");
		assertEquals(Player.STARTED, second.getState());
		assertEquals(Player.CLOSED, player.getState());
		Emulator.press(Emulator.SELECT);
		assertEquals(Player.PREFETCHED, second.getState());
		Thread.sleep(100);
		assertEquals("Играть", Emulator.get("rightSoftText"));
		Emulator.press(Emulator.SELECT);
		assertEquals(Player.CLOSED, second.getState());
		// Leaving the melody menu must clear both the player field and the playing flag.
		Emulator.back("LetInfo");
		assertNull(Emulator.get("player"));
		assertFalse(((Boolean) Emulator.get("playing")).booleanValue());
	}

	/**
	 * Polls for about five seconds, then asserts, so a timeout fails and reports the state the
	 * player actually reached.
	 */
	private static void waitForState(Player player, int state) throws Exception
	{
		for (int wait = 0; player.getState() != state && wait < 100; wait++)
			Thread.sleep(50);
		assertEquals(state, player.getState());
	}
}
