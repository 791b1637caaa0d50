/*
 * Draws the locally stored high-score table from the HiScores record store onto an off-screen
 * image and copies it to the screen on each paint. Each record holds "score,name" text, and rows
 * follow the order the enumeration's HiScoreComparator gives. The row matching the constructor's
 * rank is drawn in blue. The first score read is kept and handed to the ranking form when that
 * command is chosen, and rank 1 adds a one-time new-record box. A clear command deletes the stored
 * scores and repaints, while the heap routines sort an int array ascending in place.
 */
package mochi;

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

final class sccanvas extends Canvas implements CommandListener {
	private Image imgOff;       // オフスクリーンイメージ
	private Graphics graOff;   // オフスクリーングラフィック

	/**
	 * Score of the first record painted, set only once; it stays -1 if the store is empty, and
	 * that -1 is then what the ranking form receives.
	 */
	private int intTop = -1;
	/**
	 * Min-heap stored 1-based: node i lives at heap[i-1], its parent is node i/2, and its children
	 * are nodes 2i and 2i+1.
	 */
	private int[] heap;
	private int num,target;

	private int rank;
	/**
	 * Set only for rank 1 and cleared after the first paint, so later repaints omit the new-record
	 * box.
	 */
	private boolean msg=false;

	// コンストラクタ
	sccanvas(int newRank) {
		rank = newRank;
		if (rank == 1)
			msg = true; // 新記録

		// コマンド追加
		Command cOk = new Command("OK", Command.SCREEN, 0);
		Command cReg = new Command("ランキング登録", Command.SCREEN, 0);
		Command cClear = new Command("クリア", Command.SCREEN, 0);
		addCommand(cOk);
		addCommand(cReg);
		addCommand(cClear);
		// コマンドアクションをこの画面で実行する指定
		setCommandListener(this);
	}

	// 画面に描画する
	protected void paint(Graphics g) {
		// オフスクリーンイメージをまだ作ってない、あるいは大きさが異なる場合は作る
		if (imgOff == null || imgOff.getHeight()!=getHeight()) {
			// The image is rebuilt when it is missing or when the canvas height no longer matches
			// it.
			imgOff = Image.createImage(getWidth(), getHeight());
			graOff = imgOff.getGraphics();
		}

		Font f = Font.getDefaultFont();
		graOff.setFont(f);
		// The title bar is one font line plus 2 pixels high; y then advances one more line to
		// become the baseline of the column headings.
		int y = f.getHeight()+2;

		// 背景色領域
		graOff.setColor(0xff, 0xff, 0xff);
		graOff.fillRect(0, 0, imgOff.getWidth(), imgOff.getHeight()); 

		// タイトル行
		graOff.setColor(0x64, 0x64, 0x64);
		graOff.fillRect(0, 0, imgOff.getWidth(), y); 
		graOff.setColor(0xff, 0xff, 0xff);
		graOff.drawString("ハイスコア", imgOff.getWidth() / 2, 1, Graphics.TOP | Graphics.HCENTER);
		y += f.getHeight()+1;
		graOff.setColor(0x00, 0x00, 0x00);

		// The width of "00." sets the right edge for rank numbers, leaving room for two-digit
		// ranks.
		int wNo = f.stringWidth("00.");
		int wScore = imgOff.getWidth() - f.stringWidth("0000000");

		// 項目行
		graOff.setFont(f);
		graOff.drawString("名前", wNo+4, y-1, Graphics.BOTTOM | Graphics.LEFT);
		graOff.drawString("得点", imgOff.getWidth()-4, y-1, Graphics.BOTTOM | Graphics.RIGHT);
		graOff.drawLine(0, y-1, imgOff.getWidth(), y-1);

		RecordStore rs = null;
		RecordEnumeration re = null;
		HiScoreComparator rc = null;
		byte[] w = null;

		try {
			// レコードストアを開く
			rs = RecordStore.openRecordStore("HiScores", true);

			// レコード数取得
			int n = 0;
			if (rs.getNumRecords() > 0)
			{
				// 並び替え処理用に比較器インスタンス生成
				rc = new HiScoreComparator();

				// 列挙子を取得
				re = rs.enumerateRecords(null, rc, true);

				if (!re.hasNextElement()) return;

				// 最初のレコードを取得
				w = re.nextRecord();

				while (w != null)
				{
					// The record bytes are decoded with the platform default charset; the text
					// before the first comma is the score and the rest is the name.
					String sData = new String(w);
					// カンマの区切り位置
					int pos = sData.indexOf(",");

					int Sc = Integer.parseInt(sData.substring(0, pos));
					if (intTop<0) intTop = Sc;

					String Name = sData.substring(pos+1);

					// n counts from zero while rank counts from one, so rank -1 or 0 matches no
					// row.
					if (n+1 == rank)
						graOff.setColor(0x00, 0x00, 0xff);
					else
						graOff.setColor(0x00, 0x00, 0x00);

					graOff.drawString(Integer.toString(n+1)+".", wNo, y, Graphics.TOP | Graphics.RIGHT);
					graOff.drawString(Name, wNo+4, y, Graphics.TOP | Graphics.LEFT);
					graOff.drawString(Integer.toString(Sc), imgOff.getWidth()-4, y, Graphics.TOP | Graphics.RIGHT);

					// Each row advances by one font line plus 4 pixels.
					y += f.getHeight()+4;
					w = re.nextRecord();
					n ++;
				}
			}

			// レコードストアを閉じる
			rs.closeRecordStore();
		} catch (Exception e) { 
			// 例外時の処理
			// レコードストアが閉じられていない可能性があるので閉じる
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e2) {
			}
		} 


