/*
 * Shows a modal dialog with a hexadecimal dump of audio bytes, 16 per row as address, hex values
 * and printable characters. The constructor builds the optional button bar, text pane and label,
 * then dumps the given stream. dispHexDump shows at most 16 KiB unless "in full" is ticked, or a
 * RIFF header sets a point after which the tail is shown again. It also marks the first "data" tag
 * in red. Opening a file re-runs the dump and sets currentFile, which saving needs before writing
 * the pane text beside that file.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.text.DecimalFormat;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextPane;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

class AudioDataDump extends JDialog {
	/**
	 * Lets the anonymous listeners pass the dialog as parent of the chooser and message boxes.
	 */
	AudioDataDump pf = this;	// この画面フレーム
	
	JPanel p1 = new JPanel();
	JButton btnOpen = new JButton("open");
	JButton btnSave = new JButton("save");
	JCheckBox chkF = new JCheckBox("in full", false);
	JTextPane ta = new JTextPane();
	JLabel lab = new JLabel("file name : ");
	
	File currentFile = null;
	
	// コンストラクタ
	// パラメータ：   sourceName   -->  タイトル表示
	//                stream       -->  解析対象のストリーム
	//                mode         -->  0 のときボタン類を表示
	//                owner        -->  この画面のフレーム
	public AudioDataDump(String sourceName, ByteArrayOutputStream stream, int mode, JFrame owner) {
		super(owner, "音声データダンプ（Hexadecimal dump）", true);		// モーダルな画面にする。
		setSize(600, 400);
		setLocationRelativeTo(null);
		
		Container contentPane = getContentPane();
		
		p1.add(btnOpen);
		p1.add(btnSave);
		p1.add(chkF);
		// Any mode other than 0 leaves the open, save and "in full" controls out of the layout.
		if(mode == 0) contentPane.add(p1, BorderLayout.NORTH);
		
		ta.setFont(new Font("Monospaced", Font.PLAIN, 14));
		contentPane.add(new JScrollPane(ta));
		contentPane.add(lab, BorderLayout.SOUTH);
		
		btnOpen.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				JFileChooser chooser = new JFileChooser(".");		// カレントディレクトリから
				if(chooser.showOpenDialog(pf) == JFileChooser.APPROVE_OPTION) {
					lab.setText("file name : " + chooser.getSelectedFile().getName());
					try {
						dispHexDump(new FileInputStream(chooser.getSelectedFile()));
						// Set only if creating the stream did not throw, so save stays tied to a
						// file that opened.
						currentFile = chooser.getSelectedFile();
					} catch(IOException ex) {}
				}
			}
		});
		
		btnSave.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				if (currentFile != null) {
					fileOutHexDump();
				} else {
					lab.setText("file not opened");
				}
			}
		});
		
		lab.setText("sound source : " + sourceName);
		// Must run before setVisible, since a modal dialog's setVisible(true) blocks until it
		// closes.
		dispHexDump(new ByteArrayInputStream(stream.toByteArray()));	// データダンプ表示
		setVisible(true);
	}
	
	// ＊＊＊＊＊＊　ダンプ表示　＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	void dispHexDump(InputStream stream) {
		String s0 = " address 00 01 02 03 04 05 06 07 08 09 0a 0b 0c 0d 0e 0f  0123456789abcdef\n";
		// Every row, headers included, is this long (75 characters), which the red marking below
		// relies on.
		int aLen = s0.length();
		String s1 = s0 + " ------- -----------------------------------------------  ----------------\n";

		String outs = "";	// アドレス＋１６進出力
		String outs2 = "";	// 文字表示部（１６文字）
		int cnt = 0;		// 読み込んだバイト数
		int maxP = 0;		// 表示する限度
		int hedl = 0;		// 最終行の桁数
		
		// maxP: 0 shows only the first 16 KiB, -1 shows all, a positive value is set by a RIFF
		// header.
		if (chkF.isSelected()) maxP = -1; // max=0 -> 16384bytes
		int hed[] = new int[8];
		String mojiString = "";
		
		int dispMax = 0x4000;				// 表示最大バイト数 16k
		StringBuffer sb = new StringBuffer(s1);
		
		int c;
		try {
			while((c = stream.read()) != -1) {
				cnt++;
				// Bytes past 16 KiB are still counted but not shown while maxP is 0 or they lie at
				// or before maxP.
				if(cnt > dispMax && (cnt <= maxP || maxP == 0) ) {		// maxP=0:max16kB / -1:all
					// Runs once when a RIFF limit is larger than 16 KiB: it flushes the last shown
					// row and marks the gap.
					if(cnt == dispMax + 1 && maxP > dispMax) {
						sb.append(outs + " " + outs2 + "\n");
						outs2 = "";
						outs  = "";
						sb.append(" ......  (omitted)\n");
					}
					continue;
				}

				if(cnt % 16 == 1) {		// １桁めの時に行データ作成
					if(cnt > 1) {		// ２行目以降の時は行データ出力
						sb.append(outs + " " + outs2 + "\n");
					}
					outs =  " " + toHex6(cnt - 1) + "  ";	// address
					outs2 = "";
				}

				// The first eight bytes are kept as values and as characters to detect a RIFF
				// header.
				if(cnt < 9) {			// 最初の８バイトをRIFF判定用ヘッダとして保存
					hed[cnt - 1] = c;
					mojiString += (char) c;
					if(cnt == 8 && mojiString.startsWith("RIFF")) {
						// Little-endian chunk size plus 8, rounded down to a multiple of 16, minus
						// one row. Size 40000 gives 39984, so bytes 16385 to 39984 are skipped and
						// rows start aligned again.
						maxP = (hed[4] + hed[5]*256 + hed[6]*65536 + hed[7]*16777216 + 8)/16*16 - 16;
						if (chkF.isSelected()) maxP = -1;
					}
				}
				outs += toHex2(c) + " ";		// dump出力部
				// Control bytes show as '.', all others as the character with that code.
				if (c < 32) {
					outs2 += ".";
				} else {
					outs2 += (char) c;
				}
			}
			stream.close();
		} catch (IOException e) {}

		hedl = cnt % 16;
		// A 16 KiB cut always ends on a full row, so no padding is added.
		if (maxP == 0 && cnt > dispMax) hedl = 16;
		// Three spaces per missing byte keep the character column aligned on a short last row.
		for(int i = hedl; i < 16; i++) outs += "   ";
		sb.append(outs + " " + outs2 + "\n");
		
		if (maxP == 0 && cnt > dispMax) sb.append(" ......  (to be continued)\n");
		ta.setText(new String(sb));
		
		int foundIdx = -1;
		
		// wavファイル判定 文字列"data"とその１６進部を赤色にする
		if(mojiString.startsWith("RIFF")) {
			foundIdx = sb.indexOf("data");
			if(foundIdx > 0) {
				SimpleAttributeSet a1 = new SimpleAttributeSet();
				StyleConstants.setForeground(a1, Color.RED);
				// Column 58 starts the character part, so ams is the byte's index within its row.
				// For "data" at offset 36, foundIdx 362 gives ams 4 and hexIdx 321.
				int ams = foundIdx % aLen - 58;
				int hexIdx = foundIdx / aLen * aLen + 9 + ams * 3;
				// Only tags whose four bytes fit in one row are marked: 12 hex characters,
				// including separators.
				if (ams < 13) {
					ta.select(foundIdx, foundIdx + 4);
					ta.setCharacterAttributes(a1, true);
					ta.select(hexIdx, hexIdx + 12);
					ta.setCharacterAttributes(a1, true);
				}
			}
		}
		
		// The pattern groups with commas and pads to at least three digits, so 44100 reads
		// "44,100".
		lab.setText(lab.getText() + " ( " + new DecimalFormat(",000").format(cnt) + " bytes )");
	}
	// ＊＊＊＊＊＊　アドレス用（６桁）　＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	String toHex6(int d) {
			String s = Integer.toHexString(d);
			int dLen = s.length();
			// Addresses above 0xffffff simply grow past six digits.
			for(int i=dLen; i<6; i++) s = "0"+s;
			return s;
	}
	// ＊＊＊＊＊＊　データ用（２桁）　＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	String toHex2(int d) {
			if (d < 16) {
				return "0"+Integer.toHexString(d);
			} else {
				return Integer.toHexString(d);
			}
	}
	// ＊＊＊＊＊＊　ファイル出力　＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊＊
	void fileOutHexDump() {
		String outFileName = currentFile.getAbsolutePath() + ".hex";
		
		try (FileWriter fw = new FileWriter(outFileName)) {
			// Writes the pane's text, so the file matches what is shown, including any omission
			// markers.
			ta.write(fw);
		} catch(IOException ex) {
			JOptionPane.showMessageDialog(pf, ex.toString(), "Hexadecimal dump (16進ﾀﾞﾝﾌﾟ)", JOptionPane.ERROR_MESSAGE);
			return;
		}
		
		JOptionPane.showMessageDialog(pf, "下記ﾌｧｲﾙに出力しました \n" + outFileName, "Hexadecimal dump (16進ﾀﾞﾝﾌﾟ)", JOptionPane.PLAIN_MESSAGE);
	}
}
