package mochi;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * Main MIDlet class.
 */

public class MochiApp extends MIDlet {
    static GameCanvas gameCanvas;
	// エクスポートし、他のクラスからの参照を容易にする
	static MIDlet midlet;

    /**
     * Constructs the MIDlet and the game canvas.
     */
    public MochiApp() {
		// Set before the canvas is built so other classes can reach the Display through
		// MochiApp.midlet.
		midlet=this;
		gameCanvas = new GameCanvas(this);
		Display.getDisplay(this).setCurrent(gameCanvas);
    }

    /**
     * Called by the application manager to start the MIDlet.
     */
    public void startApp() {
		gameCanvas.doStartApp();
    }

    /**
     * Called by the application manager to pause the MIDlet.
     * Stops a running game.
     */
    public void pauseApp() {
        gameCanvas.doPauseApp();
    }

    protected void destroyApp(boolean unconditional) {
		midlet=null;
    } // 特に後始末の必要なし。

    /*************************
     *  MIDlet-specific code *
     *************************/

    void doExit() {
        // destroyApp is called here because notifyDestroyed does not call it.
        try {
            destroyApp(false);
            notifyDestroyed();
        } catch (Exception e) {
        }
    }
}