		if (msg) {
			// 新記録メッセージ
			Font fs = Font.getFont(f.getFace(), Font.STYLE_BOLD, Font.SIZE_SMALL);
			int sh = f.getHeight()+5;
			// Centres a height of two message rows vertically, while the box drawn below is four
			// rows plus 20 pixels tall.
			y = (imgOff.getHeight()-sh*2)/2;
			int x = imgOff.getWidth()/2;
			int sw = f.stringWidth("ランキング登録コマンドで")+20;

			graOff.setColor(0xc8, 0xc8, 0xc8);
			graOff.fillRect((imgOff.getWidth()-sw)/2, y, sw, sh*4+20);
			graOff.setColor(0x64, 0x64, 0x64);
			graOff.drawRect((imgOff.getWidth()-sw)/2, y, sw, sh*4+20);
			graOff.setColor(0x00, 0x00, 0x00);
			graOff.setFont(f);
			graOff.drawString("ハイスコア更新!!", x, y+10, Graphics.TOP | Graphics.HCENTER);
			graOff.drawString("ランキング登録コマンドで", x, y+10+sh, Graphics.TOP | Graphics.HCENTER);
			graOff.drawString("全国ランキングに登録を!!", x, y+10+sh*2, Graphics.TOP | Graphics.HCENTER);

			graOff.setFont(fs);
			graOff.setColor(0x64, 0x00, 0x00);
			graOff.drawString("(パケット代がかかります)", x, y+10+sh*3, Graphics.TOP | Graphics.HCENTER);

			msg = false;
		}

		// オフスクリーンイメージを画面に描画する
		g.drawImage(imgOff, 0, 0, Graphics.TOP | Graphics.LEFT);
	}

	// ヒープへの挿入
	private void insert(int value) { 
		heap[num++] = value;
		int i = num;
		int j = i/2;
		// Sift-up example: inserting 5 then 3 gives heap [5,3]; node 2 holds 3, which is less than
		// its parent at node 1, so they swap to [3,5].
		while (i>1 && heap[i-1] < heap[j-1]) {
			int t = heap[i-1];
			heap[i-1] = heap[j-1];
			heap[j-1] = t;

			i = j;
			j = i/2;
		}
	}

	// ヒープから最小値を取り出す
	private int deletemin() { 
		int r = heap[0];
		// The last element moves to the root and is sifted down, swapping with the smaller child
		// at each level until the bottom.
		heap[0] = heap[--num];

		int i=1, j=i*2;

		while(j<=num) {
			if (j+1<=num && heap[j-1] > heap[j]) j++;
			if (heap[i-1] > heap[j-1]) {
				int t = heap[i-1];
				heap[i-1] = heap[j-1];
				heap[j-1] = t;
			}
			i = j;
			j = i*2;
		}

		return r;
	}

	// ヒープソート（昇順）
	private void sort(int[] values) { 
		heap = new int[values.length];
		num = 0;

		// Fills the heap with every value, then drains it with deletemin, so values ends up in
		// ascending order.
		for (target=0; target < values.length; target++) 
			insert(values[target]);

		for (target=0; num > 0; target++) 
			values[target] = deletemin();
	}

	// ハイスコア情報クリア
	private void ClearHiScores() {
		RecordStore rs = null;

		try {
			// レコードストアを開く
			rs = RecordStore.openRecordStore("HiScores", false);

			// レコード数取得
			int num = rs.getNumRecords();

			// レコードストアを閉じる
			rs.closeRecordStore();

			// レコード数が1以上の場合は削除
			if (num > 0) RecordStore.deleteRecordStore("HiScores");
		} catch (Exception e) { 
			// 例外時の処理
			// レコードストアが閉じられていない可能性があるので閉じる
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e2) {
			}
		} 
	}

	// コマンドアクション
	public void commandAction(Command c, Displayable displayable) {
		if (c.getLabel().equals("クリア"))
		{
			// ハイスコアクリア
			ClearHiScores();

			// 再表示
			this.repaint();
		}
		else if (c.getLabel().equals("ランキング登録"))
		{
			// The first score shown in the table is the one the ranking form registers.
			Display.getDisplay(MochiApp.midlet).setCurrent(new regrecord(intTop));
		}
		else
		{
			// ゲーム画面に戻る
			Display.getDisplay(MochiApp.midlet).setCurrent(MochiApp.gameCanvas);
		}
	}

	// キーが押された時のイベント
	protected void keyPressed(int keyCode) {
		// Any key repaints, and because msg was cleared by the first paint, this removes the
		// new-record box.
		this.repaint();
	}
}
