/*
 * Runs the game screen through title, start banner, play, end and error states, and switches the
 * menu commands as it goes. A key on the title calls StartGame, which loads images, creates usaT
 * and usaK and starts a thread that runs run. run ticks both every DRAW_INTERVAL ms and repaints
 * until isStopped is set, and it ends the game when usaT hits while usaK is in HIT or WAIT. Keys
 * during play call Mizu or Kaeshi on usaK, and paint draws into offImg before copying it, reading
 * the score from usaK. High scores come from the HiScores record store, and the lowest value read,
 * MinHighScore, decides whether newscore asks for a name.
 */
package mochi;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable, CommandListener {
    private final static short TITLE=0;
    private final static short GAME_START=1;
    private final static short GAME_PLAYING=2;
    private final static short GAME_END=3;
    private final static short GAME_ERROR=4;
    private final static long DRAW_INTERVAL=100; // ミリ秒
    /**
     * State codes for the two rabbit objects, which define the same values; status() results index
     * usaKImgStat, usaTImgStat and the four coordinate tables, so they must stay within 0 to 3.
     */
    private final static int U_NEUTRAL=3;
    private final static int U_WAIT=2;
    private final static int U_READY=1;
    private final static int U_HIT=0;
    // ＵＳＡ画像の座標テーブル
    private final static int[] imgKLeft={14,4,67,4};
    private final static int[] imgKTop={54,66,53,66};
    private final static int[] imgTLeft={99,159,155,155};
    private final static int[] imgTTop={33,0,52,52};

	/**
	 * Holds TITLE, GAME_START, GAME_PLAYING, GAME_END or GAME_ERROR; run, paint, keyPressed,
	 * doStartApp and doPauseApp all branch on it, and both the game thread and the UI callbacks
	 * write it.
	 */
	private short gameState;
    private boolean isPaused;
    private int screenWidth;
    private int screenHeight;
    private MochiApp mochiApp;

	// 各画像イメージ保持
    private Image titleImg;
    private int tState;
    private int kState;
    /**
     * Loop condition for run: setting it ends the tick loop at its next check, while isPaused
     * tells a pause apart from a game over.
     */
    private boolean isStopped; // pause対応用
    private boolean isKeyEnable;

	// double buffer
    private Font defFont=Font.getDefaultFont();
	private Image offImg;

	// For Game
    private Image usaKImg;
    private Image usaTImg;
    private Image bakeKImg;
    private Image bakeTImg;
    private Image usuImg;
    private Image[] usaTImgStat=new Image[4];
    private Image[] usaKImgStat=new Image[4];
    private String errStr=null;
    private long score=0;
    private long hiscore=0;
    public UsaTsukiTe usaT;
    public UsaKaeshiTe usaK;

    // for HighScore
    private static int MinHighScore=0;
     /**
      * The ranking keeps this many scores, and only this many records are read when finding the
      * lowest stored one.
      */
     static int NHighScores=9;

	// メニュー
    private Command rankCmd = new Command("ﾗﾝｷﾝｸﾞ", Command.SCREEN, 1);
    private Command exitCmd = new Command("閉じる", Command.SCREEN, 1);

    private Command pauseCmd= new Command("中断", Command.SCREEN, 5);
    private Command resumeCmd= new Command("再開", Command.SCREEN, 5);
    private Command quitCmd= new Command("終了", Command.SCREEN, 1);


    /**
     * Builds the back buffer at canvas size and loads the title image; an IOException is
     * swallowed, leaving titleImg null. InitHighScores runs here so the title screen can show the
     * stored best score.
     */
    GameCanvas(MochiApp mochiApp) {
        this.mochiApp = mochiApp;
        screenWidth = getWidth();
        screenHeight = getHeight();
		offImg=Image.createImage(screenWidth,screenHeight); // バックバッファ
        setCommandListener(this);
		try {
		    titleImg=Image.createImage("/res/title.png");
		} catch (IOException e) {}
		InitHighScores();
        gameState=TITLE; // タイトルスクリーン
    }

     /**
      * Sets hiscore to the best stored score and MinHighScore to the lowest one read. hiscore starts
      * at 0 and MinHighScore at -1, so with an empty store any score of 0 or more qualifies.
      */
     private void InitHighScores() { // add for high score
        hiscore=0;
        MinHighScore=-1;

        RecordStore rs=null;
        RecordEnumeration re=null;
        byte[] w=null;

        try {
            // Opens the store, creating it if absent; each record is text of the form score,name,
            // as newscore writes it.
            rs=RecordStore.openRecordStore("HiScores",true);
            int n=0;

            if ( rs.getNumRecords() > 0 ) {
                re=rs.enumerateRecords(null,null,true);
                while( re.hasNextElement() ) {
                    w=re.nextRecord();
                    String sData=new String(w);
                    int pos=sData.indexOf(",");
                    // Only the text before the first comma is parsed; a record without a comma
                    // makes substring throw, which ends the read in the catch below.
                    int Sc=Integer.parseInt(sData.substring(0,pos));
                    if ( Sc > hiscore ) hiscore=Sc;
                    // The MinHighScore < 0 test lets the first record replace the -1 start value,
                    // so records 40, 15 and 25 give hiscore 40 and MinHighScore 15.
                    if ( (Sc < MinHighScore) || MinHighScore < 0 )
                        MinHighScore=Sc;
                    n++;
                    // The enumeration has no comparator, so the NHighScores records read come in
                    // store order rather than ranked order.
                    if(n>NHighScores-1) break;
                }
            }
            rs.closeRecordStore();
        } catch (Exception e) {
            // On any failure the store is closed if it was opened, and hiscore and MinHighScore
            // keep whatever values were reached so far.
            try{
                if (rs != null) rs.closeRecordStore();
            } catch (Exception ex){}
        }
    }
     /**
      * Strictly greater: with MinHighScore 10, a score of 10 does not qualify and 11 does; after
      * an empty store (-1), a score of 0 qualifies.
      */
     static boolean GotHighScore(long score) {
        return (score > MinHighScore);
    }


    /**
     * Resets the flags, re-reads the high scores and creates fresh usaT and usaK, so each game
     * starts from zero. Both must exist before the first Tick because usaK's SetStat calls
     * usaT.Mizu.
     */
    private void doGameInit() {
		isStopped=false;
		isPaused=false;
		isKeyEnable=true;
		InitHighScores(); // scores saved since launch count too
		usaT=new UsaTsukiTe(this);
		usaK=new UsaKaeshiTe(this);
		try {
            usuImg=Image.createImage("/res/usu.png");
			usaKImg=Image.createImage("/res/usaK.png");
			usaTImg=Image.createImage("/res/usaT.png");
			bakeKImg=Image.createImage("/res/bakeK.png");
			bakeTImg=Image.createImage("/res/bakeT.png");
			for(int n=0;n<3;n++) { // 像を読み込む
				usaKImgStat[n]=Image.createImage("/res/usaK"+
						Integer.toString(n)+".png");
				usaTImgStat[n]=Image.createImage("/res/usaT"+
						Integer.toString(n)+".png");
			}
			// The U_NEUTRAL slot has no file of its own and reuses an image already loaded for
			// another state.
			usaKImgStat[U_NEUTRAL]=Image.createImage("/res/usaK1.png");
			usaTImgStat[U_NEUTRAL]=Image.createImage("/res/usaT2.png");
		} catch(Exception e) { 
			// A failed image load switches to GAME_ERROR; StartGame keeps that state, so run only
			// repaints the message.
			errStr=e.getMessage();
			gameState=GAME_ERROR;
			repaint();
		}
    }

    private void doThreadStart() {
        new Thread(this).start();
    }

    /**
     * Runs on a new thread for each start or resume. GAME_START shows the banner for 1.5 s and
     * falls through into the play loop, GAME_PLAYING (reached on resume) goes straight to the
     * loop, and GAME_ERROR falls into default and returns after a repaint.
     */
    public void run() {
        boolean isGameOver;
		try {
			switch (gameState) {
				case GAME_START:
					// ゲーム開始表示を退場させる
					removeCommand(exitCmd);
					removeCommand(rankCmd);
					repaint();
					Thread.sleep(1500);
					addCommand(quitCmd);
					// If a pause arrived during the banner, pauseCmd is not added, and the already
					// set isStopped keeps the loop below from running.
					if (!isPaused) addCommand(pauseCmd);
					gameState = GAME_PLAYING;
				case GAME_PLAYING:
					break;
				case GAME_ERROR:
					repaint();
				default : return ;
			}
			repaint();
			isGameOver = false;
			while(!isStopped) {
				// usaT is ticked first; when usaK's Tick moves it into HIT, it calls usaT.Mizu,
				// which counts at usaT's next HIT.
				usaT.Tick();
				usaK.Tick();
				repaint();
				// The game is lost only when usaT is in HIT while usaK is in HIT or WAIT; usaK in
				// READY or NEUTRAL lets the cycle go on.
				if(usaT.status()==U_HIT) {
					switch(usaK.status()) {
					case U_HIT:
					case U_WAIT:
						isGameOver=true;
						isStopped=true;
						break;
					default:
						break;
					}
				}
				Thread.sleep(DRAW_INTERVAL);
			}
			// Only a loss reaches this block. A pause or quit sets isStopped without isGameOver,
			// so the thread just ends and the state stays as it was for a resume.
			if (isGameOver) {
				removeCommand(pauseCmd);
				removeCommand(resumeCmd);
				removeCommand(quitCmd);
				repaint();
				Thread.sleep(1000);
				// ゲーム終了表示のためしばらく処理をとめる
                if (GotHighScore(score)) {
					Display.getDisplay(MochiApp.midlet).setCurrent
						(new newscore(score));
				}
				gameState = GAME_END;
				repaint();
				Thread.sleep(2000);
				doTitle();
			}
		} catch(Exception e) { 
			errStr=e.getMessage();
			gameState=GAME_ERROR;
			repaint();
		}
    }

    /**
     * Shows the title on first start; pauses a running game when resumed.
     */
    public void doStartApp() {
        // When startApp is called again after pauseApp with a game running, the loop is stopped
        // and resumeCmd is offered; both commands are removed first so only resumeCmd shows.
        switch (gameState) {
            case TITLE:
                doTitle();
                break;
            case GAME_START:
            case GAME_PLAYING:
                isPaused=true;
                isStopped=true;
                removeCommand(pauseCmd);
				removeCommand(resumeCmd);
                addCommand(resumeCmd);
                break;
            case GAME_END: // スコア確認
            	break;
            default:
				isPaused=false;
				break;
		}
    }
                    

    /**
     * If game is running, pause the game.
     */
    public void doPauseApp() {
        // Any state but TITLE sets both flags, which ends a running loop; unlike doStartApp, this
        // leaves the menu commands as they are.
        switch(gameState) {
            case TITLE:
                // do nothing
                break;
            default:
				isPaused=true;
				isStopped=true;
				break;
        }
    }

    /**
     * A resume needs a new thread because the old loop returned once isStopped was set; with
     * gameState still GAME_PLAYING, run goes straight into the loop.
     */
    private void doPauseOrResume() {
        if(isPaused) { // 中断からの再開
            isPaused=false;
            isStopped=false;
            doThreadStart();
        } else { // 中断
            isPaused=true;
            doGameStop();
        }
        repaint();
    }

    /**
     * Clears the play commands and offers exit and ranking. It does not stop the loop, so the quit
     * path stops it first and run calls this only after its loop has ended.
     */
    private void doTitle() {
        // ゲーム終了 -- タイトルに戻す
        gameState=TITLE;
        removeCommand(pauseCmd);
		removeCommand(resumeCmd);
        removeCommand(quitCmd);
        repaint();
		addCommand(exitCmd);
		addCommand(rankCmd);
    }

    private void doGameStop() { // ゲーム中断
		isStopped=true;
    }

    private void StartGame() {
        doGameInit();
		if (gameState!=GAME_ERROR) gameState=GAME_START;
		doThreadStart(); // スレッド開始(Game画面へ移行の表示など)
    }

    /**
     * Pause and resume swap their own commands before toggling. Quit stops the loop without
     * marking a game over, so no score is offered for entry.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command==rankCmd) { // High Score screen
            Display.getDisplay(MochiApp.midlet).setCurrent
				(new sccanvas(-1));
        } else if(command==exitCmd) {
            mochiApp.doExit();
        } else if (command==pauseCmd) {
            removeCommand(pauseCmd);
            addCommand(resumeCmd);
            doPauseOrResume();
        } else if(command==resumeCmd) {
            removeCommand(resumeCmd);
            addCommand(pauseCmd);
            doPauseOrResume();
        } else if (command==quitCmd) {
            doGameStop();
            removeCommand(pauseCmd);
            removeCommand(resumeCmd);
            removeCommand(quitCmd);
            doTitle();
        }
    }

    /**
     * Pads each number with four spaces and keeps the last five characters to right-align it:
     * score 42 gives "    42", cut to "   42". Each line is centred using the default font's
     * width.
     */
    private void drawScore(Graphics g, int y0) {
        g.setColor(0x000000);
        // score/hiscore表示
		String scStr="    "+Long.toString(score);
		String hiscStr="    "+Long.toString(hiscore);
        String scoreStr="スコア　　："+scStr.substring(scStr.length()-5);
        int x=(screenWidth-defFont.stringWidth(scoreStr))/2;
        g.drawString(scoreStr,x,y0,
                Graphics.TOP | Graphics.LEFT);
        String hiscoreStr="ハイスコア："+hiscStr.substring(hiscStr.length()-5);
        x=(screenWidth-defFont.stringWidth(hiscoreStr))/2;
        g.drawString(hiscoreStr,x,y0+defFont.getHeight(),
                Graphics.TOP | Graphics.LEFT);
    }
    
    //イベント進行フラグにより表示画面切換え
    protected void paint(Graphics graphics) {
        // All drawing goes to offImg and is copied to the screen with one drawImage, so the screen
        // receives each frame as a whole.
        int x,y;
        Graphics g=offImg.getGraphics(); // バックバッファに描画
        g.setFont(defFont);
        switch (gameState) {
            case TITLE: { // タイトル画面
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
                g.drawImage(titleImg,0,0,
                            Graphics.TOP | Graphics.LEFT);
                // タイトルを表示
                String titleStr="うさ田さんのもちつき";
                x=(screenWidth-defFont.stringWidth(titleStr))/2;
                y=screenHeight/2+defFont.getHeight()*2;
                g.drawString(titleStr,x,y,
                             Graphics.TOP | Graphics.LEFT);
                g.setColor(0x0000ff);
                String startStr="HIT ANY KEY !";
                x=(screenWidth-defFont.stringWidth(startStr))/2;
                y=screenHeight/2+defFont.getHeight()*4;
                g.drawString(startStr,x,y,
                             Graphics.TOP | Graphics.LEFT);
                drawScore(g,screenHeight/2+defFont.getHeight()*6);
            }
            break;
            case GAME_START: // 以下、ステータス行表示だけ違う
            case GAME_PLAYING:
            case GAME_END: 
				int col=0;
				// The background darkens as usaT.speed() falls below 8. Speed 5 gives 0x001100*3 =
				// 0x003300 and colour 0xffcc99; at the floor of 1 the colour is 0xff8899.
				if ( usaT.speed() < 8 )col=0x001100*(8-usaT.speed());
                g.setColor(0xffff99-col);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.drawImage(usuImg,82,52,
						  Graphics.TOP | Graphics.LEFT);
                g.drawImage(usaTImg,143,2,
						  Graphics.TOP | Graphics.LEFT);
                g.drawImage(usaKImg,11,9,
						  Graphics.TOP | Graphics.LEFT);
                g.drawImage(bakeKImg,1,91,
						  Graphics.TOP | Graphics.LEFT);
                g.drawImage(bakeTImg,191,84,
						  Graphics.TOP | Graphics.LEFT);
				// The state code picks both the image and its position from the coordinate tables.
				g.drawImage(usaKImgStat[usaK.status()],
						  imgKLeft[usaK.status()],imgKTop[usaK.status()],
						  Graphics.TOP | Graphics.LEFT);
				g.drawImage(usaTImgStat[usaT.status()],
						  imgTLeft[usaT.status()],imgTTop[usaT.status()],
						  Graphics.TOP | Graphics.LEFT);

                g.setColor(0x000000);
                String msgStr="";
                switch (gameState) {
                    case GAME_START:
                        msgStr="ゲーム開始";
                        x=(screenWidth-defFont.stringWidth(msgStr))/2;
                        y=screenHeight/2;
                        g.drawString(msgStr,x,y,
                                Graphics.TOP | Graphics.LEFT);
						g.setColor(0x666666);
	                    g.drawString("[MENU]/[5] -- 水をつける(1点)",0,
                                y+defFont.getHeight()*3,Graphics.TOP | Graphics.LEFT);
	                    g.drawString("[ ↓ ]/[8] -- 餅を返す　(5点)",0,
                                y+defFont.getHeight()*4,Graphics.TOP | Graphics.LEFT);
                        // Each inner case copies the buffer and returns on its own, skipping the
                        // copy at the end of paint.
                        graphics.drawImage(offImg, 0, 0, 
					                   Graphics.TOP | Graphics.LEFT);
                        return;
	                case GAME_PLAYING:
                    case GAME_END:
						// The score is read from usaK on every paint, and hiscore is raised with
						// it only in memory; the store is written only through newscore.
						score=usaK.score(); // 暫定処理
						if (score > hiscore)hiscore=score;
                        y=screenHeight/2;
                        drawScore(g,y);
                        graphics.drawImage(offImg, 0, 0, 
					                   Graphics.TOP | Graphics.LEFT);
                        return;
                }
                break;
            case GAME_ERROR:
                g.setColor(0xffffff);
                g.fillRect(0, 0, screenWidth, screenHeight);
                g.setColor(0x000000);
            	g.drawString("debug："+errStr,
									0, 0,
									Graphics.TOP | Graphics.LEFT);
                 break;
        }
	    graphics.drawImage(offImg, 0, 0, 
					       Graphics.TOP | Graphics.LEFT);
    }



    /**
     * Any key on the title screen starts a game. During play, only keys whose game action is DOWN
     * or FIRE act, and only while the state is GAME_PLAYING, the game is not paused and keys are
     * enabled.
     */
    protected synchronized void keyPressed(int keyCode) {
        if(gameState==TITLE) {
            StartGame();
            return;
        }
        if(!isKeyEnable || gameState!=GAME_PLAYING || isPaused) {
            return; // ゲーム進行中以外は無視
        }
        if(keyCode==0) {
            return;
        }
        int gameCode=getGameAction(keyCode);
        switch(gameCode) {
			case Canvas.DOWN:
        		doMochi();
				break;
			case Canvas.FIRE:
        		doMizu();
				break;
			default:
				break;
		}
	}

	/**
	 * Both actions take effect only while usaK is READY, and serviceRepaints makes the new state
	 * appear before the key handler returns.
	 */
	private void doMizu() {
		if(usaK.status()==U_READY) {
			usaK.Mizu();
			repaint();
			serviceRepaints();
		}
	}
	private void doMochi() {
		if(usaK.status()==U_READY) {
			usaK.Kaeshi();
			repaint();
			serviceRepaints();
		}
	}
}
