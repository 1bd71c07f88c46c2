/*
 * Shared harness for the SA tests. It starts SA through main, finds the new frame, and runs every
 * Swing action on the EDT: invokeAndWait through edt, or invokeLater through later when the action
 * opens a modal dialog. waitFor polls a condition every 20 ms until a deadline. showing and
 * inDialog scan the open windows for the dialog a test needs. Audio helpers decode recorded PCM,
 * estimate frequency and amplitude, write WAV files and play tones. After each test, close() stops
 * activity, disposes every window, joins the worker threads and closes the synthesizer.
 */
import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Frame;
import java.awt.Window;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.function.IntUnaryOperator;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.Timeout.ThreadMode;

// テスト共通: SA.main で起動した SA を，そのボタン類から操作する
// (Xvfb と stubs/sound の音声デバイス代用の上で動かす)
@Timeout(value = 60, threadMode = ThreadMode.SEPARATE_THREAD)
abstract class SATestBase {
    /**
     * These are set by start, or directly by a test. close() reads sa.
     */
    SA sa;
    JFrame frame;

    // java SA param0 param1 と同じに起動し，フレームの中の SA を返す
    SA start(String... args) throws Exception {
        // Frames are snapshotted before main, so the new frame whose title starts with "iSA" is
        // the one main made. main must have created it by the time it returns.
        List<Frame> before = Arrays.asList(Frame.getFrames());
        SA.main(args);
        for (Frame f : Frame.getFrames()) {
            if (!before.contains(f) && f.getTitle().startsWith("iSA")) frame = (JFrame) f;
        }
        sa = (SA) frame.getContentPane().getComponent(0);
        waitFor(() -> sa.w > 0);  // グラフが描かれた
        return sa;
    }

    @AfterEach
    void close() throws Exception {
        if (sa != null) {
            // The stop is queued on the EDT. The edt calls below then run after it, because the
            // event queue runs in order.
            later(() -> {
                if (sa.rFlag > 0 || sa.pFlag > 0) sa.soundStop();
            });
        }
        for (Window w : Window.getWindows()) edt(w::dispose);  // 残ったダイアログも閉じる
        if (sa == null) return;
        // Each worker gets up to 5 s to end, so a later test does not share the audio device with
        // it.
        for (Thread t : new Thread[] {sa.thR, sa.thP}) {
            if (t != null) t.join(5000);
        }
        if (sa.synthe != null) sa.synthe.close();
    }

    static void edt(Runnable r) throws Exception {
        SwingUtilities.invokeAndWait(r);
    }

    static void waitFor(BooleanSupplier c) {
        waitFor(c, 15000);
    }

