/*
 * Runs each numbered job as its own test, operating SA through the same buttons, combo boxes and
 * mouse events a user would use. Results are checked on decoded recordings, field values, dialog
 * text, written files or rendered pixels. Recorded audio comes from record(), which decodes
 * channel 0 of sa.out in SA's current format. Frequencies are measured by counting zero crossings
 * or with the correlation sum in amplitude(). Tests that use test.wav write their own input first,
 * and close() stops any recording or playback left running.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.GridLayout;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.function.DoubleUnaryOperator;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.text.StyleConstants;

import org.junit.jupiter.api.Test;

// ../shared/jobs.md の各ジョブを，プログラムの操作どおりに一つずつ
class SATest extends SATestBase {

    // 1: デスクトッププログラムとして起動
    @Test
    void startsAsDesktopProgram() throws Exception {
        // With param0 "1", the 21 controls sit in a 3 × 7 grid and frequency analysis is shown
        // while the voiceprint button is hidden.
        start("1", "0");
        assertEquals("iSA  : Sound analyzer (record/play/analyze)  [Ver 1.9]", frame.getTitle());
        GridLayout grid = (GridLayout) sa.topPanel.getLayout();
        assertEquals(3, grid.getRows());
        assertEquals(7, grid.getColumns());
        assertEquals(21, sa.topPanel.getComponentCount());
        assertTrue(sa.btnF.isShowing());   // param0 = 1: 周波数分析あり
        assertFalse(sa.btnG.isShowing());  // 声紋生成なし
        assertNotNull(sa.imgG);            // 音部記号 (img/) が読めた
        assertNotNull(sa.imgF);
    }

    // 2: アプレットとして起動 (ホストと同じく stub から param0 と documentBase)
    @Test
    void startsAsApplet() throws Exception {
        // appletMode is a static field and is set before construction. The stub supplies param0
        // "2" and a documentBase, and the clef images are expected to load from there.
        SA.appletMode = 1;
        sa = new SA();
        URL base = new File("../..").getCanonicalFile().toURI().toURL();
        sa.setStub(new AppletStub() {
            public boolean isActive() { return true; }
            public URL getDocumentBase() { return base; }
            public URL getCodeBase() { return base; }
            public String getParameter(String name) { return "param0".equals(name) ? "2" : null; }
            public AppletContext getAppletContext() { return null; }
            public void appletResize(int width, int height) {}
        });
        // init and the frame setup run on the EDT. w becomes positive after the first paint of the
        // graph.
        edt(() -> {
            sa.init();
            frame = new JFrame("applet");
            frame.add(sa);
            frame.setSize(780, 400);
            frame.setVisible(true);
        });
        waitFor(() -> sa.w > 0);
        assertEquals(21, sa.topPanel.getComponentCount());
        assertTrue(sa.btnG.isShowing());
        assertNotNull(sa.imgG);
        // In applet mode, file input/output stays disabled even with recorded data, and the dump
        // dialog has no open/save buttons. Its text still starts with the RIFF header bytes.
        assertFalse(sa.chkF.isEnabled());
        select(sa.cbIn, 1);
        record(300);
        assertFalse(sa.chkF.isEnabled());  // 録音後も file入出力 は使えない
        later(sa.btnD::doClick);
        AudioDataDump dump = showing(AudioDataDump.class);
        assertTrue(dump.ta.getText().contains("52 49 46 46"));
        assertFalse(dump.btnOpen.isShowing());  // open/save なし
    }

    // 3: 規則波の録音 (正弦波，三角波，のこぎり波，矩形波，台形波)
    @Test
    void recordsGeneratedWaves() throws Exception {
        start("3", "0");
        // Each shape maps a phase p in [0, 1) to a sample value. For the triangle, p = 0 gives
        // −8000, p = 0.25 gives 0 and p = 0.5 gives 8000. The trapezoid rises over the first
        // eighth of the cycle and then stays flat at full amplitude until p = 0.375.
        DoubleUnaryOperator[] shape = {  // 振幅 8000
            p -> 8000 * Math.sin(2 * Math.PI * p),
            p -> 8000 * (p < 0.5 ? 4 * p - 1 : 3 - 4 * p),
            p -> 8000 * (2 * p - 1),
            p -> 8000 * (p < 0.5 ? 1 : -1),
            p -> 8000 * (p < 0.125 ? 8 * p : p < 0.375 ? 1 : p < 0.625 ? 4 - 8 * p : p < 0.875 ? -1 : 8 * p - 8),
        };
        // Index k+1 of cbIn selects the k-th shape. 300 ms should give at least 4410 samples,
        // which is 0.1 s at 44100 Hz.
        for (int k = 0; k < shape.length; k++) {
            select(sa.cbIn, k + 1);
            int[] s = record(300);
            assertEquals(0, sa.rFlag);  // 停止した
            assertTrue(s.length >= 4410);
            assertShape(s, shape[k], 100);
        }
        // valmax reaches 8000 once the graph has been drawn from the recorded data.
        waitFor(() -> sa.valmax == 8000);  // グラフに描かれた
    }

    // 4: 音名による周波数
    @Test
    void usesFrequencyOfTypedNoteName() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        type(sa.cbHz, "A4");
        int[] s = record(500);
        assertEquals(440, freq(s, 0, s.length, 44100), 3);
    }

    // 5: 和音と減衰
    @Test
    void sumsChordNotesWithDecay() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        // Chord index 1 adds the notes 4 and 7 semitones above the 262 Hz root. The chkD checkbox
        // turns on the decay.
        select(sa.cbChord, 1);  // (Major): 根音 + 4 + 7 半音
        click(sa.chkD);
        int[] s = record(1500);
        // sec is one second in samples (44100), and span is a quarter second (11025).
        int sec = 44100, span = sec / 4;
        assertTrue(s.length > sec + span);
        for (int semitone : new int[] {0, 4, 7}) {
            assertTrue(amplitude(s, 0, span, 262 * Math.pow(2, semitone / 12.), sec) > 1500);
        }
        // The note 2 semitones up (about 294 Hz) is not part of the chord, so its amplitude must
        // stay low.
        assertTrue(amplitude(s, 0, span, 262 * Math.pow(2, 2 / 12.), sec) < 500);
        // The root's amplitude one second later, divided by its amplitude at the start, should be
        // 10^−0.5 ≈ 0.316.
        double ratio = amplitude(s, sec, sec + span, 262, sec) / amplitude(s, 0, span, 262, sec);
        assertEquals(Math.pow(10, -0.5), ratio, 0.05);  // 1秒で 10^(-1/2) 倍
    }

    // 6: 録音フォーマット (channel数，sample数/s，Endian)
    @Test
    void recordsInChosenFormat() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        // Index 1 of each combo box selects mono, 22050 samples/s and big endian. samples()
        // follows sa.frameSize and sa.bigEndian, so decoding matches the new format.
        select(sa.cbCh, 1);
        select(sa.cbSR, 1);
        select(sa.cbEn, 1);
        int[] s = record(500);
        assertEquals(new AudioFormat(22050f, 16, 1, true, true).toString(), sa.aFormat.toString());
        assertEquals("22050", sa.labFv[1].getText());
        assertEquals("1", sa.labFv[3].getText());
        assertEquals("big Endian", sa.labFv[6].getText());
        // The tone is still 262 Hz when measured at 22050 Hz, so the generator follows the sample
        // rate.
        assertEquals(262, freq(s, 0, s.length, 22050), 3);
    }

    // 7: マイクからの録音 (一時停止/再開，param1 で自動停止)
    @Test
    void recordsMicrophoneAndStopsBySilence() throws Exception {
        start("3", "300");
        // The 440 Hz tone plays for 2.5 s on the audio device, and the recording is expected to
        // pick it up.
        Thread t = tone(440, 2.5);
        sleep(300);
        click(sa.btnR);
        waitFor(() -> sa.n > 30000);
        // The last 22050 samples (half a second) are measured.
        assertEquals(440, freq(sa.dat, sa.n - 22050, sa.n, 44100), 5);
        click(sa.btnR);  // 一時停止
        assertEquals(2, sa.rFlag);
        // The test waits 200 ms so the pause can take effect, then checks that n stays unchanged
        // for a further 400 ms.
        sleep(200);
        int n = sa.n;
        sleep(400);
        assertEquals(n, sa.n);
        click(sa.btnR);  // 再開
        waitFor(() -> sa.n > n + 4410);
        t.join();
        // The tone ends at 2.5 s. The recorder then stops by itself after silence, once past 5 s
        // of recording, so the wait is allowed up to 10 s.
        waitFor(() -> sa.rFlag == 0, 10000);  // 5秒以降の無音で自動停止
        sa.thR.join(5000);
        assertTrue(sa.tim > 5.0);
        // After the automatic stop, the capture line is closed and playback is possible again.
        assertFalse(sa.tLine.isOpen());  // マイクを放し，操作できる
        assertTrue(sa.btnP.isEnabled());
    }

    // 8: MIDI 楽器音の録音
    @Test
    void recordsMidiInstrument() throws Exception {
        start("3", "0");
        select(sa.cbIn, 8);
        assertTrue(((String) sa.cbIn.getSelectedItem()).contains("Piano"));
        int[] s = record(1500);
        // MIDI note 60 is the one chosen for the 262 Hz setting.
        assertEquals(60, sa.lastnote);  // 262Hz = C4
        assertTrue(max(s, 0, s.length) > 500);
    }

    // 9: 再生速度 (2倍速，reverse)
    @Test
    void playsAtSpeedAndReversed() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        int[] s = record(1500);
        long t0 = System.currentTimeMillis();
        play();
        long normal = System.currentTimeMillis() - t0;
        // Speed index 2 plays at 88200 Hz, twice the recorded rate. Wall-clock time must then drop
        // below 75% of the normal run.
        select(sa.cbSP, 2);
        t0 = System.currentTimeMillis();
        play();
        long twice = System.currentTimeMillis() - t0;
        assertEquals(88200f, sa.aFormat.getSampleRate());
        assertTrue(twice < 0.75 * normal, twice + " / " + normal);
        // Index 5 plays in reverse, and sa.dat holds the recording back to front.
        select(sa.cbSP, 5);
        play();
        int[] r = new int[s.length];
        for (int i = 0; i < s.length; i++) r[i] = s[s.length - 1 - i];
        assertArrayEquals(r, Arrays.copyOf(sa.dat, sa.n));
    }

    // 10: 音量と消音
    @Test
    void scalesVolumeAndMutes() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        record(500);
        // The click lands a quarter of the way along the slider's track, measured from its left
        // margin dxv. That sets vol to 50, which halves the 8000 amplitude to 4000.
        mouse(sa.btnV, MouseEvent.MOUSE_CLICKED, sa.dxv + (sa.wv - 2 * sa.dxv) / 4, 10, 1);
        assertEquals(50, sa.vol);
        play();
        assertEquals(4000, max(sa.dat, 0, sa.n), 2);
        click(sa.btnM);
        play();
        assertEquals(0, max(sa.dat, 0, sa.n));
    }

    // 11: ファイル入出力 (test.wav)
    @Test
    void writesAndReadsTestWav() throws Exception {
        start("3", "0");
        File wav = new File("test.wav");
        // A ramp 0..4409 is written before any recording, so reverse playback in file mode must
        // start at 4409.
        writeWav(wav, pcm(4410, i -> i));  // 録音前に test.wav を逆再生
        click(sa.chkF);
        select(sa.cbSP, 5);
        play();
        assertEquals(4410, sa.n);
        assertEquals(4409, sa.dat[0]);
        // With test.wav deleted, recording in file mode writes a WAVE file whose frame count
        // equals the number of recorded samples.
        select(sa.cbSP, 0);
        wav.delete();
        select(sa.cbIn, 1);
        int[] s = record(500);
        AudioFileFormat ff = AudioSystem.getAudioFileFormat(wav);
        assertEquals(AudioFileFormat.Type.WAVE, ff.getType());
        assertEquals(s.length, ff.getFrameLength());
        // Overwriting test.wav with one second at 440 Hz checks that play reads the file again
        // rather than reusing earlier data.
        writeWav(wav, pcm(44100, i -> sine(440, i)));  // 別の内容 (440Hz) の test.wav を再生する
        play();
        assertEquals("test.wav", sa.strIn);
        assertEquals(44100, sa.n);
        assertEquals(440, freq(sa.dat, 0, sa.n, 44100), 2);
    }

    // 12: 波形解析 (一定時間毎に一時停止)
    @Test
    void pausesAtEachIntervalInWaveformAnalysis() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        int[] s = record(1000);
        click(sa.chkW);
        // Pausing every 0.2 s at 44100 Hz gives stretches of 8820 samples. Each stretch is placed
        // at the start of sa.dat.
        select(sa.cbWt, 1);  // 0.2 秒毎
        click(sa.btnP);
        waitPaused();
        assertEquals(8820, sa.n);
        assertArrayEquals(Arrays.copyOfRange(s, 0, 8820), Arrays.copyOf(sa.dat, 8820));
        click(sa.btnP);
        // Waiting for tim0 to pass 0.15 keeps waitPaused from seeing the earlier pause a second
        // time.
        waitFor(() -> sa.tim0 > 0.15);
        waitPaused();
        assertArrayEquals(Arrays.copyOfRange(s, 8820, 17640), Arrays.copyOf(sa.dat, 8820));
    }

    // 波形解析の一時停止 (soundPlay が再生ボタンを一時停止の色にし終えるまで)
    void waitPaused() {
        waitFor(() -> sa.pFlag == 2 && sa.btnP.getBackground() == sa.col[2]);
    }

    // 13: 周波数分析 (波形解析で一時停止中)
    @Test
    void analysesFrequencyOfPausedStretch() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        record(500);
        click(sa.chkW);
        click(sa.btnP);
        waitPaused();
        // The analysis uses 4096 points. The allowed error is one bin, 44100/4096 ≈ 10.8 Hz.
        FourierFFT fft = fourier(sa.btnF::doClick);
        assertEquals(4096, fft.N);
        assertEquals(262, fft.getF0(), 44100. / 4096);  // 1目盛り以内
        assertTrue(fft.ta.getText().startsWith("    k:    f(Hz)      |F|"));
        // cb5 index 0 limits the display to 400 Hz.
        select(fft.cb5, 0);
        assertEquals(400, fft.maxHz);
    }

    // 14: 声紋 (前半 300Hz，後半 1000Hz の音を再生して)
    @Test
    void drawsVoiceprint() throws Exception {
        start("3", "0");
        // 300 Hz fills the first 22050 samples and 1000 Hz the rest. Each of the 19 frames of 4096
        // points should peak near bin 300·4096/44100 ≈ 27.9 or bin 1000·4096/44100 ≈ 92.9.
        writeWav(new File("test.wav"), pcm(44100, i -> sine(i < 22050 ? 300 : 1000, i)));
        click(sa.chkF);
        play();
        FourierFFT fft = fourier(sa.btnG::doClick);
        assertEquals(1, fft.kind);
        assertEquals(4096, fft.N);
        assertEquals(19, fft.kend);
        for (int k = 0; k < fft.kend; k++) {
            int peak = 0;
            for (int j = 1; j < fft.N / 2; j++) if (fft.sp[k][j] > fft.sp[k][peak]) peak = j;
            // Frames 9 and 10 are skipped because they may hold both tones.
            if (k <= 8) assertEquals(300. * fft.N / 44100, peak, 1);
            if (k >= 11) assertEquals(1000. * fft.N / 44100, peak, 1);
        }
        // The colour rendering is taken before cb6 switches to monochrome A. After the switch, no
        // pixel with red 0xcc remains, but more than 1000 dark grey pixels do.
        int colour = dark(render(fft.p21), true);
        select(fft.cb6, 1);  // モノクロ A
        assertTrue(colour > 1000);
        assertEquals(0, dark(render(fft.p21), true));
        assertTrue(dark(render(fft.p21), false) > 1000);
    }

    // 声紋の暗い画素: カラー (0xcc, g, g) / モノクロ (g, g, g)
    static int dark(BufferedImage img, boolean colour) {
        // A pixel counts when g = b < 100 and r is 0xcc (colour) or equal to g (grey).
        int c = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                int p = img.getRGB(x, y), r = p >> 16 & 255, g = p >> 8 & 255, b = p & 255;
                if (g == b && g < 100 && r == (colour ? 0xcc : g)) c++;
            }
        }
        return c;
    }

    // 15: 16進ダンプ (open で全体, save で .hex)
    @Test
    void dumpsHexAndSavesIt() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        record(500);
        later(sa.btnD::doClick);
        AudioDataDump dump = showing(AudioDataDump.class);
        String text = dump.ta.getText();
        // About 88200 bytes recorded in 500 ms exceed the 16 kB head, so the dump omits part of
        // the middle. The "data" chunk tag is coloured red.
        assertTrue(text.contains(" 000000  52 49 46 46"));
        assertTrue(text.contains(" ......  (omitted)"));
        int data = text.indexOf("data");
        assertTrue(data > 0);
        assertEquals(java.awt.Color.RED, StyleConstants.getForeground(
            dump.ta.getStyledDocument().getCharacterElement(data).getAttributes()));
        // A 20000-byte zero file opened in full mode shows every row through 0x4e10, with no
        // continuation marker. currentFile is set once loading has finished.
        File bin = new File("dump.bin");
        Files.write(bin.toPath(), new byte[20000]);
        click(dump.chkF);  // in full
        later(dump.btnOpen::doClick);
        JFileChooser chooser = inDialog(JFileChooser.class);
        edt(() -> {
            chooser.setSelectedFile(bin.getAbsoluteFile());
            chooser.approveSelection();
        });
        waitFor(() -> dump.currentFile != null);
        text = dump.ta.getText();
        assertTrue(text.contains(" 004000  00 00") && text.contains(" 004e10  00 00"));
        assertFalse(text.contains("(to be continued)"));
        File hex = new File("dump.bin.hex");
        // A directory named dump.bin.hex cannot be written as a file, so the save message lacks
        // the success text.
        hex.delete();
        hex.mkdir();  // 書けない出力先
        assertFalse(message(dump.btnSave::doClick).contains("出力しました"));
        hex.delete();
        // After the directory is removed, the save succeeds, names the output file, and writes
        // exactly the text area contents.
        assertTrue(message(dump.btnSave::doClick).contains("dump.bin.hex"));
        assertEquals(text, Files.readString(hex.toPath()));
    }

    // 16: 任意波形 (点の追加，移動，削除; 直線)
    @Test
    void recordsDrawnWaveform() throws Exception {
        start("3", "0");
        WaveForm wf = waveForm(6);
        double[][] points = {{0, 0}, {0.25, 0.4}, {0.5, 0}, {0.6, 0.2}, {0.75, -0.4}, {1, 0}};
        // The six points are clicked in. A right click then removes (0.6, 0.2), and the point at
        // 0.25 is dragged up to 0.3. That leaves (0,0), (0.25,0.3), (0.5,0), (0.75,−0.4), (1,0).
        for (double[] p : points) waveClick(wf, p[0], p[1], 1);
        waveClick(wf, 0.6, 0.2, 3);  // 削除
        waveDrag(wf, 0.25, 0.4, 0.3);
        assertEquals(5, wf.getNp());
        assertEquals(0.3, sa.wf[1][1], 0.01);
        // One unit of y maps to 16000. At p = 0.25 the expected value is 16000·1.2·0.25 = 4800
        // (0.3 units), and at p = 0.75 it is 16000·1.6·(−0.25) = −6400.
        assertShape(record(300), p -> 16000 * (p < 0.25 ? 1.2 * p : p < 0.5 ? 0.6 - 1.2 * p
            : p < 0.75 ? 1.6 * (0.5 - p) : 1.6 * (p - 1)), 200);
    }

    // 262Hz の1周期内の位相 p での値 expected(p) にほぼ全サンプルが沿う
    static void assertShape(int[] s, DoubleUnaryOperator expected, double tolerance) {
        int near = 0;
        for (int i = 0; i < s.length; i++) {
            // The phase assumes 262 Hz at 44100 samples/s. Requiring only 98% of samples to be
            // near the shape leaves room for samples near steep edges.
            if (Math.abs(s[i] - expected.applyAsDouble(i * 262 / 44100. % 1)) < tolerance) near++;
        }
        assertTrue(near > 0.98 * s.length, near + "/" + s.length);
    }

    // cbIn で任意波形を選び，開いたダイアログを直線モードにする
    WaveForm waveForm(int index) throws Exception {
        select(sa.cbIn, index);
        WaveForm wf = sa.wform;
        waitFor(() -> wf.isShowing() && wf.y0 > 0);
        click(wf.rbL);
        return wf;
    }

    // 時刻 x の点を y0 から y1 へドラッグ
    static void waveDrag(WaveForm wf, double x, double y0, double y1) throws Exception {
        mouse(wf.pC1, MouseEvent.MOUSE_PRESSED, waveX(wf, x), waveY(wf, y0), 1);
        mouse(wf.pC1, MouseEvent.MOUSE_DRAGGED, waveX(wf, x), waveY(wf, y1), 1);
        mouse(wf.pC1, MouseEvent.MOUSE_RELEASED, waveX(wf, x), waveY(wf, y1), 1);
    }

    // 17: 任意波形の実時間再生 (編集に追従)
    @Test
    void playsDrawnWaveformInRealTime() throws Exception {
        start("3", "0");
        File wav = new File("test.wav");
        // A silent test.wav is written with 4410 frames. It must still have 4410 frames after
        // real-time playback stops.
        writeWav(wav, pcm(4410, i -> 0));
        click(sa.chkF);  // 実時間再生は test.wav に書かない
        WaveForm wf = waveForm(7);
        assertEquals(3, sa.thNo);
        waveClick(wf, 0, 0, 1);
        waveClick(wf, 0.5, 0.4, 1);
        waveClick(wf, 1, 0, 1);
        // A peak of 0.4 maps to about 6400, so a recent sample above 6000 shows the triangle is
        // being played.
        waitFor(() -> sa.n > 4410 && max(sa.dat, sa.n - 4410, sa.n) > 6000);
        waveDrag(wf, 0.5, 0.4, -0.4);
        int n = sa.n;
        // Waiting 8820 samples past the drag flushes audio generated before the edit. After that,
        // the last 4410 samples must be all non-positive and reach below −6000.
        waitFor(() -> sa.n > n + 8820 && Arrays.stream(sa.dat, sa.n - 4410, sa.n).min().getAsInt() < -6000
            && Arrays.stream(sa.dat, sa.n - 4410, sa.n).max().getAsInt() <= 0);
        click(sa.btnS);
        waitFor(() -> sa.thNo == 0);
        assertEquals(4410, AudioSystem.getAudioFileFormat(wav).getFrameLength());
    }

    // 18: グラフの表示 (ズームボタン，ホイール，クリック，ドラッグ，リセット，sample点)
    @Test
    void zoomsAndPansGraph() throws Exception {
        start("3", "0");
        select(sa.cbIn, 1);
        record(300);
        // zx falls inside the column of zoom buttons at the right edge. Each button is zdy high,
        // so zdy/2, 3·zdy/2 and so on hit the first, second and later buttons.
        int zx = sa.w - sa.zdx + 5;
        mouse(sa.graphPanel, MouseEvent.MOUSE_CLICKED, zx, sa.zdy / 2, 1);  // 上下ズーム
        // 12589 ≈ 10^4.1 shows a step of 10^0.1. Each horizontal zoom step also multiplies sfx by
        // 10^0.1.
        assertEquals(12589, sa.ymax);
        mouse(sa.graphPanel, MouseEvent.MOUSE_CLICKED, zx, sa.zdy * 3 / 2, 3);  // 左右ズーム
        assertEquals(Math.pow(10, 0.1), sa.sfx, 1e-9);
        // A right click in the lower half zooms horizontally around the clicked x, which becomes
        // xc.
        mouse(sa.graphPanel, MouseEvent.MOUSE_CLICKED, sa.w / 2, sa.h * 3 / 4, 3);  // 下半分: 左右
        assertEquals(Math.pow(10, 0.2), sa.sfx, 1e-9);
        assertEquals(sa.w / 2, sa.xc);
        // Dragging 50 px to the right shifts xc by 50.
        mouse(sa.graphPanel, MouseEvent.MOUSE_PRESSED, 100, 100, 1);
        mouse(sa.graphPanel, MouseEvent.MOUSE_DRAGGED, 150, 100, 1);
        assertEquals(sa.w / 2 + 50, sa.xc);
        for (int i = 0; i < 10; i++) {
            edt(() -> sa.graphPanel.dispatchEvent(new MouseWheelEvent(sa.graphPanel,
                MouseEvent.MOUSE_WHEEL, 0, 0, 50, 50, 0, false, MouseWheelEvent.WHEEL_UNIT_SCROLL, 1, 1)));
        }
        // Ten wheel notches hit the cap of 31623 ≈ 10^4.5.
        assertEquals(31623, sa.ymax);  // 上限
        mouse(sa.graphPanel, MouseEvent.MOUSE_CLICKED, zx, sa.zdy * 5 / 2, 1);  // 自動スケーリング
        // Auto-scaling picks the smallest step that holds the 8000 amplitude: 10000.
        assertEquals(10000, sa.ymax);  // 振幅 8000 が入る最小
        mouse(sa.graphPanel, MouseEvent.MOUSE_CLICKED, zx, sa.zdy * 7 / 2, 1);  // リセット
        assertEquals(1.0, sa.sfx);
        assertEquals(sa.dx, sa.xc);
        // Showing sample points must add more than 1000 red pixels to the graph.
        int red = count(render(sa.graphPanel), 0xFF0000);
        click(sa.chkP);
        assertTrue(count(render(sa.graphPanel), 0xFF0000) > red + 1000);
    }

    // 19: 譜面 (和音 / 周波数の上にマウス)
    @Test
    void drawsNotesOnScore() throws Exception {
        start("3", "0");
        // Hovering over the frequency field draws the score, which has the 0xFFFF99 background.
        // Hovering over a chord draws more green note pixels than the single note, and leaving
        // removes the score.
        mouse(sa.cbHz.getEditor().getEditorComponent(), MouseEvent.MOUSE_ENTERED, 5, 5, 1);
        BufferedImage one = render(sa.graphPanel);
        assertTrue(count(one, 0xFFFF99) > 5000);  // 譜面
        select(sa.cbChord, 1);
        mouse(sa.cbChord, MouseEvent.MOUSE_ENTERED, 5, 5, 1);
        int notes = count(render(sa.graphPanel), 0x00FF00);
        assertTrue(notes > 2 * count(one, 0x00FF00), notes + " / " + count(one, 0x00FF00));
        mouse(sa.cbChord, MouseEvent.MOUSE_EXITED, 5, 5, 1);
        assertEquals(0, count(render(sa.graphPanel), 0xFFFF99));
    }
}
