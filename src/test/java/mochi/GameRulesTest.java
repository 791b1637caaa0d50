package mochi;

import static mochi.Phone.*;
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules that the jobs rest on: the rabbits, the high scores and their order. */
public class GameRulesTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	private static void tick(UsaTsukiTe pounder, int ticks) {
		for (int i = 0; i < ticks; i++) pounder.Tick();
	}

	private static void tick(UsaKaeshiTe turner, int ticks) {
		for (int i = 0; i < ticks; i++) turner.Tick();
	}

	@Test
	public void pounderStrikesEvery11TicksAndRestsAfterFiveWateredStrikes() {
		UsaTsukiTe pounder = new UsaTsukiTe(null);
		assertEquals(NEUTRAL, pounder.status());
		tick(pounder, 1);
		assertEquals(WAIT, pounder.status());
		tick(pounder, 10);
		assertEquals(READY, pounder.status());
		tick(pounder, 9);
		assertEquals(HIT, pounder.status()); // the first strike counts as watered
		assertEquals(1, pounder.score());
		for (int strike = 2; strike <= 5; strike++) {
			tick(pounder, 2);
			assertEquals(READY, pounder.status());
			pounder.Mizu();
			tick(pounder, 9);
			assertEquals(HIT, pounder.status());
		}
		tick(pounder, 2);
		assertEquals(WAIT, pounder.status()); // the rest
		tick(pounder, 10);
		for (int strike = 6; strike <= 12; strike++) { // dry strikes never run out
			assertEquals(READY, pounder.status());
			tick(pounder, 9);
			assertEquals(HIT, pounder.status());
			tick(pounder, 2);
		}
	}

	@Test
	public void pounderSpeedsUpEvery12Strikes() {
		UsaTsukiTe pounder = new UsaTsukiTe(null);
		while (pounder.score() < 12) pounder.Tick();
		assertEquals(8, pounder.speed());
		tick(pounder, 2 + 8);
		assertEquals(HIT, pounder.status());
		assertEquals(13, pounder.score());
	}

	@Test
	public void turnerWatersAndTurns() {
		GameCanvas gc = MochiApp.gameCanvas;
		gc.usaT = new UsaTsukiTe(gc);
		gc.usaT.m_wetStat = false;
		UsaKaeshiTe turner = new UsaKaeshiTe(gc);
		assertEquals(READY, turner.status());
		turner.Mizu();
		assertEquals(HIT, turner.status());
		assertEquals(1, turner.score());
		assertTrue(gc.usaT.m_wetStat); // water for the pounder
		tick(turner, 1);
		assertEquals(HIT, turner.status());
		tick(turner, 1);
		assertEquals(READY, turner.status());
		turner.Kaeshi(); // twice the pounder's speed 9, capped at 6 ticks
		assertEquals(6, turner.score());
		tick(turner, 5);
		assertEquals(WAIT, turner.status());
		tick(turner, 1);
		assertEquals(HIT, turner.status()); // a turn ends with water
		assertEquals(7, turner.score());
		tick(turner, 2);
		gc.usaT.m_ready = 2;
		turner.Kaeshi(); // a fast pounder leaves 4 ticks
		tick(turner, 3);
		assertEquals(WAIT, turner.status());
		tick(turner, 1);
		assertEquals(HIT, turner.status());
	}

	@Test
	public void hiScoreComparatorPutsTheHigherScoreFirst() {
		HiScoreComparator comparator = new HiScoreComparator();
		assertEquals(-1, comparator.compare("50,a".getBytes(), "9,b".getBytes()));
		assertEquals(1, comparator.compare("9,a".getBytes(), "50,b".getBytes()));
		assertEquals(0, comparator.compare("50,a".getBytes(), "50,b,c".getBytes()));
	}

	@Test
	public void aHighScoreMustBeatTheLowestStored() throws Exception {
		store("50,a", "30,b");
		new GameCanvas((MochiApp) MochiApp.midlet); // reads the stored scores as at launch
		assertFalse(GameCanvas.GotHighScore(30));
		assertTrue(GameCanvas.GotHighScore(31));
	}

	@Test
	public void missingArtShowsTheErrorInsteadOfTheGame() throws Exception {
		GameCanvas gc = new GameCanvas((MochiApp) MochiApp.midlet);
		File usu = new File("target/classes/res/usu.png"), away = new File("target/classes/res/usu.png.away");
		assertTrue(usu.renameTo(away));
		try {
			gc.keyPressed(0); // any key on the title starts a game
		} finally {
			assertTrue(away.renameTo(usu));
		}
		Image screen = Image.createImage(gc.getWidth(), gc.getHeight());
		gc.paint(screen.getGraphics()); // the error on white, not a failure on the missing image
		int[] corner = new int[1];
		screen.getRGB(corner, 0, 1, gc.getWidth() - 1, gc.getHeight() - 1, 1, 1);
		assertEquals(0xffffff, corner[0] & 0xffffff);
	}

	private static void save(long score) throws Exception {
		Displayable before = current();
		newscore entry = new newscore(score);
		entry.commandAction(null, entry);
		waitFor(() -> current() != before);
		((Canvas) current()).serviceRepaints(); // the ranking reads the store as it paints
	}

	@Test
	public void aNewScoreTakesItsRankAmongTheStoredOnes() throws Exception {
		store("50,a", "30,b");
		save(40);
		assertEquals(Arrays.asList("50,a", "40,owner", "30,b"), stored());
		store("40,a");
		save(40); // a tie ranks below
		assertEquals(Arrays.asList("40,a", "40,owner"), stored());
		String[] nine = {"90,a", "80,b", "70,c", "60,d", "50,e", "40,f", "30,g", "20,h", "10,i"};
		store(nine);
		save(5); // below nine stored scores: not kept
		assertEquals(Arrays.asList(nine), stored());
	}
}