    /**
     * The condition is read from the test thread, not the EDT. On timeout the test fails with
     * "timed out".
     */
    static void waitFor(BooleanSupplier c, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * doClick and setSelectedIndex fire the same listeners as a user action.
     */
    static void click(AbstractButton b) throws Exception {
        edt(b::doClick);
    }

    static void select(JComboBox<?> cb, int i) throws Exception {
        edt(() -> cb.setSelectedIndex(i));
    }

    // 編集可能なコンボボックスに文字を入力して Enter
    static void type(JComboBox<?> cb, String s) throws Exception {
        JTextField tf = (JTextField) cb.getEditor().getEditorComponent();
        edt(() -> {
            tf.setText(s);
            // postActionEvent fires the editor's action listeners, just as pressing Enter would.
            tf.postActionEvent();
        });
    }

    /**
     * Button 3 sends a right click with BUTTON3_DOWN_MASK. Any other value sends a left click with
     * no modifiers. The click count is always 1.
     */
    static void mouse(Component c, int id, int x, int y, int button) throws Exception {
        edt(() -> c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(),
            button == 3 ? MouseEvent.BUTTON3_DOWN_MASK : 0, x, y, 1, false,
            button == 3 ? MouseEvent.BUTTON3 : MouseEvent.BUTTON1)));
    }

    // 表示中のウィンドウ (モーダルなダイアログは invokeLater で開いておく)
    static <T extends Window> T showing(Class<T> type) {
        // The last matching window that is showing is returned. The method waits until at least
        // one appears.
        Window[] found = new Window[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (type.isInstance(w) && w.isShowing()) found[0] = w;
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    static void later(Runnable r) {
        SwingUtilities.invokeLater(r);
    }

    // 表示中のダイアログの中身 (JOptionPane, JFileChooser)
    static <T extends Component> T inDialog(Class<T> type) {
        // The lookup relies on the dialog's content pane holding the pane as its first child, as
        // JOptionPane and JFileChooser dialogs do.
        Component[] found = new Component[1];
        waitFor(() -> {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                    && ((JDialog) w).getContentPane().getComponentCount() > 0
                    && type.isInstance(((JDialog) w).getContentPane().getComponent(0))) {
                    found[0] = ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            return found[0] != null;
        });
        return type.cast(found[0]);
    }

    // 操作を EDT で始め，開いた周波数分析/声紋ダイアログ (モーダル) の計算が終わるまで待つ
    static FourierFFT fourier(Runnable open) {
        later(open);
        FourierFFT fft = showing(FourierFFT.class);
        // runFlag 2 marks the end of the calculation.
        waitFor(() -> fft.runFlag == 2);
        return fft;
    }

    // 操作を EDT で始め，出たメッセージ (JOptionPane) の文を返して閉じる
    static String message(Runnable action) throws Exception {
        later(action);
        return message();
    }

    static String message() throws Exception {
        JOptionPane pane = inDialog(JOptionPane.class);
        // The string concatenation also turns a non-String message into text. setValue closes the
        // option pane's dialog.
        String s = "" + pane.getMessage();
        edt(() -> pane.setValue(JOptionPane.OK_OPTION));
        return s;
    }

    // 録音: ms ミリ秒後に停止し，録音データ (チャネル0) を返す
    int[] record(int ms) throws Exception {
        click(sa.btnR);
        sleep(ms);
        click(sa.btnS);
        // Joining the recording thread lets it finish writing to sa.out before the bytes are read.
        sa.thR.join(5000);
        return samples(sa.out.toByteArray());
    }

    // 再生して終わるまで待つ
    void play() throws Exception {
        click(sa.btnP);
        // Both flags must be clear; pFlag alone could be 0 before the play thread has finished.
        waitFor(() -> sa.pFlag == 0 && sa.thNo == 0);
        sa.thP.join(5000);
    }

    // 任意波形ダイアログの描画パネル上の座標
    static int waveX(WaveForm wf, double x) {
        // x runs from x0 across w − 2·dx. y0 is the baseline for the value −0.5, so −0.5 maps to
        // y0 and 0.5 maps to y0 − (h − 2·dy).
        return wf.x0 + (int) Math.round(x * (wf.w - 2 * wf.dx));
    }

    static int waveY(WaveForm wf, double y) {
        return wf.y0 - (int) Math.round((y + 0.5) * (wf.h - 2 * wf.dy));
    }

    static void waveClick(WaveForm wf, double x, double y, int button) throws Exception {
        mouse(wf.pC1, MouseEvent.MOUSE_CLICKED, waveX(wf, x), waveY(wf, y), button);
    }

    // 16bit PCM のチャネル0 (SA の現在のフォーマットで)
    int[] samples(byte[] b) {
        // Channel 0 is in the first two bytes of each frame. The high byte keeps its sign and the
        // low byte is masked. For example, little-endian 0x10, 0xFF gives (−1 << 8) | 0x10 = −240.
        int fs = sa.frameSize;
        int[] s = new int[b.length / fs];
        for (int i = 0; i < s.length; i++) {
            int hi = sa.bigEndian ? b[i * fs] : b[i * fs + 1];
            int lo = sa.bigEndian ? b[i * fs + 1] : b[i * fs];
            s[i] = (short) ((hi << 8) | (lo & 0xFF));
        }
        return s;
    }

    // 上向きのゼロ交差の数から周波数を求める
    static double freq(int[] s, int from, int to, double rate) {
        // Counting rising crossings gives about one per cycle. A 440 Hz tone over 44100 samples
        // gives about 440, accurate to one crossing per window.
        int c = 0;
        for (int i = from + 1; i < to; i++) {
            if (s[i - 1] < 0 && s[i] >= 0) c++;
        }
        return c * rate / (to - from);
    }

    static int max(int[] s, int from, int to) {
        int m = 0;
        for (int i = from; i < to; i++) m = Math.max(m, Math.abs(s[i]));
        return m;
    }

    // 周波数 f の成分の振幅 (Goertzel)
    static double amplitude(int[] s, int from, int to, double f, double rate) {
        // Scaling by 2/N makes a sinusoid of amplitude A read about A when the window holds whole
        // cycles.
        double re = 0, im = 0;
        for (int i = from; i < to; i++) {
            re += s[i] * Math.cos(2 * Math.PI * f * i / rate);
            im += s[i] * Math.sin(2 * Math.PI * f * i / rate);
        }
        return 2 * Math.hypot(re, im) / (to - from);
    }

    // パネルを画像に描く
    static BufferedImage render(JComponent c) throws Exception {
        // The component is painted into an RGB image on the EDT. It must already have a non-zero
        // size.
        BufferedImage img = new BufferedImage(c.getWidth(), c.getHeight(), BufferedImage.TYPE_INT_RGB);
        edt(() -> c.paint(img.createGraphics()));
        return img;
    }

    static int count(BufferedImage img, int rgb) {
        int c = 0;
        for (int x = 0; x < img.getWidth(); x++) {
            for (int y = 0; y < img.getHeight(); y++) {
                // The alpha byte is masked off before comparing.
                if ((img.getRGB(x, y) & 0xFFFFFF) == rgb) c++;
            }
        }
        return c;
    }

    // 44.1kHz 16bit stereo little endian: i 番目のサンプル値 v(i)
    static final AudioFormat CD = new AudioFormat(44100f, 16, 2, true, false);

    /**
     * Each frame is 4 bytes: the same 16-bit value, low byte first, in both channels.
     */
    static byte[] pcm(int frames, IntUnaryOperator v) {
        byte[] b = new byte[frames * 4];
        for (int i = 0; i < frames; i++) {
            int s = v.applyAsInt(i);
            b[4 * i] = b[4 * i + 2] = (byte) s;
            b[4 * i + 1] = b[4 * i + 3] = (byte) (s >> 8);
        }
        return b;
    }

    /**
     * Amplitude 5000 at 44100 samples/s.
     */
    static int sine(double f, int i) {
        return (int) Math.round(5000 * Math.sin(2 * Math.PI * f * i / 44100));
    }

    static void writeWav(File f, byte[] b) throws IOException {
        // The frame length is the byte count / 4, matching the 4-byte frames that pcm writes.
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(b), CD, b.length / 4),
            AudioFileFormat.Type.WAVE, f);
    }

    // 音声デバイス (stubs/sound の null sink) へ正弦波を鳴らす
    static Thread tone(double f, double sec) {
        // An exception is rethrown only inside this thread. The test sees the tone only through
        // the recorded data and through join.
        Thread t = new Thread(() -> {
            try {
                SourceDataLine line = AudioSystem.getSourceDataLine(CD);
                line.open(CD);
                line.start();
                byte[] b = pcm((int) (sec * 44100), i -> sine(f, i));
                line.write(b, 0, b.length);
                line.drain();
                line.close();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        });
        t.start();
        return t;
    }
}
