/*
 * Collects a name, a private key and a comment for a given score and sends them as query
 * parameters of an HTTP GET to a ranking server. The server's verdict is shown in a status item.
 * The constructor builds the form and fills the three fields from the RegParams record store, and
 * every send attempt writes the current field values back there. The register command runs the
 * network call on a new thread. The close command replaces this form with a score canvas given
 * rank -1, so no row is highlighted.
 */
package mochi;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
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

// ランキング登録
final class regrecord extends Form implements CommandListener {
	private Image imgOff;       // オフスクリーンイメージ
	private Graphics graOff;   // オフスクリーングラフィック

	private TextField tfName;
	private TextField tfKey;
	private TextField tfComment;
	StringItem siRes;

	// スコア
	private int Score;

	// コンストラクタ
	regrecord(int sc) {
		super("ランキング登録");

		// Commands are told apart in commandAction by their label text, so these labels must match
		// the strings compared there.
		Command c1 = new Command("登録", Command.SCREEN, 0);
		addCommand(c1);

		Command c2 = new Command("閉じる", Command.SCREEN, 0);
		addCommand(c2);

		this.setCommandListener(this);

		// スコア
		Score = sc;

		StringItem si = new StringItem("スコア", Integer.toString(Score));
		append(si);

		// 名前
		tfName = new TextField("登録ユーザ名", "", 30, TextField.ANY);
		append(tfName);

		// キー
		tfKey = new TextField("ユーザ識別文字列(非公開)", "", 30, TextField.ANY);
		append(tfKey);

		// コメント
		tfComment = new TextField("コメント", "", 30, TextField.ANY);
		append(tfComment);

		// ステータス
		siRes = new StringItem("ステータス", "");
		append(siRes);

		// RMSから登録情報を読み込む
		LoadParams();
	}

	// ランキング登録
	public void commandAction(Command c, Displayable displayable) {
		if (c.getLabel().equals("登録")) {
			// Both the name and the key must be non-empty; the comment may be blank.
			if (tfName.getString().length()>0 && tfKey.getString().length()>0) {
				// 登録
				Thread thread = new Thread() {
					public void run() {
						siRes.setText(sendMessage());
					}
				};
				thread.start();
			} else {
				siRes.setText("登録ユーザ名とユーザ識別文字列は必須項目です");
			}
		} else {
			// ハイスコア画面に戻る
			Display.getDisplay(MochiApp.midlet).setCurrent(new sccanvas(-1));
		}
	}

	String sendMessage() {
		// メッセージ
		String message;
		String url;
		String res="";

		try {
			// Each field is percent-encoded so that Japanese text or characters such as & and =
			// cannot break the query string; the score is sent as plain decimal.
			message = "p="+encode(tfName.getString()) +
					"&l="+encode(tfKey.getString()) +
					"&c="+encode(tfComment.getString()) +
					"&s="+Integer.toString(Score);

			url = "http://www.ranking.example/boxon/php/regmochi.php?" + message;

			// 通信を開始
			int ch; 
			siRes.setText("登録開始");

			HttpConnection con = (HttpConnection)Connector.open(url, Connector.READ); 
			con.setRequestMethod(HttpConnection.GET);

			// ストリームを開く

			DataInputStream in = con.openDataInputStream(); 
			// Bytes are appended one at a time as chars, so only the leading ASCII status digit of
			// the reply is meaningful.
			while ((ch = in.read()) != -1) { 
				res += (char)ch; 
			}
			in.close(); 

			con.close(); 

			// The first character of the reply is the status code: 0 means a new entry, 1 means
			// the score was updated, 9 means a server error, and anything else is unexpected.
			if (res.startsWith("0"))
				res = "新規登録完了";
			else if (res.startsWith("1"))
				res = "スコア更新完了";
			else if (res.startsWith("9"))
				res = "エラー発生";
			else
				res = "予期せぬエラー";
		} catch (Exception e) {
			// Any exception from opening, requesting or reading lands here and becomes the status
			// text.
			res = "接続先が CLUB AIR-EDGE の場合にはランキング登録に失敗することがあります";
		}

		// Runs after both success and failure, so the entered values reappear the next time the
		// form opens.
		SaveParams();

		return res;
	}

	// URLエンコード(UTF-8)
	private static String encode(String s) throws java.io.UnsupportedEncodingException {
		// Percent-encodes every UTF-8 byte except the ASCII letters, digits and -_.~ characters;
		// for example a space becomes %20 and あ (bytes E3 81 82) becomes %E3%81%82.
		byte[] b = s.getBytes("UTF-8");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < b.length; i++) {
			// Masking with 0xff turns the signed byte into 0..255, so ch >> 4 and ch & 15 each
			// index a hex digit from 0 to 15.
			char ch = (char)(b[i] & 0xff);
			if ((ch >= 'a' && ch <= 'z') || (ch >= 'A' && ch <= 'Z') || (ch >= '0' && ch <= '9') || "-_.~".indexOf(ch) >= 0) {
				sb.append(ch);
			} else {
				sb.append('%').append("0123456789ABCDEF".charAt(ch >> 4)).append("0123456789ABCDEF".charAt(ch & 15));
			}
		}
		return sb.toString();
	}

	// パラメータの読み込み
	private void LoadParams() {
		RecordStore rs = null;
		RecordEnumeration re = null;
		byte[] w = null;

		try {
			// レコードストアを開く
			rs = RecordStore.openRecordStore("RegParams", false);

			// レコード数取得
			int num = rs.getNumRecords();
			if (num == 0) {
				rs.closeRecordStore();
				return;
			}

			re = rs.enumerateRecords(null, null, true);
			if (!re.hasNextElement()) return;

			// 最初のレコードを取得
			w = re.nextRecord();

			// デシリアライズ
			ByteArrayInputStream bais = new ByteArrayInputStream(w);
			DataInputStream in = new DataInputStream(bais);

			// Reads the three strings in the same order SaveParams writes them; a short or damaged
			// record stops filling fields at the first failing read.
			try {
				tfName.setString(in.readUTF());
				tfKey.setString(in.readUTF());
				tfComment.setString(in.readUTF());
			} catch (Exception e) {
			}
			in.close();
			bais.close();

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
	}

	// パラメータの保存
	private void SaveParams() {
		RecordStore rs = null;
		boolean bSuccess = true;

		try {
			// 一旦レコードストアを削除（存在しない場合エラーが発生するので空回し）
			try {
				// Deleting and recreating the store leaves a single record, which LoadParams then
				// reads as the first one.
				RecordStore.deleteRecordStore("RegParams");
			} catch (Exception e) {}

			// レコードストアを開く
			rs = RecordStore.openRecordStore("RegParams", true);

			// レコードを更新
			byte[] sdata = null;

			// シリアライズ
			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream out = new DataOutputStream(baos);

				out.writeUTF(tfName.getString());
				out.writeUTF(tfKey.getString());
				out.writeUTF(tfComment.getString());

				// 保存用データ作成
				sdata = baos.toByteArray();
				baos.close();
				out.close();
			} catch (Exception e) {}

			rs.addRecord(sdata, 0, sdata.length);
			rs.closeRecordStore();
		} catch (Exception e) { 
			bSuccess = false;

			// 例外時の処理
			// レコードストアが閉じられていない可能性があるので閉じる
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (Exception e2) {}
		} 
	}
}
