/*
 * Plays each job on the one MIDlet that Phone starts in MicroEmulator, and checks the results by
 * the commands a screen offers, by counts of screen colours, by the rabbits' states and by the
 * stored high scores. All tests share that running game, so before each one the title hook brings
 * the canvas back to the title and quits any game left open. Tests run in name order, and job9
 * ends the MIDlet last. Tests that read high scores first replace them with store().
 */
package mochi;

import static mochi.Phone.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpServer;

/** The jobs of JOBS.md, one test each, played on the MIDlet as MicroEmulator runs it. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MochiAppTest {
	@BeforeClass
	public static void startPhone() throws Exception {
		start();
	}

	@Before
	public void title() throws Exception {
		toTitle();
	}

	@Test
	public void job1_launchShowsTheTitle() throws Exception {
		assertSame(MochiApp.gameCanvas, current());
		assertNotNull(command(current(), "閉じる"));
		waitFor(() -> pixels(0x0000ff) > 0); // HIT ANY KEY !
	}

	@Test
	public void job2_playAGame() throws Exception {
		GameCanvas gc = MochiApp.gameCanvas;
		long start = System.currentTimeMillis();
		press(Canvas.UP);
		// The title's ﾗﾝｷﾝｸﾞ command going away is the first sign that the key started a game.
		waitFor(() -> command(gc, "ﾗﾝｷﾝｸﾞ") == null);
		waitFor(() -> pixels(0xffff99) > 10000); // the game, still without its commands
		assertNull(command(gc, "中断"));
		// 中断 and 終了 appear only after a delay, checked below to be at least 1.5 s from the key
		// press.
		waitFor(() -> command(gc, "中断") != null && command(gc, "終了") != null);
		assertTrue(System.currentTimeMillis() - start >= 1500);
		// The pounder reaches WAIT after its first tick, so presses from here on fall in play.
		waitFor(() -> gc.usaT.status() == WAIT);
		long playing = System.currentTimeMillis();
		// keyPressed runs on this thread, so the turner's HIT and score of 1 can be checked
		// straight away.
		press(Canvas.FIRE);
		assertEquals(HIT, gc.usaK.status());
		assertEquals(1, gc.usaK.score());
		waitFor(() -> gc.usaK.status() == READY);
		// With the pounder at speed 9, a turn costs 6 ticks, so the score jumps to 6.
		press(Canvas.DOWN);
		assertEquals(WAIT, gc.usaK.status());
		assertEquals(6, gc.usaK.score());
		waitFor(() -> gc.usaK.status() == READY);
		assertEquals(7, gc.usaK.score());
		atStrike(0); // the turner's hand is out: the game goes on
		assertTrue(System.currentTimeMillis() - playing >= 1800); // 19 ticks of 100 ms
		Thread.sleep(300);
		assertNotNull(command(gc, "中断"));
		atStrike(Canvas.FIRE); // adding water under the pounder ends it
		waitFor(() -> command(gc, "中断") == null);
		long over = System.currentTimeMillis();
		waitFor(() -> command(gc, "ﾗﾝｷﾝｸﾞ") != null);
		// The game-over screen stays for at least 2.9 s before the title's commands come back.
		assertTrue(System.currentTimeMillis() - over >= 2900);
	}

	/** Plays a game that ends with this key at a strike, and saves its score under the default name. */
	private static void playAndSave(int gameAction, String score) throws Exception {
		play();
		atStrike(gameAction);
		// The name form appears only because the score beats the lowest stored one; item 0 shows
		// the score and item 1 holds the name, which defaults to owner.
		waitFor(() -> current() instanceof newscore);
		Form entry = (Form) current();
		assertEquals("名前入力", entry.getTitle());
		assertEquals(score, ((StringItem) entry.get(0)).getText());
		assertEquals("owner", ((TextField) entry.get(1)).getString());
		choose("OK");
		waitFor(() -> current() instanceof sccanvas);
	}

	@Test
	public void job3_highScoreEntry() throws Exception {
		// A single stored 0 lets both later scores, 5 and then 1, count as high scores.
		store("0,a");
		playAndSave(Canvas.DOWN, "5");
		waitFor(() -> pixels(0x0000ff) > 0 && pixels(0xc8c8c8) > 1000); // the new entry, the box
		assertEquals(Arrays.asList("5,owner", "0,a"), stored());
		waitFor(() -> command(MochiApp.gameCanvas, "ﾗﾝｷﾝｸﾞ") != null); // back at the title unseen
		toTitle();
		// hiscore is private and is read by reflection; after the return to the title it holds the
		// top stored score.
		Field hiscore = GameCanvas.class.getDeclaredField("hiscore");
		hiscore.setAccessible(true);
		assertEquals(5L, hiscore.get(MochiApp.gameCanvas)); // the title's ハイスコア
		playAndSave(Canvas.FIRE, "1");
		waitFor(() -> pixels(0x0000ff) > 0);
		assertTrue(pixels(0xc8c8c8) < 1000); // no box below the first rank
		assertEquals(Arrays.asList("5,owner", "1,owner", "0,a"), stored());
	}

	@Test
	public void job4_ranking() throws Exception {
		// The lower score is stored first, so the 50 shown at registration proves the form takes
		// the highest score, not the first record.
		store("30,b", "50,a");
		choose("ﾗﾝｷﾝｸﾞ");
		waitFor(() -> pixels(0x646464) > 1000);
		assertEquals(0, pixels(0x0000ff));
		choose("ランキング登録");
		waitFor(() -> current() instanceof regrecord);
		assertEquals("50", ((StringItem) ((Form) current()).get(0)).getText()); // the top score
		choose("閉じる");
		waitFor(() -> current() instanceof sccanvas);
		choose("OK");
		waitFor(() -> current() == MochiApp.gameCanvas);
	}

	@Test
	public void job5_clear() throws Exception {
		store("30,b");
		choose("ﾗﾝｷﾝｸﾞ");
		choose("クリア");
		// commandAction runs on this thread, so the store is already empty when it is read.
		assertEquals(Collections.emptyList(), stored());
	}

	@Test
	public void job6_onlineRegistration() throws Exception {
		// The handler runs on the server's threads while the test reads the list, so the list is
		// synchronized.
		List<String> queries = Collections.synchronizedList(new ArrayList<>());
		// Port 0 takes a free port, and the proxy properties send the game's requests to this
		// server.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/boxon/php/regmochi.php", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			queries.add(query);
			// The key decides the reply: new gives 0, known gives 1 and anything else gives 9,
			// matching the three answers expected below.
			byte[] reply = (query.contains("l=new") ? "0" : query.contains("l=known") ? "1" : "9").getBytes();
			exchange.sendResponseHeaders(200, reply.length);
			exchange.getResponseBody().write(reply);
			exchange.close();
		});
		server.start();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", Integer.toString(server.getAddress().getPort()));
		try {
			store("12,x");
			choose("ﾗﾝｷﾝｸﾞ");
			waitFor(() -> pixels(0x646464) > 1000);
			choose("ランキング登録");
			waitFor(() -> current() instanceof regrecord);
			regrecord form = (regrecord) current();
			((TextField) form.get(1)).setString("usa ta");
			choose("登録");
			// With the key and comment empty, no request is sent, so only three queries are
			// recorded.
			assertEquals("登録ユーザ名とユーザ識別文字列は必須項目です", form.siRes.getText());
			for (String[] keyAndAnswer : new String[][] {{"new", "新規登録完了"}, {"known", "スコア更新完了"}, {"bad", "エラー発生"}}) {
				((TextField) form.get(2)).setString(keyAndAnswer[0]);
				((TextField) form.get(3)).setString("ほ&c");
				choose("登録");
				waitFor(() -> form.siRes.getText().equals(keyAndAnswer[1]));
			}
			// The score 12 comes from the store; the space becomes %20 and the & in the comment
			// becomes %26.
			assertEquals(Arrays.asList("p=usa%20ta&l=new&c=%E3%81%BB%26c&s=12", "p=usa%20ta&l=known&c=%E3%81%BB%26c&s=12",
					"p=usa%20ta&l=bad&c=%E3%81%BB%26c&s=12"), queries); // UTF-8, percent-encoded
			choose("閉じる");
			waitFor(() -> current() instanceof sccanvas);
			choose("ランキング登録");
			// A new form is required, so the restored fields prove they were saved and not just
			// left in place.
			waitFor(() -> current() instanceof regrecord && current() != form);
			Form again = (Form) current(); // the fields saved last time
			assertEquals("usa ta", ((TextField) again.get(1)).getString());
			assertEquals("bad", ((TextField) again.get(2)).getString());
			assertEquals("ほ&c", ((TextField) again.get(3)).getString());
		} finally {
			// Stopping in finally keeps a failed test from leaving the server running.
			server.stop(0);
		}
	}

	@Test
	public void job7_pauseAndResume() throws Exception {
		GameCanvas gc = play();
		choose("中断");
		assertStopped(gc);
		choose("再開");
		assertMoving(gc);
		MochiApp app = (MochiApp) MochiApp.midlet;
		// After pauseApp and startApp the game stays stopped and offers no 中断 until 再開 is chosen.
		app.pauseApp(); // the phone pauses the MIDlet
		app.startApp();
		assertNull(command(gc, "中断"));
		assertStopped(gc);
		choose("再開");
		assertMoving(gc);
	}

	private static void assertStopped(GameCanvas gc) throws Exception {
		// The first sleep lets a tick already under way finish; then nothing may change for 400
		// ms.
		Thread.sleep(150);
		String before = rabbits(gc);
		Thread.sleep(400);
		assertEquals(before, rabbits(gc));
	}

	private static void assertMoving(GameCanvas gc) throws Exception {
		String before = rabbits(gc);
		waitFor(() -> !rabbits(gc).equals(before));
	}

	@Test
	public void job8_quit() throws Exception {
		GameCanvas gc = play();
		choose("中断");
		choose("終了");
		assertNotNull(command(gc, "ﾗﾝｷﾝｸﾞ"));
		assertNotNull(command(gc, "閉じる"));
		assertNull(command(gc, "中断"));
		assertStopped(gc);
		play(); // a new game after quitting a paused one is not paused
		choose("中断");
		choose("再開");
		// A watering press that scores 1 shows the new game runs and counts from zero.
		waitFor(() -> gc.usaK.status() == READY);
		press(Canvas.FIRE);
		assertEquals(1, gc.usaK.score());
	}

	@Test
	public void job9_exit() throws Exception {
		choose("閉じる");
		assertNull(MochiApp.midlet); // destroyApp
		waitFor(() -> !(MIDletBridge.getCurrentMIDlet() instanceof MochiApp)); // notifyDestroyed
	}
}
