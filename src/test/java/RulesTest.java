/*
 * Checks the rules the jobs depend on: note names turned into frequencies, the chord table, FFT
 * against DFT, hex-dump truncation, waveform control points and sine synthesis, and the refusal
 * messages. Each test either starts SA through start or builds a dialog directly with a spare
 * JFrame as owner. It then drives the dialog on the EDT with the SATestBase helpers and reads the
 * public fields afterwards.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.Arrays;

import javax.swing.JFrame;

import org.junit.jupiter.api.Test;

// ジョブが拠っている規則，分岐，エラー処理
class RulesTest extends SATestBase {

    // 音名 -> 周波数 (#, b, オクターブ, 数値, 不正な名前)
    @Test
    void convertsNoteNames() throws Exception {
        // The test expects 131.0 for "131.Hz(ド) C3", which differs from C3's 130.81 by more than
        // the 0.01 tolerance. So a leading number wins over a note name that follows it. "Ab" and
        // "C#" carry no octave and still map to 415.30 and 277.18, which are the fourth-octave
        // pitches. The octave digit may come before the accidental ("D5#") or after it.
        start("3", "0");
        String[] names = {"D5#", "Ab", "B3b", "C#", "131.Hz(ド) C3"};
        double[] hz = {622.25, 415.30, 233.08, 277.18, 131.0};
        for (int i = 0; i < names.length; i++) {
            type(sa.cbHz, names[i]);
            assertEquals(hz[i], sa.getFreq(), 0.01, names[i]);
        }
        // "H2" is rejected. getFreq has to run on the EDT through message(), because it opens a
        // modal error dialog.
        type(sa.cbHz, "H2");
        double[] f = new double[1];
        assertTrue(message(() -> f[0] = sa.getFreq()).contains("error in getFreq()"));
        // The empty invokeAndWait runs only after the queued getFreq call has finished, so f[0]
        // holds its fallback value of 261.6 by then.
        edt(() -> {});
        assertEquals(261.6, f[0]);
        assertEquals("262Hz", sa.cbHz.getSelectedItem());
    }

    // コード表と，cbChord の選択 (先頭は単音)
    @Test
    void buildsChordsFromTable() throws Exception {
        // Each row of getChord starts with its note count, followed by semitone offsets, padded
        // with 0 to six entries. For 7(#11) that is 5 notes: 0, 4, 7, 10, 18.
        ChordList chords = new ChordList();
        String[] names = chords.getChordList();
        assertEquals(31, names.length);
        assertEquals("7(#11)", names[23]);
        assertArrayEquals(new int[] {5, 0, 4, 7, 10, 18}, chords.getChord(23));
        assertArrayEquals(new int[] {4, 0, 3, 6, 9, 0}, chords.getChord(14));  // dim7
        start("3", "0");
        // Selecting index 12 copies that table row into sa.chord. The tooltip lists the offsets
        // after the root.
        select(sa.cbChord, 12);  // m7
        assertArrayEquals(new int[] {4, 0, 3, 7, 10, 0}, sa.chord);
        assertEquals("和音： ﾙｰﾄ(根音) + 3 + 7 + 10", sa.cbChord.getToolTipText());
        select(sa.cbChord, 0);
        assertEquals(1, sa.chord[0]);
    }

    // FFT と DFT が同じスペクトルを出し，ピークから基本周波数
    @Test
    void fftMatchesDft() throws Exception {
        // The signal has amplitude 3000 at bin 37 and 1000 at bin 100, both exactly on a bin of
        // 1024. Fa therefore reads about half of each amplitude (1500 and 500), and kmax picks the
        // larger peak.
        int[] d = new int[1024];
        for (int i = 0; i < d.length; i++) {
            d[i] = (int) Math.round(3000 * Math.sin(2 * Math.PI * 37 * i / 1024)
                + 1000 * Math.cos(2 * Math.PI * 100 * i / 1024));
        }
        JFrame owner = new JFrame();
        FourierFFT fft = fourier(() -> new FourierFFT(d.length, d, 4000, 1.0, 4096, owner));
        assertEquals(1024, fft.N);
        assertEquals(37, fft.kmax);
        assertEquals(37, fft.getF0(), 0.01);
        assertEquals(1500, fft.Fa[37], 1);
        assertEquals(500, fft.Fa[100], 1);
        // The FFT result is copied so the comparison still holds if the DFT run writes into the
        // same array.
        double[] byFft = Arrays.copyOf(fft.Fa, 1024);
        click(fft.rbDFT);
        click(fft.btnCalc);
        waitFor(() -> fft.runFlag == 2);
        assertArrayEquals(byFft, Arrays.copyOf(fft.Fa, 1024), 1e-6);
    }

    // 16進ダンプ: 16kB を超えた分 (RIFF は末尾だけ残す)，in full
    @Test
    void dumpsHeadAndTail() throws Exception {
        JFrame owner = new JFrame();
        // The dialog is opened with later so that showing() can wait for it without blocking the
        // EDT.
        later(() -> new AudioDataDump("src", new ByteArrayOutputStream(), 0, owner));
        AudioDataDump dump = showing(AudioDataDump.class);
        byte[] plain = new byte[40];
        Arrays.fill(plain, (byte) 'A');
        // 40 bytes give rows at 0x00, 0x10 and 0x20. The last row has 8 bytes, padded with 8 blank
        // three-character slots before the ASCII column.
        String text = dump(dump, plain);
        assertTrue(text.endsWith(" 000020  " + "41 ".repeat(8) + "   ".repeat(8) + " AAAAAAAA\n"), text);
        // 20000 bytes exceed 0x4000, so the dump stops after row 0x3ff0. Zero bytes show as '.' in
        // the ASCII column.
        text = dump(dump, new byte[20000]);
        assertTrue(text.endsWith(" 003ff0  " + "00 ".repeat(16) + " " + ".".repeat(16) + "\n ......  (to be continued)\n"));
        // Bytes 4–5 hold the RIFF size 19992 in little-endian order, that is 20000 − 8. With that
        // size the dump prints the head through 0x3ff0, an "(omitted)" line, and then only the
        // final row at 0x4e10 (bytes 19984–19999).
        byte[] riff = new byte[20000];
        System.arraycopy("RIFF".getBytes(), 0, riff, 0, 4);
        riff[4] = (byte) (19992 & 255);
        riff[5] = (byte) (19992 >> 8);
        text = dump(dump, riff);
        assertTrue(text.contains(" 003ff0 ") && text.contains(" ......  (omitted)\n"));
        assertFalse(text.contains(" 004000 ") || text.contains(" 004e00 "));
        assertTrue(text.contains(" 004e10  " + "00 ".repeat(16)) && !text.contains(" 004e20 "));
        // setSelected fires no click. The next dispHexDump reads the checkbox state itself.
        dump.chkF.setSelected(true);  // in full
        text = dump(dump, riff);
        assertTrue(text.contains(" 004000 ") && text.contains(" 004e00 "));
        assertFalse(text.contains("(omitted)"));
    }

    static String dump(AudioDataDump dump, byte[] b) throws Exception {
        // dispHexDump runs on the EDT. The caller then reads the whole text area as the result.
        edt(() -> dump.dispHexDump(new ByteArrayInputStream(b)));
        return dump.ta.getText();
    }

    // 任意波形: 点の順序，直線/曲線の制御点，正弦波合成，スプライン近似，入力点の復元
    @Test
    void shapesArbitraryWaveform() throws Exception {
        // For segment k, running from wf[k] to wf[k+1], q1[k] and q2[k] are its two inner control
        // points. amp holds the harmonic amplitudes.
        double[][] wf = new double[81][2], q1 = new double[81][2], q2 = new double[81][2];
        double[] amp = new double[20];
        JFrame owner = new JFrame();
        WaveForm[] made = new WaveForm[1];
        edt(() -> made[0] = new WaveForm(80, 0, 0, wf, q1, q2, 3, amp, owner));
        WaveForm f = made[0];
        // waveX and waveY need y0, which is set once pC1 has been painted.
        waitFor(() -> f.isShowing() && f.y0 > 0);  // 入力用パネル pC1 が描かれた
        // The points are stored sorted by time. The last two clicks repeat the times 0.25 and 0,
        // so they are dropped and the first y at 0.25 (−0.3) stays.
        double[][] points = {{0.5, 0.2}, {0, 0}, {1, 0}, {0.25, -0.3}, {0.75, 0.4}, {0.25, 0.1}, {0, 0.3}};
        for (double[] p : points) waveClick(f, p[0], p[1], 1);
        assertEquals(5, f.getNp());  // 同じ時刻の点は入らない
        double[] xs = {0, 0.25, 0.5, 0.75, 1};
        for (int k = 0; k < 5; k++) assertEquals(xs[k], wf[k][0], 0.005);
        assertEquals(-0.3, wf[1][1], 0.005);
        for (int c = 0; c < 2; c++) {  // 直線: 3等分点
            assertEquals((2 * wf[1][c] + wf[2][c]) / 3, q1[1][c], 1e-9);
            assertEquals((wf[1][c] + 2 * wf[2][c]) / 3, q2[1][c], 1e-9);
        }
        // Clicking rbC again advances the curve mode 1 → 2 → 3. In every mode each interior joint
        // must be smooth.
        for (int mode = 1; mode <= 3; mode++) {  // 曲線 (1, 2, 3): 点で滑らかにつながる
            click(f.rbC);
            assertEquals(mode, f.getLmode());
            for (int k = 1; k < 4; k++) assertSmooth(wf[k], q2[k - 1], q1[k]);
        }
        assertEquals((2 * wf[0][1] + wf[1][1]) / 3, q1[0][1], 1e-9);  // 曲線(3): 両端は直線
        double[][] drawn = copy(wf, 5);
        // Sine synthesis is mode 9. With pattern 1/f^2, amp[k] = 0.5/(k+1)^2, giving 0.5, 0.125
        // and then 1/18 once three harmonics are chosen. Harmonics beyond the chosen count stay 0.
        click(f.rbS1);  // 正弦波（合成）
        assertEquals(9, f.getLmode());
        select(f.cbPat, 1);  // 1/f^2
        assertEquals(0.5, amp[0], 1e-12);
        assertEquals(0.125, amp[1], 1e-12);
        assertEquals(0, amp[10]);
        select(f.cbN, 2);  // 合成次数 3
        assertEquals(1 / 18., amp[2], 1e-12);
        assertEquals(0, amp[3]);
        // The spline approximation replaces the points with 80 samples at r = i/79, each with y
        // equal to half the harmonic sum. For example, i = 0 gives r = 0 and sum 0.
        click(f.rbS2);  // 正弦波（合成>ｽﾌﾟﾗｲﾝ近似）
        assertEquals(80, f.getNp());
        for (int i = 0; i < 80; i += 13) {
            double r = i / 79., sum = 0;
            for (int k = 0; k < 3; k++) sum += amp[k] * Math.sin(2 * Math.PI * (k + 1) * r);
            assertEquals(r, wf[i][0], 1e-12);
            assertEquals(sum / 2, wf[i][1], 1e-12);
        }
        for (int k = 1; k < 79; k += 7) assertSmooth(wf[k], q2[k - 1], q1[k]);
        // Going back to straight lines restores the five drawn points exactly.
        click(f.rbL);  // 直線に戻すと入力点が戻る
        assertEquals(5, f.getNp());
        assertArrayEquals(drawn, copy(wf, 5));
        // Opening the dialog in mode 9 shows cbN and the 80 synthesized points straight away.
        edt(() -> made[0] = new WaveForm(80, 5, 9, wf, q1, q2, 3, amp, owner));  // 正弦波で開く
        assertTrue(made[0].cbN.isShowing());
        assertEquals(80, made[0].getNp());
    }

    // 連結点 p の前後の制御点が p を挟んで一直線
    static void assertSmooth(double[] p, double[] before, double[] after) {
        // A zero cross product means the three points are collinear. A positive dot product means
        // both control points lie on opposite sides of p, so the curve does not fold back.
        double ax = p[0] - before[0], ay = p[1] - before[1], bx = after[0] - p[0], by = after[1] - p[1];
        assertEquals(0, ax * by - ay * bx, 1e-9);
        assertTrue(ax * bx + ay * by > 0);
    }

    static double[][] copy(double[][] a, int n) {
        double[][] c = new double[n][];
        for (int i = 0; i < n; i++) c[i] = a[i].clone();
        return c;
    }

    // 実行できないときのメッセージ (7, 9, 10, 5)
    @Test
    void refusesWithMessages() throws Exception {
        // With no data, the voiceprint button refuses and names the 4096-sample minimum.
        start("3", "0");
        assertTrue(message(sa.btnG::doClick).contains("data数過少(<4096)"));
        select(sa.cbIn, 1);
        record(300);
        // Waveform analysis is switched on, but nothing is playing, so frequency analysis is
        // refused.
        click(sa.chkW);  // 波形解析ONでも再生中でなければ不可
        assertTrue(message(sa.btnF::doClick).contains("波形解析ONで再生中のみ周波数分析可能"));
        // Input 7 starts real-time playback on thread 3. Even after it stops, the dump is refused
        // while that input stays selected.
        select(sa.cbIn, 7);
        waitFor(() -> sa.thNo == 3);
        click(sa.btnS);
        waitFor(() -> sa.thNo == 0);
        assertTrue(message(sa.btnD::doClick).contains("任意波形(RTP)は不可"));
        select(sa.cbIn, 1);
        click(sa.chkF);
        // In file mode, test.wav is deleted first so that play reports the read error.
        new File("test.wav").delete();
        assertTrue(message(sa.btnP::doClick).contains("error in fileRead()"));
    }
}
