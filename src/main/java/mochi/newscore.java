/*
 * Asks for a name after a qualifying score, then rewrites the HiScores store with the new entry
 * ranked in. Pressing OK calls UpdateHiScores, which reads every record highest first through
 * HiScoreComparator, deleting each as it goes. It then writes them back in order across the first
 * NHighScores positions, inserting the new score,name record before the first stored score that is
 * strictly lower. The 1-based rank, or -1 if the score was not placed, is passed to sccanvas.
 */
package mochi;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

final class newscore extends Form implements CommandListener {
	private Image imgOff;
	private Graphics graOff;
	private TextField tfName;
	private long Score;
	
	newscore(long sc) {
		super("名前入力");
        Command c = new Command("OK",Command.SCREEN,0);
        addCommand(c);
        setCommandListener(this);

        Score=sc;
        StringItem si=new StringItem("スコア",Long.toString(Score));
        append(si);
        tfName=new TextField("ユーザ名入力","owner",30,TextField.ANY);
        append(tfName);
	}

	public void commandAction(Command c, Displayable d) {
        int rank=UpdateHiScores();
		Display.getDisplay(MochiApp.midlet).setCurrent
			(new sccanvas(rank));
	}

	private int UpdateHiScores() {
        RecordStore rs=null;
        RecordEnumeration re=null;
        HiScoreComparator rc=null;
        byte[] w=null;
        int rank=-1;

        try {
            rs=RecordStore.openRecordStore("HiScores",true);
			int nScore=rs.getNumRecords();
			int[] Sc=new int[nScore+1];
			// The -1 sentinel after the stored scores lets the new entry go last; with an empty
			// store, a score of 0 or more gets rank 1.
			Sc[nScore]=-1;
			String[] Name=new String[nScore];
			int n=0;

			if(nScore>0) {
				rc = new HiScoreComparator();
				re=rs.enumerateRecords(null,rc,false);
				while( re.hasNextElement() ) {
					int id=re.nextRecordId();
					w=rs.getRecord(id);
					String sData=new String(w);
					int pos=sData.indexOf(",");
					Sc[n]=Integer.parseInt(sData.substring(0,pos));
					Name[n]=sData.substring(pos+1);
					rs.deleteRecord(id);
					n++;
				}
			}

			for (int index=0;index<GameCanvas.NHighScores;index++) {
				// Stored 30, 20 and 10 with Score 25 give rank 2 and the written order 30, 25, 20,
				// 10; Score then becomes -1 so no later position inserts it again.
				if(Sc[index] < Score) {
                    rank=index+1; // 1～
				    w=(Long.toString(Score)+","+tfName.getString()).getBytes();
					rs.addRecord(w,0,w.length);
					Score=-1; // 次回からは書き込む必要がないことの目印
				}
				if (index>nScore-1) break; // 新しいリストができ上っているので終了
					w=(Integer.toString(Sc[index])+","+Name[index]).getBytes();
					rs.addRecord(w,0,w.length);
			}
			rs.closeRecordStore();
			return rank; // -1 == 圏外
		} catch (Exception e) {
                try{
                    if (rs != null) rs.closeRecordStore();
                } catch (Exception ex){}
		}
		return rank;
	}
}
