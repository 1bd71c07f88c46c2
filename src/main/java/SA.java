/*
 * Records sound from an audio input line or generates it, either as regular waves, as an arbitrary
 * wave drawn in the WaveForm window, or as MIDI instrument notes, and collects the 16-bit PCM
 * bytes in `out`. It plays `out` or test.wav back at a chosen speed or reversed, and plots samples
 * with zoom, a cursor and a staff view. Button handlers on the GUI thread (soundRecord, soundPlay,
 * soundWave) set up the streams and lines, set `thNo`, and start a thread on this same object.
 * run() then sizes the shared buffers and dispatches to run1, run2 or run3. The GUI thread and the
 * worker share the volatile flags rFlag and pFlag, plus buf, dat, n, out, iStream and the format
 * fields, so playing needs a prior recording, generation or file read.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.awt.geom.AffineTransform;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.DecimalFormat;

import javax.imageio.ImageIO;
import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Soundbank;
import javax.sound.midi.Synthesizer;
import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioPermission;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.TargetDataLine;
import javax.swing.BorderFactory;
import javax.swing.JApplet;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.border.Border;


/**
 * Implements Runnable so that every worker thread runs this same instance; run() picks the job
 * from thNo, which must be set just before start().
 */
public class SA extends JApplet implements Runnable {
    static String version = "[Ver 1.9]";

    /**
     * Set to 0 by main; 1 means init reads the applet parameter, loads images from the document
     * base and keeps file I/O disabled.
     */
    static int appletMode = 1;
        // =1: applet
        // =0: application

    static int param0 = 0;
    // =0: 音声入出力
    // =1: 音声入出力 + fourier変換
    // =2: 音声入出力 + fourier変換 + 声紋表示

    SA worker = this;

    // 録音停止の閾値 (>0のとき、5秒以降に平均振幅がこの値未満なら録音を停止)
    static int param1 = 0;

    /**
     * Never shown itself; passed as the owner frame to the WaveForm, FourierFFT and AudioDataDump
     * windows.
     */
    javax.swing.JFrame jfr = new javax.swing.JFrame();


    // スレッドに関する変数
    int  thNo = 0;
    /**
     * thR runs the recording loop and thP runs playback; thNo is 0 when idle, 1 for record, 2 for
     * play and 3 for real-time arbitrary-wave play, and a nonzero value stops a second thread from
     * starting.
     */
    Thread  thR, thP;

    // 和音に必要なクラス
    ChordList chordL = new ChordList();

    // 波形設定に必要なクラス
    WaveForm wform;

    //  URL values
    URL getDB = null;

    // フラグ類
    volatile int rFlag = 0; // 1:録音中, 2:一時停止中
    /**
     * rFlag and pFlag are volatile because the GUI thread changes them while the worker loops poll
     * them; both take 0 idle, 1 running or 2 paused, and also serve as indexes into col for the
     * button colour.
     */
    volatile int pFlag = 0; // 1:再生中，2:一時停止中
    /**
     * Toggled between 0 and 2 by soundMute, so it can also index col; while 2, the workers zero
     * each buffer before storing or playing it.
     */
    int mFlag = 0; // 0:通常，2:消音
    /**
     * Equals the cbIn index; values from 8 up are MIDI instruments, mapped to instrs[iFlag - 8]
     * because initMIDI appends them after the eight fixed sources.
     */
    int iFlag = 0; // 0:一般録音，1:正弦波，2:三角波，3:のこぎり波，
                   // 4:矩形波，5:台形波，6:任意波形，7:任意波形(rtp)，8:音色1...

    // 文字列，実数，整数
    String mes = "";
    /**
     * Name of the current source, shown in the status text and given to the dump window.
     */
    String strIn = "";
    /**
     * tim0..tim is the time range shown on the graph; each loop pass adds dtim, since every buffer
     * holds 0.1 s of frames.
     */
    double tim = 0.0, tim0 = 0.0;
    /**
     * dtimp is the number of seconds spanned by the full graph width; ts is the wave phase (0 to
     * 1) carried from one real-time chunk to the next.
     */
    double dtim = 0.1, dtimp = 10.0, ts = 0.0; // dtimp: グラフの横軸時間目盛り
    /**
     * valmax is recomputed in paint1 as the largest absolute plotted sample and is used by auto
     * scaling, the inset and the FFT windows.
     */
    int  val = 0, valmax;


    // インプット関係
    TargetDataLine tLine;
    SourceDataLine sLine;
    /**
     * Rebuilt by setAudioFormat from the fields below, or taken from test.wav in fileRead;
     * getFormat copies it back into those fields.
     */
    AudioFormat aFormat;
    AudioFormat.Encoding encoding = AudioFormat.Encoding.PCM_SIGNED;
        // 符号付きPCM
    float  sampleRate = 44100.f;
    /**
     * Byte handling throughout (adjVol, the worker loops, makeAudioData) reads two bytes per
     * sample, so this must stay 16.
     */
    int    sampleSizeInBits = 16;
    /**
     * frameSize = bits × channels / 8, so 4 for stereo and 2 for mono; setFormat keeps the two in
     * step.
     */
    int    channels = 2, frameSize = 4;
    float  frameRate = 44100.f;
    boolean bigEndian = false;
    /**
     * Base rates that the speed factor scales. getFormat overwrites sampleRate with the scaled
     * value after a speed change, so the unscaled rate is kept here; e.g. 44100 at 1.5× plays at
     * 66150.
     */
    float  sampleRate0 = sampleRate, frameRate0 = frameRate;
    /**
     * Taken from pSpeed; -1 means reverse, where the bytes are reversed and played at rate factor
     * |−1| = 1.
     */
    float speed = 1.0f;

    AudioFileFormat.Type fType;
    /**
     * Source read by run1 for generated waves and by run2 for playback; soundRecord, soundPlay or
     * fileRead builds it first.
     */
    AudioInputStream iStream;
    /**
     * Holds the full recorded, generated or (for reverse) file-read byte stream; soundPlay,
     * fileWrite and soundDump read it, so one of those producers must have run first.
     */
    ByteArrayOutputStream out;
    /**
     * Bytes in 0.1 s: sampleRate × frameSize / 10, e.g. 44100 × 4 / 10 = 17640 bytes, or 4410
     * stereo frames.
     */
    int    BUFSIZE;
    byte[] buf;
    /**
     * n counts the samples now in dat; n0 is dat's capacity, set in run() to one graph width of
     * frames.
     */
    int n = 0, n0;
    /**
     * First-channel sample value of each frame for plotting; it wraps to index 0 when full.
     */
    int dat[];
    /**
     * Upper limit on FFT size passed to FourierFFT; soundSpec needs more than this many samples.
     */
    int NMAX1 = 4096;
        // FFTの上限
    File file = new File("test.wav");

    /**
     * Receives the WAV-encoded copy of out for the dump window.
     */
    ByteArrayOutputStream ifile;  // 元データの出力用


    // ベジェ曲線の制御点テーブル
    final int  NPMAX = 80;    // 制御点の最大数
    /**
     * Count of arbitrary-wave control points, refreshed from wform before generation;
     * makeAudioData needs at least one and run3 waits for two.
     */
    int np = 0;
    /**
     * Curve mode from wform; value 9 makes makeAudioData use the sine series in amp instead of the
     * Bezier points.
     */
    int lMode = 1;
    /**
     * Control points as (phase, level): x is compared with the phase 0..1 within one period. The
     * same array objects go to the WaveForm constructor in soundWave and are read here.
     */
    double wf[][] = new double[NPMAX + 1][2];
    /**
     * q1 and q2 hold the two inner Bezier handles of the segment from wf[j-1] to wf[j], stored at
     * index j-1.
     */
    double q1[][] = new double[NPMAX + 1][2];
    double q2[][] = new double[NPMAX + 1][2];
    /**
     * Length of amp; npa, set from wform, says how many of its terms are summed.
     */
    int ns = 20;    // 任意波のsin級数最大値
    int npa;
    double amp[]  = new double[ns];
    double px, py;
    double p1x, p1y, p2x, p2y, p3x, p3y, q1x, q1y, q2x, q2y;


    // MIDI関係
    Synthesizer  synthe = null;
    Instrument   instrs[] = null;
    Soundbank    sb = null;
    /**
     * Only channel 0 is used for note on/off and program change.
     */
    MidiChannel  midichs[] = null;
    /**
     * MIDI note number of the root, derived from freq in MIDInoteOn and shown on the graph.
     */
    int note;
    /**
     * lastnote stays -1 until the first note sounds, so no note-off is sent before then; vel is
     * the note-on velocity.
     */
    int    lastnote = -1,  vel = 64;
    /**
     * Base frequency in Hz from cbHz, recomputed by getFormat through getFreq.
     */
    double freq;
    int ichord = 0;
    /**
     * chord[0] is the note count and chord[1..] are semitone offsets from the root; setToolTipText
     * fills it, giving {1, 0} for a single note.
     */
    int chord[] = new int[6];
        // chord[0]は音の数


    // 譜面の表示用のイメージ変数
    int scoreFlag = 0;
    /**
     * Clef images drawn by paintScore; they stay null if initScore cannot read them.
     */
    Image imgG = null, imgF = null;


    // GUIのオブジェクト
    JPanel         topPanel = new JPanel();

    /**
     * btnV is replaced in init by a subclass that paints the volume slider.
     */
    JButton btnR = new JButton("録音"),
                   btnP = new JButton("再生"),
                   btnS = new JButton("停止"),
                   btnV = new JButton(""),
                   btnM = new JButton("消音");
    JButton btnD = new JButton("ﾃﾞｰﾀﾀﾞﾝﾌﾟ");
    JButton btnF = new JButton("周波数分析");
    JButton btnG = new JButton("声紋生成");

    /**
     * chkW turns on analysis playback, which pauses after each graph width and sends no sound to
     * the line; chkD applies decay to generated waves; chkF reads and writes test.wav.
     */
    JCheckBox  chkW = new JCheckBox("波形解析－＞", false),
                  chkD = new JCheckBox("減衰あり", false),
                  chkF = new JCheckBox("file入出力", false),
                  chkP = new JCheckBox("sample点表示", false);

    /**
     * Index order 0–7 matches the iFlag values; initMIDI appends instrument names from index 8.
     */
    Object[] itemIn = {"(通常録音)", "正弦波", "三角波",
                                "のこぎり波", "矩形波", "台形波", "任意波形...",
                                "任意波形(RTP)..."};
    JComboBox cbIn = new JComboBox(itemIn);

    /**
     * Index 0 maps to 2 channels and index 1 to 1, through channels = 2 − index in setFormat.
     */
    Object[] itemCh = {"stereo", "mono"};
    JComboBox cbCh = new JComboBox(itemCh);

    Object[] itemSR = {"44.1 kHz", "22.05 kHz", "16 kHz", "11.02 kHz",
                               "8 kHz"};
    /**
     * Parallel to itemSR: entry k of the list selects sRate[k].
     */
    float sRate[] = {44100.f, 22050.f, 16000.f, 11025.f, 8000.f};
    JComboBox cbSR = new JComboBox(itemSR);

    Object[] itemEn = {"littleEndian", "bigEndian"};
    JComboBox cbEn = new JComboBox(itemEn);

    /**
     * run() parses the number before the first space as dtimp seconds, e.g. "0.5 秒毎" gives 0.5.
     */
    Object[] itemWt = {"0.1 秒毎", "0.2 秒毎", "0.5 秒毎", "1 秒毎",
                               "2 秒毎", "5 秒毎", "10 秒毎"};
    JComboBox cbWt = new JComboBox(itemWt);

    /**
     * Chord names from ChordList are appended, so list index i > 0 selects getChord(i − 1).
     */
    Object[] itemChord = {"単音"};
    JComboBox cbChord = new JComboBox(itemChord);

    /**
     * getFreq parses the text before "Hz" as a number, e.g. "131.Hz(ド) C3" gives 131.0; the box is
     * editable so note names can be typed.
     */
    Object[] itemHz = {"262Hz(ド)  C4", "277Hz(ド#)C#", "294Hz(レ)  D", "311Hz(レ#)D#",
                               "330Hz(ミ)  E", "349Hz(ﾌｧ)  F", "370Hz(ﾌｧ#)F#", "392Hz(ソ)  G",
                               "415Hz(ソ#)G#", "440Hz(ラ)  A", "466Hz(ラ#)A#", "494Hz(シ)  B", "523Hz(ド) C5",
                               "1046Hz(ド) C6", "2093Hz(ド) C7", "4186Hz(ド) C8", "131.Hz(ド) C3",
                               "65.4Hz(ド) C2", "32.7Hz(ド) C1"};
    JComboBox cbHz = new JComboBox(itemHz);

    Object[] itemSP = {"normal", "1.5 倍速", "2 倍速", "3 倍速", "1/2 倍速", "reverse"};
    /**
     * Parallel to itemSP; the last entry, −1, marks reverse play.
     */
    float pSpeed[] = {1.0f, 1.5f, 2.0f, 3.0f, 0.5f, -1.0f};
    JComboBox cbSP = new JComboBox(itemSP);


    // グラフ関係
    JPanel  graphPanel = new JPanel();

    /**
     * w, h and wv, hv are captured in the panels' paint overrides; dx, dy are the graph margins;
     * vol is the playback volume in percent, 0 to 200.
     */
    int w, h,  dx = 20, dy = 20,  wv, hv, dxv, vol = 100;
    /**
     * isfx and isfy are zoom exponents: scale = 10^(exponent/10).
     */
    int  xpos = 0, ypos = 0, isfx = 0, isfy = 0;
    /**
     * Sample index ic is drawn at pixel xc; ymax is the value plotted at the top margin.
     */
    int  xa, xb, ya, yb, xc = dx, ic = 0, ymax = 10000;
    /**
     * Size of one zoom button: zdx wide, zdy tall, four stacked at the top right.
     */
    int  zdx, zdy;
    double sfx = 1., sfy = 1.;
    /**
     * Order matches zIndex in setZoom(int,int): 0 Y zoom, 1 X zoom, 2 auto, 3 reset.
     */
    String[] strZm = {"上下ズーム", "左右ズーム", "自動スケーリング", "リセット"};

    // 録音フォーマット
    JPanel  infoPanel = new JPanel();
    String[] aFh = {"encoding", "sample数/s", "bit数/sample", "channel数",
                            "byte数/frame", "frame数/s", "Endian"};
    String[] aFv = new String[aFh.length];
    /**
     * labFh holds the headings from aFh and labFv the matching values, written by setLabFv.
     */
    JLabel[] labFh = new JLabel[aFh.length];
    JLabel[] labFv = new JLabel[aFh.length];


    // 色の設定
    Color colB = btnR.getBackground();
    /**
     * Indexed by flag value: 0 default background, 1 green while running, 2 orange while paused or
     * muted.
     */
    Color[] col = {colB, Color.GREEN, Color.ORANGE};


    // 桁数の設定
    DecimalFormat df1 = new DecimalFormat("0.0");
    DecimalFormat df3 = new DecimalFormat("0.000");
    DecimalFormat df5 = new DecimalFormat("0.00000");
    DecimalFormat df8 = new DecimalFormat("########");


    // 枠線
    Border border1 = BorderFactory.createLineBorder(Color.GREEN, 1);
    Border border2 = BorderFactory.createLineBorder(Color.ORANGE, 1);



    // mainスレッド
    public static void main(String[] ss) {
        // Application entry: optional args give param0 (which analysis buttons appear) and param1
        // (auto-stop threshold), both parsed as integers.
        appletMode = 0;
        if (ss.length > 0) {
            param0 = Integer.parseInt(ss[0]);
        }
        if (ss.length > 1) {
            param1 = Integer.parseInt(ss[1]);
        }
        JFrame frame;
        frame = new JFrame("iSA  : Sound analyzer (record/play/analyze)  "+version);
        // The SA(String) constructor calls init itself, since no applet host does so in this mode.
        frame.getContentPane().add(new SA("Win"));
        frame.setSize(780, 400);
        frame.setVisible(true);
        frame.setDefaultCloseOperation(javax.swing.JFrame.EXIT_ON_CLOSE);
    }


    // コンストラクタ
    public SA(){}

    /**
     * Used by main; the no-argument constructor is for the applet host, which then calls init.
     */
    public SA(String s){
        super();
        init();
    }


    // レイアウトを設定
    public void init() {

        // In applet mode the "param0" parameter must be present and numeric; getDB must be set
        // before initScore builds image URLs from it.
        if (appletMode == 1) {
            param0 = Integer.parseInt(this.getParameter("param0"));
            getDB = this.getDocumentBase();
        }

        // GUIオブジェクト設定
        initMIDI();
        initScore();

        Container c = getContentPane();
        c.setLayout(new BorderLayout());
        // A 3 × 7 grid of 21 cells; blank JButtons hold places so each control keeps its row and
        // column.
        topPanel.setLayout(new GridLayout(3, 7));
        topPanel.add(btnR);
        topPanel.add(new JButton());
        topPanel.add(chkD);
        topPanel.add(cbIn);
            cbIn.setMaximumRowCount(15);
        topPanel.add(cbCh);
        topPanel.add(cbSR);
        topPanel.add(cbEn);
        topPanel.add(btnP);
        // Records the button size on each paint so paintV and the click handler share the same
        // geometry.
        btnV = new JButton() {
            public void paint(Graphics g2) {
                super.paint(g2);
                wv = this.getWidth();
                hv = this.getHeight();
                paintV(g2);
            }
        };
        topPanel.add(btnV);
        topPanel.add(chkW);
        topPanel.add(cbWt);
        topPanel.add(cbChord);
            cbChord.setMaximumRowCount(13);
            String[] chordList = chordL.getChordList();
            for (int i = 0; i < chordList.length; i++) {
                cbChord.addItem(chordList[i]);
            }
        topPanel.add(cbHz);
            cbHz.setMaximumRowCount(13);
            cbHz.setEditable(true);
        topPanel.add(cbSP);
        topPanel.add(btnS);
        topPanel.add(btnM);
        topPanel.add(chkF);
            // File input and output is only enabled when running as an application.
            if (appletMode == 1) chkF.setEnabled(false);
        topPanel.add(chkP);
        topPanel.add(btnD);
        // param0 0 shows neither analysis button, 1 adds frequency analysis, 2 also adds the
        // spectrogram button.
        if(param0 == 0) {
            topPanel.add(new JButton());
        } else {
            topPanel.add(btnF);
        }
        if(param0 < 2) {
            topPanel.add(new JButton());
        } else {
            topPanel.add(btnG);
        }
        c.add(topPanel, BorderLayout.NORTH);
        topPanel.setBorder(border2);

        // Stores the panel size on each paint before paint1 lays out the graph with it.
        graphPanel = new JPanel() {
            public void paint(Graphics g1) {
                super.paint(g1);
                w = this.getWidth();
                h = this.getHeight();
                paint1(g1);
            }
        };
        c.add(graphPanel);
        graphPanel.setBorder(border2);

        infoPanel.setLayout(new GridLayout(2, 7));
        for (int i = 0; i < aFh.length; i++) {
            labFh[i] = new JLabel(aFh[i], JLabel.CENTER);
            infoPanel.add(labFh[i]);
            setBF2(labFh[i]);
        }
        for (int i = 0; i < aFh.length; i++) {
            labFv[i] = new JLabel("", JLabel.CENTER);
            infoPanel.add(labFv[i]);
            setBF1(labFv[i]);
        }
        setLabFv();
        c.add(infoPanel, BorderLayout.SOUTH);
        infoPanel.setBorder(border2);


        // ボタンにリスナーを設定
        ActionListener buttonListener = new ActionListener() {
            public void actionPerformed(ActionEvent ae) {

                Object source = ae.getSource();

                if (source == btnR) soundRecord();
                if (source == btnP) soundPlay();
                if (source == btnS) soundStop();
                if (source == btnM) soundMute();
                if (source == btnD) soundDump();
                if (source == btnF) soundFreq();
                if (source == btnG) soundSpec();
                if (source == cbIn) soundWave(0);

                repaint();
            }
        };
        btnR.addActionListener(buttonListener);
        btnP.addActionListener(buttonListener);
        btnS.addActionListener(buttonListener);
        btnM.addActionListener(buttonListener);
        btnD.addActionListener(buttonListener);
        btnF.addActionListener(buttonListener);
        btnG.addActionListener(buttonListener);
        chkW.addActionListener(buttonListener);
        chkP.addActionListener(buttonListener);
        cbIn.addActionListener(buttonListener);

        // コンボボックスにアイテムリスナーを設定
        ItemListener itemListener = new ItemListener() {
            public void itemStateChanged(ItemEvent ie) {
                // Selection changes fire a DESELECTED event too; skipping it handles each change
                // once.
                if (ie.getStateChange() == ItemEvent.DESELECTED) return;

                if (ie.getSource() == cbIn) {
                    soundWave(1);
                    // Decay only applies to generated waves, so it is cleared for microphone
                    // recording and MIDI sources.
                    if (iFlag == 0 || iFlag > 7) {
                        chkD.setSelected(false);
                    }
                }

                setFormat(ie);
                setToolTipText();
                repaint();
            }
        };
        cbCh.addItemListener(itemListener);
        cbSR.addItemListener(itemListener);
        cbEn.addItemListener(itemListener);
        cbIn.addItemListener(itemListener);
        cbSP.addItemListener(itemListener);
        cbChord.addItemListener(itemListener);
        // The staff view is shown while the mouse is over the chord box or the frequency editor.
        cbChord.addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent me) {
                scoreFlag = 1;
                repaint();
            }
            public void mouseExited(MouseEvent me) {
                scoreFlag = 0;
                repaint();
            }
        });
        cbHz.getEditor().getEditorComponent().addMouseListener(new MouseAdapter() {
            public void mouseEntered(MouseEvent me) {
                scoreFlag = 1;
                repaint();
            }
            public void mouseExited(MouseEvent me) {
                scoreFlag = 0;
                repaint();
            }
        });

        // コンボボックスにマウスが入ったら音源の選択を反映
        cbIn.addMouseListener(new MouseAdapter() {
            // Argument 10 passes the i % 10 == 0 test in soundWave, so the waveform window opens
            // for sources 6 and 7, but i != 0 means no real-time thread is started.
            public void mouseEntered(MouseEvent me) {
                soundWave(10);
            }
        });


        // グラフでマウスが押されたらズーム
        graphPanel.addMouseListener(new MouseAdapter() {
            // A click zooms; press and release record x so a later drag pans from that point.
            public void mouseClicked(MouseEvent me) {
                setZoom(me);
            }
            public void mousePressed(MouseEvent me) {
                xpos = me.getX();
            }
            public void mouseReleased(MouseEvent me) {
                xpos = me.getX();
            }
        });
        graphPanel.addMouseMotionListener(new MouseMotionAdapter() {
            public void mouseDragged(MouseEvent me) {
                // Panning is blocked while recording; otherwise xc moves with the drag distance.
                if (rFlag > 0) return;
                int fxpos = me.getX();
                xc = xc + fxpos - xpos;
                xpos = fxpos;
                repaint();
            }
            public void mouseMoved(MouseEvent me) {
                xpos = me.getX();
                ypos = me.getY();
                repaint();
            }
        });
        graphPanel.addMouseWheelListener(new MouseWheelListener() {
            public void mouseWheelMoved(MouseWheelEvent mw) {
                setZoom(mw);
            }
        });


        // ボリュームコントロール
        btnV.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent me) {
                // The track runs from dxv to wv − dxv and maps linearly to 0–200 %, rounded to the
                // nearest 10; e.g. wv = 110, dxv = 11, x = 50: 200 × 39 / 88 = 88, then (88 + 5) /
                // 10 × 10 = 90.
                int x = me.getX();
                if (x < dxv) {
                    vol = 0;
                } else if (x < wv-dxv) {
                    vol = 200 * (x-dxv) / (wv - 2*dxv);
                } else {
                    vol = 200;
                }
                vol = (vol + 5) / 10 * 10;
                btnV.repaint();
            }
        });


        // tool tipsの設定
        setToolTipText();
        repaint();

    }


    // MIDI関連の初期設定
    public void initMIDI() {
        // If no synthesizer can be obtained or opened, the method returns before reading channels
        // or instruments, and cbIn keeps only the eight fixed sources.
        try {
             if ((synthe = MidiSystem.getSynthesizer()) == null) {
                System.err.println("getSynthesizer() failed");
                return;
            }
            synthe.open();
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        midichs = synthe.getChannels();
        sb = synthe.getDefaultSoundbank();
        // The default soundbank's instruments are used when present, else the synthesizer's
        // available list.
        if (sb != null) {  // デフォルトのサウンドバンクを優先
            instrs = sb.getInstruments();
            System.err.println("+++sb.getInstruments()+++");
        } else {
            instrs = synthe.getAvailableInstruments();
            System.err.println("+++synthe.getAvailableInstruments()+++");
        }
        if (instrs.length == 0) {
            System.err.println("instrs.length = 0");
        } else if (!synthe.loadInstrument(instrs[0])) {
            System.err.println("loadInstrument() failed");
        } else {
            // The name is cut from Instrument.toString() between the text after "Instrument" plus
            // one character and " bank"; at most 128 names are added (break at index 127).
            for (int i = 0; i < instrs.length; i++) {
                String s = instrs[i].toString();
                int idx0 = s.indexOf("Instrument");
                int idx1 = s.indexOf(" bank");
                cbIn.addItem(s.substring(idx0+11, idx1));
                if (i == 127) break;
            }
        }
    }


    // 譜面の表示用設定
    public void initScore() {
        // Applet mode loads the clefs relative to the document base, application mode from a path
        // relative to the working directory; on IOException the images remain null.
        try {
            if (appletMode == 1) {
                imgG = ImageIO.read(new URL(getDB, "img/G_clef.gif"));
                imgF = ImageIO.read(new URL(getDB, "img/F_clef.gif"));
            } else {
                imgG = ImageIO.read(new File("../../img/G_clef.gif"));
                imgF = ImageIO.read(new File("../../img/F_clef.gif"));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }


    // 音量調節
    public void adjVol(byte[] b, int d) {
        // Steps one frame at a time and scales only the first 16-bit sample by vol/100, clamped to
        // the short range; e.g. 20000 at 200 % gives 40000, clamped to 32767. In stereo the second
        // channel is overwritten with the same value.
        for (int i = 0; i < d; i += frameSize) {
            int dat1;
            if (bigEndian) {
                // The (short) cast sign-extends the high byte and the mask keeps the low byte
                // unsigned, rebuilding a signed 16-bit value.
                dat1 = ((short)b[i] << 8) | (b[i+1] & 0x00FF);
            } else {
                dat1 = ((short)b[i+1] << 8) | (b[i] & 0x00FF);
            }
                dat1 = Math.max(-32768, Math.min(32767, dat1 * vol / 100));
                byte high = (byte)((dat1 >> 8) & 0xFF);
                byte low  = (byte)(dat1 & 0xFF);
                if (bigEndian) {
                    b[i]   = high;
                    b[i+1] = low;
                } else {
                    b[i]   = low;
                    b[i+1] = high;
                }
                if (channels == 2) {
                    b[i+2] = b[i];
                    b[i+3] = b[i+1];
                }
        }
    }


    // エラーメッセージ表示
    public void errMes(Exception e, int ee) {
        // ee picks the caller's name, with an extra hint for codes 7, 9, 10 and 11; a beep and a
        // modal dialog follow, then the stack trace when an exception was given.
        String ms = "";
        if (e != null) ms = e.toString() + "\n";
        if (ee == 0) ms = ms + "error in soundRecord()";
        if (ee == 1) ms = ms + "error in soundPlay()";
        if (ee == 2) ms = ms + "error in run1()";
        if (ee == 3) ms = ms + "error in run2()";
        if (ee == 4) ms = ms + "error in fileWrite()";
        if (ee == 5) ms = ms + "error in fileRead()";
        if (ee == 6) ms = ms + "error in makeAudioData()";
        if (ee == 7) ms = ms + "error in soundFreq()"
                                         +"\n波形解析ONで再生中のみ周波数分析可能";
        if (ee == 8) ms = ms + "error in run3()";
        if (ee == 9) ms = ms + "error in soundSpec()"
                                         +"\n data数過少(<"+NMAX1+")";
        if (ee == 10) ms = ms + "error in soundDump()"
                                         +"\n 任意波形(RTP)は不可";
        if (ee == 11) ms = ms + "error in getFreq()"
                                         +"\n 音名入力不正 -> f=262Hzに設定";
        Toolkit.getDefaultToolkit().beep();
        JOptionPane.showMessageDialog(this, ms, "message",
            JOptionPane.PLAIN_MESSAGE);
        if (e != null) e.printStackTrace();
    }


    // file読み出し
    public void fileRead() {
        try {
            // Always opens test.wav in the working directory.
            file = new File("test.wav");
            iStream = AudioSystem.getAudioInputStream(file);
            aFormat = iStream.getFormat();

            // 入力データに関する情報を取得
                getFormat();
                sampleRate0 = sampleRate;
                frameRate0 = frameRate;


            // Only reverse play loads the whole file into out, in 0.1 s chunks, so soundPlay can
            // reverse it; otherwise iStream stays open for run2 to read directly.
            if (speed == -1.0f) {
                out = new ByteArrayOutputStream();
                buf = new byte[(int)sampleRate * frameSize/10];
                int i = 0;
                while (i != -1) {
                    i = iStream.read(buf, 0, buf.length);
                    if (i >= 0) out.write(buf, 0, i);
                }
                out.close();
                iStream.close();
            }
        } catch (Exception e) {
            errMes(e, 5);
        }
    }

    // file書き込み
    public void fileWrite(int ff) {
        System.out.println("+++ fileWrite() +++");
        try {
            // Wraps the bytes of out as a stream of length / frameSize frames. Mode 0 writes WAV
            // to test.wav and reports errors; any other mode writes into ifile with errors left
            // silent.
            byte[] byteArray = out.toByteArray();
            ByteArrayInputStream byteArrayIn =
                new ByteArrayInputStream(byteArray);
            iStream = new AudioInputStream(byteArrayIn, aFormat,
                byteArray.length/aFormat.getFrameSize());
            fType = AudioFileFormat.Type.WAVE;
            if(ff == 0) {
                AudioSystem.write(iStream, fType, file);
            } else {
                AudioSystem.write(iStream, fType, ifile);
            }
        } catch (Exception e) {
            if(ff == 0) errMes(e, 4);
        }
    }


    /**
     * Copies aFormat into the separate fields that the byte loops and labels use, then refreshes
     * freq from cbHz.
     */
    public void getFormat() {
        encoding = aFormat.getEncoding();
        sampleRate = aFormat.getSampleRate();
        sampleSizeInBits = aFormat.getSampleSizeInBits();
        channels = aFormat.getChannels();
        frameSize = aFormat.getFrameSize();
        frameRate = aFormat.getFrameRate();
        bigEndian = aFormat.isBigEndian();

        // 音名から周波数に変換
        freq = getFreq();
    }


    // 音名から周波数に変換 (ex: G3, D5#, Ab)
    public double getFreq() {
        // Accepts a number (text before "Hz") or a note name: letter, optional octave digit 0–8 in
        // second place, and optional #/b accidental. E.g. "D5#": oct 5, name "D#", offset 3, num =
        // 60 + 12 + 3 = 75, f = 440 × 2^(6/12) ≈ 622.3 Hz.
        String[] sdo = {"C", "C#", "Db", "D", "D#", "Eb", "E",
                                "F", "F#", "Gb", "G", "G#", "Ab",
                                "A", "A#", "Bb", "B"};
        int[] sft = {0, 1, 1, 2, 3, 3, 4, 5, 6, 6, 7, 8,
                             8, 9, 10, 10, 11};
            // Cからの半音数

        double fr = 261.6;
        int oct = 4, idx = -1;

        String snd = (String)cbHz.getSelectedItem();
        idx = snd.indexOf("Hz");
        if (idx >= 0) snd = snd.substring(0, idx);

        try {
            fr = Double.parseDouble(snd);
        } catch (Exception e) {
            // A parse failure means a note name; a digit in second position is taken as the octave
            // and cut out, so "D5#" becomes "D#" with oct 5, while "Ab" keeps octave 4.
            if (snd.length() > 1) {
                for (int i = 0; i < 9; i++) {
                    if (snd.substring(1, 2).equals(i + "")) {
                        oct = i;
                        if (snd.length() == 2) {
                            snd = snd.substring(0, 1);
                        } else {
                            snd = snd.substring(0, 1) + snd.substring(2);
                        }
                        break;
                    }
                }
            }
            for (idx = 0; idx < sdo.length; idx++) {
                if (snd.equals(sdo[idx])) break;
            }
            // 60 is C4 and 69 is A4 = 440 Hz in MIDI numbering; an unknown name reports code 11,
            // resets the box to "262Hz" and returns the initial 261.6.
            if (idx < sdo.length) {
                int num = 60 + (oct - 4) * 12 + sft[idx];
                    // note num
                fr = 440f * Math.pow(2.0d, (num - 69) / 12.0d);
            } else {
                errMes(null, 11);
                cbHz.setSelectedItem("262Hz");
            }
        }
        return fr;
    }


    // 音声データの生成
    public void makeAudioData(int ap) {
        // Builds 10 s of mono 16-bit samples in sh, then copies each into every channel. Peak
        // amplitude A = 8000 is split evenly among the chord's notes, whose samples are added
        // together.
        int    cnt = 0, sec = 10;
        double  pi=2 * Math.PI, t0 = 0.;
        double A = 8000., a, b;
        double f0, fy, fq, period = 0.;
        short[] sh = new short[sec * (int)sampleRate];
        short   shr;

        BUFSIZE = (int)sampleRate * frameSize/10;
        buf = new byte[BUFSIZE];
        shr = 0;
        out = new ByteArrayOutputStream();

        try {
            b = 1.0;
            // b is the per-sample factor 10^(−1/(2·rate)), so after one second's worth of samples
            // the amplitude has fallen by 10^(−1/2) ≈ 0.316.
            if (chkD.isSelected()) b = Math.pow(10.0, -1./2./sampleRate);
                // 1秒で振幅が10^(-1/2)倍になるサンプル毎の減衰率

            setAudioFormat(1.0f);
            getFormat();
            setLabFv();

            // 音データ作成
            for (int ich = 0; ich < chord[0]; ich++) {
                // a is reset for each chord note, so the decay restarts for each note.
                a = A/chord[0];
                // Each note is the root shifted by its semitone offset, e.g. 261.6 Hz with offset
                // 4 gives about 329.6 Hz.
                f0 = freq * Math.pow(2.0f, chord[ich+1]/12.0);
                fq = pi * f0;
                period = 1.0 / f0;
                double rec = period / 2, trc = period / 8;
                for (int i = 0; i < sec * (int)sampleRate; i++) {
                    double t = i/sampleRate;
                    // fy is the time within the current period, in [0, period).
                    fy = t - (int)(t/period) * period;
                    switch (iFlag) {
                        case 1: // 正弦波
                            shr = (short)Math.round(a * Math.sin(fq * fy));
                            break;
                        case 2: // 三角波
                            // Triangle: rises from −a to a over the first half-period and falls
                            // back over the second.
                            if (fy < rec) {
                                shr = (short)(2 * a * fy / rec - a);
                            } else {
                                shr = (short)(2 * a * (period - fy)
                                    / rec - a);
                            }
                            break;
                        case 3: // のこぎり波
                            shr = (short)(2 * a * fy / period - a);
                            break;
                        case 4: // 矩形波
                            if (fy < rec) {
                                shr = (short)(a);
                            } else {
                                shr = (short)(-a);
                            }
                            break;
                        case 5: // 台形波
                            // Trapezoid in eighths of a period: ramp 0→a, hold a, ramp a→−a across
                            // the middle, hold −a, ramp back to 0.
                            if (fy < trc) {
                                shr = (short)(a * fy / trc);
                            } else if (fy < 3 * trc) {
                                shr = (short)(a);
                            } else if (fy < 5 * trc) {
                                shr = (short)(-a * (fy - rec) / trc);
                            } else if (fy < 7 * trc) {
                                shr = (short)(-a);
                            } else {
                                shr = (short)(-a * (period - fy) / trc);
                            }
                            break;

                     case 6: // 任意波形　ノーマルモード
                     case 7: // 任意波形　RTPモード
                            double ry;
                            // With no control points the switch exits at once, leaving shr as it
                            // was for the previous sample.
                            if (np < 1) break;
                            // ap 0 takes the phase within one period; ap 1, a real-time chunk,
                            // adds the carried phase ts and keeps the fractional part so chunks
                            // join without a jump.
                            if (ap == 0) {
                                ry = fy/period;
                            } else {
                                ry = ts + (fy/period-(int)(ts+fy/period));
                            }
                            // Mode 9 sums a sine series over half a turn: py = Σ amp[j] ·
                            // sin((j+1)·π·ry) for j < npa.
                            if (lMode == 9) {
                                px = pi*ry;
                                py = 0.0;
                                for (int j = 0; j < npa; j++) {
                                    py += amp[j] * Math.sin((j+1) * px);
                                }
                                shr = (short)(a*py);
                                break;
                            }

                            // Phases outside the first and last control point give silence.
                            if (ry < wf[0][0] || ry > wf[np-1][0]) {
                                shr = 0;
                                break;
                            }
                            // Finds the first segment whose end point is at or beyond ry, maps ry
                            // linearly to u in 0..1 across it and evaluates the cubic Bezier in y,
                            // scaled by 2a.
                            for (int j = 1; j < np; j++) {
                                if (ry > wf[j][0]) continue;
                                double u = (ry-wf[j-1][0])/(wf[j][0]-wf[j-1][0]);
                                p1y = wf[j-1][1];
                                p2y = wf[j][1];
                                q1y = q1[j-1][1];
                                q2y = q2[j-1][1];
                                py = p1y*(1.-u)*(1.-u)*(1.-u)
                                    + q1y*3.*(1.-u)*(1.-u)*u
                                    + q2y*3.*(1.-u)*u*u
                                    + p2y*u*u*u;
                                shr = (short) (2.0*a*py);
                                break;
                            }
                            break;
                    }
                    sh[i] += shr;
                    a *= b;
                }
            }

            // 書き込み
            for (int i = 0; i < sec * (int)sampleRate; i++) {
                shr = sh[i];
                byte high = (byte)((shr >> 8) & 0xFF);
                byte low  = (byte)(shr & 0xFF);
                for (int ch= 0; ch < channels; ch++) {
                    if (bigEndian) {
                        buf[cnt * frameSize +   2*ch]   = high;
                        buf[cnt * frameSize +   2*ch+1] = low;
                    } else {
                        buf[cnt * frameSize +   2*ch]   = low;
                        buf[cnt * frameSize +   2*ch+1] = high;
                    }
                }
                cnt++;
                if (cnt * frameSize < BUFSIZE - frameSize) continue;
                // In real-time mode only one buffer is made, and ts moves on by the chunk's length
                // in periods, modulo 1, so the next call continues the wave.
                if (ap == 1) {
                    ts = ts + dtim/period - (int)(ts+dtim/period);
                        // tsを周期に対する位相(0～1)として進める
                    break;
                } else {
                    out.write(buf, 0, BUFSIZE - frameSize);
                    cnt = 0;
                }
            }

            out.close();

            // test.wav is written only for a full generation with file I/O checked, not for
            // real-time chunks.
            if (chkF.isSelected() && ap == 0) fileWrite(0);

        } catch (Exception e) {
            errMes(e, 6);
        }
    }


    // MIDIのノートオン/オフ
    public void MIDInoteOn(int f) {
        // Bank and preset are parsed from the instrument's toString() text after "bank" and
        // "preset" and applied to channel 0; the previous root note is released before the new
        // chord sounds.
        if (f == 1) {
            int idx = iFlag - 8;
            String si = instrs[idx].toString();
            int idx0 = si.indexOf("bank");
            int idx1 = si.indexOf("preset");
            int bank   = Integer.parseInt(si.substring(idx0+6, idx1-1).trim());
            int preset = Integer.parseInt(si.substring(idx1+8).trim());
            synthe.loadInstrument(instrs[idx]);
            midichs[0].programChange(bank, preset);
            if (lastnote >= 0) midichs[0].noteOff(lastnote, 0);
            // Rounds freq to the nearest MIDI note, e.g. 262 Hz: 12 × log2(262/440) ≈ −8.98,
            // rounded −9, giving note 60.
            note = 69 + (int)Math.round(12*Math.log(freq/440)
                         /Math.log(2));
            double fr = 440f*Math.pow(2, (note-69)/12.0);
            for (int i = 0; i < chord[0]; i++) {
                midichs[0].noteOn(note+chord[i+1], vel);
            }
            lastnote = note;
        } else {
            // Releases each chord note relative to the last root played.
            for (int i = 0; i < chord[0]; i++) {
                midichs[0].noteOff(lastnote+chord[i+1], 0);
            }
        }
    }


    // グラフの表示
    public void paint1(Graphics g1) {
        int x = 0, y = 0, x2 = 0, y2 = 0, tcx;
        int limit = 500; // 拡大表示するサンプル数

        valmax = 0;
        xa = dx;
        xb = w - dx;
        ya = dy;
        yb = h - dy;
        // zdx is the width left after six sevenths, e.g. w = 700 gives 700 − 600 = 100.
        zdx = w - (w / 7) * 6;
        zdy = dy;
        int y0 = h / 2;

        // 状態表示
        g1.setColor(Color.BLACK);
        g1.drawString(mes,   w*1/12, 12);
        g1.drawString("" + df1.format(tim0) + " - "
                            + df1.format(tim) + "s", w * 2 / 7 + dx, 12);
        g1.drawString("last val = " + val, w * 3 / 7 + dx, 12);
        g1.drawString("n = " + n, w * 4 / 7 + dx, 12);

        // 現在の発音周波数を表示
        if (!chkF.isSelected() && iFlag > 7 && note > 0) {
            double fr = 440f * Math.pow(2, (note-69)/12.0);
            g1.drawString("f=" + df1.format(fr) + "Hz (#" + note + ")", w*5/7, 12);
        }


        g1.setColor(Color.BLACK);
        // 座標軸
        g1.drawLine(xa, ya, xa, yb);
        g1.drawLine(xa, y0, xb, y0);
        // Ticks at bottom, centre and top, labelled −ymax, 0 and ymax.
        for (int i = -1; i <= 1; i++) {
            y = y0 - (h - 2 * dy) * i / 2;
            g1.drawLine(dx, y, dx - 5, y);
            if (i < 0) y += 16;
            g1.drawString("" + ymax * i, 3, y - 1);
        }
        for (int i = 0; i <= 10; i++) {
            x = dx + (w - 2 * dx) * i / 10;
            g1.drawLine(x, y0, x, y0 + 5);
        }
        // The visible time span shrinks as the X zoom factor grows.
        g1.drawString(df3.format(dtimp / sfx) + "s", xb - dx, y0 - 2);
                // グラフの横軸の時間軸目盛り

        // グラフの表示
        for (int i = 0; i < n && i < dat.length; i++) {
            if (Math.abs(dat[i]) > valmax) valmax = Math.abs(dat[i]);
            x = xc + (int) Math.round((w - 2 * dx)
                        * (i - ic) / (n0 - 1.) * sfx);
            y = y0 - (h - 2 * dy) * dat[i] / 2 / ymax;
            if (i > 0) {
                g1.setColor(Color.BLUE);
                g1.drawLine(x2, y2, x, y);
            }
            if(chkP.isSelected()) {
                g1.setColor(Color.RED);
                g1.drawRect(x - 1, y - 1, 2, 2);
            }
            x2 = x;
            y2 = y;
        }

        // With more than 500 samples and analysis mode off, an inset to the right of the newest
        // point shows the last 500 samples, scaled by valmax + 1 so a silent buffer cannot divide
        // by zero.
        if (chkW.isSelected() || n <= limit) {
        } else { // 波形を拡大
            int wh = 2 * dx;
            tcx = x + 5;
            g1.setColor(new Color(0xFFFF99));
            g1.fillRoundRect(tcx, dy, wh, wh, 5, 5);
            g1.setColor(Color.BLUE);
            for (int i = 0; i < limit; i++) {
                x = tcx + wh * i / limit;
                y = dy + wh / 2 - 2 * wh / 5 * dat[n - limit + i] / (valmax + 1);
                if (i > 0) g1.drawLine(x2, y2, x, y);
                x2 = x;
                y2 = y;
            }
            g1.setColor(Color.GRAY);
            g1.drawLine(tcx, dy + wh / 2, tcx + wh, dy + wh / 2);
            g1.setColor(Color.ORANGE);
            g1.drawRoundRect(tcx, dy, wh, wh, 5, 5);
        }
        // Marks the newest plotted point, or the inset's last point when the inset was drawn.
        g1.setColor(new Color(0xCC0000));
        g1.drawRect(x - 1, y - 1, 2, 2);


        // カーソル
        g1.drawLine(xpos, dy * 3 / 2, xpos, yb);
        // Inverts the plotting formula to find the sample under the cursor, and shows its value
        // and its time tim0 + dtimp × idx / n0.
        int idx = ic + (int)Math.round((xpos - xc) * (n0 - 1.) / (w - 2 * dx) / sfx);
        String stt = "";
        if (idx >= 0 && idx < n) stt = stt + dat[idx];
        if (n0 > 0) g1.drawString("" + df3.format(tim0 + dtimp * idx / n0) + "s", xpos, h - 3);
        g1.drawString(stt, xpos, dy * 3 / 2);

        // 半透明のZoomボタン
        g1.setColor( new Color(colB.getRGB()&0x00FFFFFF | 0xA0000000, true) );
        g1.fillRect(w - zdx,  0,  zdx - 3,  zdy * 4);
        int tsx = -1;
        // The hovered button index is ypos / zdy, and that label is drawn in red.
        if (xpos >= w - zdx && ypos <= 4 * zdy) tsx = ypos / zdy;
        for (int i = 0; i < 4; i++) {
            g1.setColor(new Color(0x00AA00));
            g1.drawRoundRect(w - zdx,  0,  zdx - 3,  zdy * (i+1), 5, 5);
            if (i == tsx) {
                g1.setColor(Color.RED);
            }
            g1.drawString(strZm[i], w - zdx + 5, zdy * (i+1) - 5);
        }

        if (scoreFlag > 0) paintScore(g1);
    }


    // 譜面の表示
    public void paintScore(Graphics g1) {
        // blackKey marks the sharp keys within an octave starting at C. Treble lines sit at steps
        // 2–6 and bass lines at 9–13 of dy, with short ledger lines above, below and at step 7 for
        // middle C.
        int[] blackKey = {0, 1, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};
        int x0 = w/7*4, x1 =  w/7*5;
        int x2 = x0 + w/7*2/3, y0 = 12, dy = 10;

        int idx, y = y0;
        double yp = 15.5;
        g1.setColor(new Color(0xFFFF99));
        g1.fillRoundRect(x0, 2, x1-x0, 170, 5, 5);
        g1.drawImage(imgG, x0+10, 15, 45, 80, this);
        g1.drawImage(imgF, x0+15, 90, 45, 80, this);
        g1.setColor(Color.ORANGE);
        g1.drawRoundRect(x0, 2, x1-x0, 170, 5, 5);
        g1.setColor(Color.BLUE);
        g1.drawLine(x2, y0, x2+14, y0);
        g1.drawLine(x2, y0+dy, x2+14, y0+dy);
        g1.drawLine(x2, y0+7*dy, x2+14, y0+7*dy);
        g1.drawLine(x2, y0+14*dy, x2+14, y0+14*dy);
        g1.drawLine(x2, y0+15*dy, x2+14, y0+15*dy);
        for (int i = 0; i < 5; i++) {
            g1.drawLine(x0 + 5, y0+dy*(2+i), x1 - 5, y0+dy*(2+i));
        }
        for (int i = 0; i < 5; i++) {
            g1.drawLine(x0 + 5, y0+dy*(9+i), x1 - 5, y0+dy*(9+i));
        }

        double fr = getFreq();
        int num = 69 + (int)Math.round(12*Math.log(fr/440)/Math.log(2));
        g1.drawString((int)Math.round(fr) + "Hz", x0 + 5, 15);
        g1.drawString("" + num, x0 + 5, 30);

        int tch = 1;
        if (ichord > 0) tch = chord[0];
        int ytmp = -1;
        for(int i = 0; i < tch; i++){
            int num1 = num+chord[i+1];
            // Only notes from MIDI 36 to 84 are placed. Position starts at 15.5 steps and drops
            // half a step per white key from 36, with an extra step at 60. E.g. 60: 15 white keys
            // give 15.5 − 7.5 − 1 = 7, the middle-C ledger line.
            if (num1 < 36 || num1 > 84) continue;
            yp = 15.5;
            idx = num1 - 36;
            for (int i2 = 0; i2 <= idx; i2++) {
                if (blackKey[i2%12] == 0) yp -= 0.5;
                if(i2 == 24) yp -= 1;
                if (i2 == idx) break;
            }
            y = (int)(y0 + dy * yp + 0.5);

            // Sharps are red; when a note sits half a step above the previous one (ytmp − y ==
            // dy/2), its sharp and head move right so they do not overlap.
            if (blackKey[num1%12] == 1) {
                g1.setColor(Color.RED);
                if (ytmp - y == dy/2) {
                    g1.drawString("#", x2+24, y+4);
                } else {
                    g1.drawString("#", x2-8, y+4);
                }
            }
            g1.setColor(Color.GREEN);
            // A single note is drawn as an oval rotated about 30° (cos 0.866, sin 0.5) around the
            // head position; chords use upright ovals.
            if (tch == 1) {
                Graphics2D g2 = (Graphics2D) g1;
                // 約30度傾けた音符
                AffineTransform at = new AffineTransform(
                    0.866,
                    -0.5,
                    0.5,
                    0.866,
                    x2+7.0, y+0.0);
                g2.transform(at);
                g2.fillOval(-5, -4, 10, 8);
            } else {
                if (ytmp - y == dy/2) {
                    g1.fillOval(x2+12, y - 4, 10, 8);
                } else {
                    g1.fillOval(x2+2, y - 4, 10, 8);
                }
            }
            // Setting y to −1 after a shifted note stops the next note from being shifted as well.
            if (ytmp - y == dy/2) y = -1;
            ytmp = y;
        }
    }


    // ボリュームの表示
    public void paintV(Graphics g2) {
        // The track runs between margins of one tenth of the width, with ticks labelled 0, 1 and 2
        // for 0 %, 100 % and 200 %; the red marker sits at vol/200 of the track.
        dxv  = wv / 10;
        g2.setColor(Color.GRAY);
        g2.drawString("vol: " + vol + "%", wv / 5, hv * 5 / 11);
        g2.drawRect(dxv, hv * 14 / 15, wv - 2 * dxv, 0);
        for (int i = 0; i < 3; i++) {
            g2.drawRect(dxv + (wv - 2 * dxv) * i / 2, hv * 7 / 8, 1, hv / 8);
            g2.drawString("" + i, dxv + (wv - 2 * dxv) * i / 2 - 2, hv * 7 / 8);
        }
        g2.setColor(Color.RED);
        g2.fillRect(dxv + (wv - 2 * dxv) * vol / 200 - 1, hv - 4, 4, 4);
    }


    // 逆回転の処理
    public void reverseAudio(byte[] b) {
        // Swaps whole frames from both ends, so the byte order inside each frame is kept; a middle
        // frame of an odd count stays put.
        System.out.println("+++ reverseAudio() ---");
        byte tmp;
        int iend = b.length / frameSize;
        for (int i = 0; i < iend/2; i++) {
            for (int j = 0; j < frameSize; j++) {
                tmp = b[i*frameSize+j];
                b[i*frameSize+j] = b[(iend-1-i)*frameSize+j];
                b[(iend-1-i)*frameSize+j] = tmp;
            }
        }
    }

    // Threadの設定
    public void run() {
        // n0 is frames per 0.1 s buffer times 10 × dtimp buffers; e.g. 44100 Hz stereo: BUFSIZE
        // 17640, 4410 frames, × 100 at dtimp 10 = 441000 samples, or × 5 = 22050 in 0.5 s analysis
        // mode.
        BUFSIZE = (int) sampleRate * frameSize/10;
        buf = new byte[BUFSIZE];
        n0 = (int) Math.ceil(BUFSIZE*1./frameSize);

        // グラフの横軸時間幅のセット
        if (chkW.isSelected() && thNo == 2) {
            String sw = (String) cbWt.getSelectedItem();
            dtimp = Double.parseDouble(sw.substring(0, sw.indexOf(" ")));
        } else {
            dtimp = 10.;
        }
        n0 = n0 * (int) Math.round(10. * dtimp);
        dat = new int[n0];
        tim0 = 0.;
        tim = 0.;
        n = 0;

        if (thNo == 1) {
            run1();
        } else if (thNo == 2) {
            run2();
        } else if(thNo == 3) {
            run3();
        }

    }


    // 録音用Thread
    public void run1() {
        int cnt = 0, idx0 = 0, i = 0, val0 = 0;
        setZoomReset();

        mes = "録音中: " + strIn;
        repaint();
        out = new ByteArrayOutputStream();

        try {
            // Runs until soundStop (or the auto-stop check) sets rFlag to 0; while paused it polls
            // every 100 ms.
            while (rFlag != 0) {
                if (rFlag == 2) {  // 一時停止
                    try {
                        thR.sleep(100);
                    } catch (InterruptedException e) {}
                    continue;
                }
                // Microphone and MIDI sources read from tLine, which blocks until the buffer
                // fills. Generated waves read the prepared stream, sleeping 100 ms per buffer for
                // pacing, and stop when it ends.
                if (iFlag == 0 || iFlag > 7) {
                    i = tLine.read(buf, 0, buf.length);
                } else {
                    i = iStream.read(buf, 0, buf.length);
                    if (i < 0) {
                        soundStop();
                        break;
                    }
                    try {
                        thP.sleep(100);
                    } catch (InterruptedException e) {}

                }

                // Muting zeroes the bytes before they are stored, so the recording itself holds
                // silence.
                if (mFlag == 2) {
                    for (int j = 0; j < i; j++) {
                        buf[j] = 0;
                    }
                }
                cnt++;
                // The MIDI chord starts once, after the first buffer has been read, and keeps
                // sounding while the line records.
                if (iFlag > 7 && cnt == 1) {
                    MIDInoteOn(1);
                }
                if (i >= 0) {
                    out.write(buf, 0, i);
                    // When dat is full the plot restarts at index 0 and its time range starts at
                    // the current time.
                    if (n >= n0) {
                        n = 0;
                        tim0 = tim;
                    }
                    int amp = 0;
                    for (int j = 0; j < i; j += frameSize) {
                        if (bigEndian) {
                            val0 = ((short)buf[j] << 8) | (buf[j+1] & 0x00FF);
                        } else {
                            val0 = ((short)buf[j+1] << 8) | (buf[j] & 0x00FF);
                        }
                        if (n >= n0) break;
                        dat[n] = val0;
                        n++;
                        amp += Math.abs(val0);
                    }
                    // Auto stop: the mean absolute first-channel sample of this buffer is checked
                    // once more than 5 s have passed; e.g. param1 = 500 and a mean of 300 at 5.1 s
                    // stops recording.
                    if (param1 > 0 && i >= frameSize) {
                        amp = amp / (i/frameSize);
                        if (tim > 5.0 && amp < param1) {
                            soundStop();
                        }
                    }
                    val = val0;
                    tim += dtim;
                    repaint();
                }
            }
            out.close();
        } catch (Exception e) {
            errMes(e, 2);
        }

        // The finished recording is saved to test.wav when file I/O is checked.
        if (chkF.isSelected()) fileWrite(0);

        if (iFlag > 7) MIDInoteOn(0);

        mes = "録音終了: " + strIn;
        rFlag = 0;
        thNo = 0;
        btnR.setBackground(col[rFlag]);
    }


    // 再生用Thread
    public void run2() {
        int cnt = 0, idx0 = 0, i = 0, val0 = 0;
        setZoomReset();

        mes = "再生中: "+strIn;
        repaint();


        try {
            // Continues while data remains or playback is paused, and ends at once when pFlag
            // becomes 0.
            while ((!(i == -1) || pFlag ==2) && pFlag != 0) {
                if (pFlag == 2) {
                    try {
                        thP.sleep(100);
                    } catch (InterruptedException e) {}
                    continue;
                }

                i = iStream.read(buf, 0, buf.length);

                if (mFlag == 2) {
                    for (int j = 0; j < i; j++) {
                        buf[j] = 0;
                    }
                }
                cnt++;
                if (i >= 0) {
                    // Analysis mode only plots and sends nothing to the line; volume scaling is
                    // skipped at 100 % or while muted, since muted bytes are already zero.
                    if (!chkW.isSelected()) {
                        if (vol == 100 || mFlag != 0) {
                        } else {
                            adjVol(buf, i);
                        }
                        sLine.write(buf, 0, i);
                    }
                    if (n >= n0) {
                        n = 0;
                        tim0 = tim;
                    }
                    for (int j = 0; j < i; j += frameSize) {
                        if (bigEndian) {
                            val0 = ((short)buf[j] << 8)
                                   | (buf[j+1] & 0x00FF);
                        } else {
                            val0 = ((short)buf[j+1] << 8)
                                   | (buf[j] & 0x00FF);
                        }
                        if (n >= n0) break;
                        dat[n] = val0;
                        n++;
                    }
                    val = val0;
                    tim += dtim;
                    repaint();
                }
                // When dat has filled, or the stream ended with samples shown, analysis mode calls
                // soundPlay, which moves pFlag from 1 to 2 and pauses here until play is pressed
                // again.
                if (n<dat.length && !(i == -1 && n > 0)) continue;
                if (!chkW.isSelected()) continue;
                soundPlay();
            }
            // drain() waits for queued audio to finish before the line closes.
            sLine.drain();
            sLine.close();
            iStream.close();
            mes = "再生終了: "+strIn;
            repaint();
        } catch (Exception e) {
            errMes(e, 3);
        }

        setEnabled(true);
        pFlag = 0;
        thNo = 0;
        btnP.setBackground(col[pFlag]);
    }


    // 任意波再生用Thread
    public void run3() {
        System.out.println("+++ run3() +++");

        int cnt = 0, idx0 = 0, i = 0, val0 = 0;
        // This thread is started from soundWave rather than soundPlay, so it sets the playing
        // state and button colour itself.
        pFlag = 1;
        setZoomReset();
        setEnabled(false);
        btnP.setEnabled(true);
        btnP.setBackground(col[pFlag]);

        mes = "実時間再生中: 任意波形";
        repaint();


        try {
            setAudioFormat(1.0f);
            getFormat();
            setLabFv();
            sLine = (SourceDataLine)AudioSystem.getLine(
                new DataLine.Info(SourceDataLine.class, aFormat));
            sLine.open(aFormat);
            sLine.start();

            // Each pass re-reads the point count, series length and mode from wform, so edits in
            // the window are heard in the next chunk; it waits while paused or with fewer than two
            // points.
            while (pFlag != 0) {
                np = wform.getNp();
                npa = wform.getNpa();
                lMode = wform.getLmode();

                if (pFlag == 2 || np<2) {
                    try {
                        thP.sleep(100);
                    } catch (InterruptedException e) {}
                    continue;
                }

                // Fills buf with about 0.1 s of wave that continues the phase ts.
                makeAudioData(1);
                i = buf.length;
                if (mFlag == 2) {
                    for (int j = 0; j < i; j++) {
                        buf[j] = 0;
                    }
                }
                if (i >= 0) {
                    if (vol != 100 && mFlag ==0) {
                            adjVol(buf, i);
                    }
                    // write() blocks while the line's buffer is full, which paces this loop to
                    // real time.
                    sLine.write(buf, 0, i);
                    if (n >= n0) {
                        n = 0;
                        tim0 = tim;
                    }
                    for (int j = 0; j < i; j += frameSize) {
                        if (bigEndian) {
                            val0 = ((short)buf[j] << 8)
                                   | (buf[j+1] & 0x00FF);
                        } else {
                            val0 = ((short)buf[j+1] << 8)
                                   | (buf[j] & 0x00FF);
                        }
                        if (n >= n0) break;
                        dat[n] = val0;
                        n++;
                    }
                    val = val0;
                    tim += dtim;
                    repaint();
                }
            }

            sLine.drain();
            sLine.close();
            mes = "実時間再生終了: 任意波形";
            repaint();
        } catch (Exception e) {
            errMes(e, 8);
        }

        setEnabled(true);
        pFlag = 0;
        thNo = 0;
        btnP.setBackground(col[pFlag]);
    }


    // Audio InputStream format settings
    public void setAudioFormat(float sp) {
        // Both rates are scaled by |sp|, so reverse (−1) plays at the normal rate; e.g. 2× at
        // 44100 Hz gives 88200 Hz over the same bytes.
        float spd = Math.abs(sp);
        aFormat = new AudioFormat(encoding, sampleRate0*spd, sampleSizeInBits, channels,
                                          frameSize, frameRate0*spd, bigEndian);
    }


    // GUI処理中のGUI操作禁止
    public void setEnabled(boolean b) {
        // This declaration hides Component.setEnabled without calling super, so it toggles only
        // these controls; stop, mute, volume, dump-free analysis buttons and chkP stay usable
        // during a run.
        btnR.setEnabled(b);
        btnP.setEnabled(b);
        btnD.setEnabled(b);
        cbCh.setEnabled(b);
        cbSR.setEnabled(b);
        cbEn.setEnabled(b);
        cbIn.setEnabled(b);
        cbChord.setEnabled(b);
        cbHz.setEnabled(b);
        cbSP.setEnabled(b);
        chkW.setEnabled(b);
        cbWt.setEnabled(b);
        chkD.setEnabled(b);
        chkF.setEnabled(b && appletMode == 0);
    }


    // コンボボックスの選択から録音フォーマットを設定
    public void setFormat(ItemEvent ie) {

        // Format changes are ignored while recording or playing.
        if (rFlag >0 || pFlag >0) return;
        Object source = ie.getSource();

        if (source == cbCh) {
            // frameSize follows the channel count, e.g. mono: 16 × 1 / 8 = 2 bytes.
            channels = 2 - cbCh.getSelectedIndex();
            frameSize = sampleSizeInBits * channels / 8;
        }

        if (source == cbSR) {
            sampleRate = sRate[cbSR.getSelectedIndex()];
            // The base rates are set too, since setAudioFormat builds the format from them.
            sampleRate0 = sampleRate;
            frameRate = sampleRate;
            frameRate0 = frameRate;
        }

        if (source == cbEn) {
            if (cbEn.getSelectedIndex() == 0) {
                bigEndian = false;
            } else {
                bigEndian = true;
            }
        }

        if (source == cbSP) {
            speed = pSpeed[cbSP.getSelectedIndex()];
        }

        setLabFv();
    }


    // GUIオプションを初期化
    public void setInit() {
        // Restores the idle state after a failed start.
        pFlag = 0;
        rFlag = 0;
        btnR.setBackground(col[rFlag]);
        btnP.setBackground(col[pFlag]);
        setEnabled(true);
    }


    // 録音フォーマットを表示
    public void setLabFv() {
        for (int i = 0; i < aFh.length; i++) {
            labFv[i].setText("");
        }
        // The four encodings compared here are the only ones given a label; the other fields are
        // shown as numbers.
        if (encoding == AudioFormat.Encoding.ALAW){
             labFv[0].setText("a-law");
        }
        if (encoding == AudioFormat.Encoding.ULAW) {
             labFv[0].setText("μ-law");
        }
        if (encoding == AudioFormat.Encoding.PCM_SIGNED) {
             labFv[0].setText("符号付きPCM");
        }
        if (encoding == AudioFormat.Encoding.PCM_UNSIGNED) {
             labFv[0].setText("符号なしPCM");
        }
        labFv[1].setText("" + (int)sampleRate);
        labFv[2].setText("" + sampleSizeInBits);
        labFv[3].setText("" + channels);
        labFv[4].setText("" + frameSize);
        labFv[5].setText("" + (int)frameRate);
        if (bigEndian) {
             labFv[6].setText("big Endian");
        } else {
             labFv[6].setText("little Endian");
        }
    }


    // ツールチップテキスト設定
    public void setToolTipText() {
        btnR.setToolTipText("rec/pause/restart： 録音/一時停止/再ｽﾀｰﾄ");
        btnP.setToolTipText("play/pause/restart： 再生/一時停止/再ｽﾀｰﾄ");
        btnS.setToolTipText("stop： 録音・再生の停止");
        btnV.setToolTipText("volume： 再生時のﾎﾞﾘｭｰﾑ");
        btnM.setToolTipText("mute： 録音/再生時の消音");
        btnD.setToolTipText("dump： 音声ﾃﾞｰﾀを16進でﾀﾞﾝﾌﾟ");
        btnF.setToolTipText("波形の周波数分析（フーリエ変換）を行う");
        btnG.setToolTipText("波形から声紋（ｽﾍﾟｸﾄﾛｸﾞﾗﾑ）を作成");
        chkD.setToolTipText("規則波再生時の減衰の有無");
        chkW.setToolTipText("再生時に一定時間毎に自動停止");
        chkF.setToolTipText("音声ﾃﾞｰﾀをﾌｧｲﾙに出力 / ﾌｧｲﾙから入力(test.wav)");
        cbIn.setToolTipText("録音時の音源（通常の録音／規則波／任意波形／楽器音）");
        cbCh.setToolTipText("チャネル数（stereo: 2  mono:1）");
        cbSR.setToolTipText("録音時のｻﾝﾌﾟﾘﾝｸﾞﾚｰﾄ");
        cbEn.setToolTipText("エンディアン：データの格納順序");
        cbWt.setToolTipText("波形解析時の時間間隔");
        cbHz.setToolTipText("規則波または楽器音の周波数。音名入力(G3, D5#, Abなど)も可");
        cbSP.setToolTipText("再生スピード");

        // Also loads the chord for the current selection, which is why the item listener calls
        // this after each change.
        ichord = cbChord.getSelectedIndex();
        if (ichord > 0) {
            chord = chordL.getChord(ichord -1);
            String chstt = "和音： ﾙｰﾄ(根音)";
            // The tooltip lists the semitone offsets of the notes after the root.
            for (int i = 1; i < chord[0]; i++) {
                chstt = chstt + " + " + chord[i+1];
            }
            cbChord.setToolTipText(chstt);
        } else {
            chord[0] = 1;
            chord[1] = 0;
            cbChord.setToolTipText("規則波または楽器音を単音 / 和音で鳴らす");
        }
    }


    // グラフのズーム設定
    public void setZoom(int iz, int y) {
        // The button row comes from y / zdy.
        int zIndex = y / zdy;
        if (zIndex == 0) setZoomY(iz); // Y軸拡大
        if (zIndex == 1) setZoomX(iz, w/2); // X軸方向
        if (zIndex == 2) setZoomAuto(); // 自動スケーリング
        if (zIndex == 3) setZoomReset(); // リセット
    }

    // グラフのズーム設定
    public void setZoom(MouseEvent me) {
        int x = me.getX();
        int y = me.getY();
        int iz = 1;
        // A right click reverses the step; a positive step raises the Y exponent (larger ymax,
        // smaller trace) and lowers the X exponent.
        if (me.getButton() == MouseEvent.BUTTON3) iz = -1;

        // Clicks on the zoom buttons go to setZoom(int,int); elsewhere the upper half changes the
        // Y scale and the lower half the X scale, centred on the click.
        if (x >= w - zdx && y <= 4 * zdy) {
            setZoom(iz, y);
        } else if (y < h / 2) {
            setZoomY(iz); // Y軸拡大
        } else {
            setZoomX(iz, x); // X軸方向
        }
        repaint();
    }

    public void setZoom(MouseWheelEvent mw) {
        int x = mw.getX();
        int y = mw.getY();
        // The wheel's rotation count is used as the step, so its sign sets the direction.
        int iz = mw.getWheelRotation();

        if (x >= w - zdx && y <= 4 * zdy) {
            setZoom(iz, y);
        } else if (y < h / 2) {
            setZoomY(iz); // Y軸拡大
        } else {
            setZoomX(iz, x); // X軸方向
        }
        repaint();
    }


    // 適切なスケーリング
    public void setZoomAuto() {
        // Picks the smallest ymax of the form 10000 × 10^(k/10), k from −20 to 5, that is at least
        // valmax; e.g. valmax 3000: k = −6 gives 2512, too small, so k = −5 gives 3162.
        isfx = 0;
        sfx = 1.;
        isfy = -20;
        for (isfy = -20; isfy <= 5; isfy++) {
            sfy = Math. pow(10., isfy / 10.);
            if (Math.round(10000*sfy) >= valmax) break;
        }
        ymax = (int) Math.round(10000 * sfy);
    }


    // ズームをリセット
    public void setZoomReset() {
        isfx = 0;
        sfx = 1.;
        xc = dx;
        ic = 0;
        isfy = 0;
        sfy = 1.;
        ymax = 10000;
    }


    // X軸方向のズームに必要なパラメータの設定
    public void setZoomX(int iz, int x) {
        // Finds the sample under x by inverting the plot formula, updates ic, then sets xc = x, so
        // that sample stays under the pointer as the scale changes; the exponent is kept in 0..30,
        // a factor of 1 to 1000.
        if (n <= 0) return;
        ic = ic + (int) Math.round((x - xc)*(n0 - 1.)/(w - 2 * dx)/sfx);
        isfx = isfx - iz;
        if (isfx < 0) isfx = 0;
        if (isfx > 30) isfx = 30;
        sfx = Math. pow(10, isfx / 10.);
        xc = x;
    }


    // Y軸方向のズームに必要なパラメータの設定
    public void setZoomY(int iz) {
        // The exponent is kept in −20..5, so ymax runs from 100 to 31623.
        isfy += iz;
        if (isfy < -20) isfy = -20;
        if (isfy > 5) isfy = 5;
        sfy = Math. pow(10, isfy / 10.);
        ymax = (int)Math.round(10000 * sfy);
    }


    // データダンプ
    public void soundDump() {
        // Converts the current out to WAV bytes in ifile and opens the dump window; the real-time
        // arbitrary wave has no stored data and is refused.
        if (iFlag == 7) {   // 任意波形(RTP)の出力は不可
            errMes(null, 10);
        } else {
            ifile = new ByteArrayOutputStream();
            fileWrite(1);
            new AudioDataDump(strIn, ifile, appletMode, jfr);
        }
    }


    // 周波数分析
    public void soundFreq() {
        // Requires analysis mode, a paused playback and more than 128 plotted samples; the
        // displayed samples and their time span go to the FFT window.
        if (!chkW.isSelected() || pFlag != 2 || n <= 128) {
            errMes(null, 7);
        } else {
            new FourierFFT(n, dat, valmax, tim-tim0, NMAX1, jfr);
        }
    }


    // ミュート
    public void soundMute() {
        // Flips 0 and 2, the values the workers test and that index col.
        mFlag = 2 - mFlag;
        btnM.setBackground(col[mFlag]);
    }


    // 再生
    public void soundPlay() {
        // For the real-time source, play goes through soundWave(0), which starts run3. Otherwise
        // each press cycles pFlag 0 → 1 → 2 → 1, and only the first press, with no thread running,
        // builds the stream and starts run2.
        if (iFlag == 7 && pFlag == 0) {
            soundWave(0);
            return;
        }
        if (pFlag == 0) {
            pFlag = 1;
        } else if (pFlag == 1) {
            pFlag = 2;
        } else if (pFlag == 2) {
            pFlag = 1;
        }
        setEnabled(false);
        btnP.setEnabled(true);
        btnP.setBackground(col[pFlag]);

        if (thNo > 0) return;
        try {
            // 音源の決定
            strIn = (String)cbIn.getSelectedItem();


            // With file I/O checked, test.wav is opened. Unless reversing, its stream is played
            // directly; in every other case the bytes come from out.
            if (chkF.isSelected()) {
                // test.wavの再生
                fileRead();
                strIn = "test.wav";

            }

            if (!chkF.isSelected() || speed == -1.0f) {
                byte[] byteArray = out.toByteArray();
                // The reversal works on the array copied out of out, so the stored recording keeps
                // its order.
                if (speed == -1.0f) reverseAudio(byteArray);
                ByteArrayInputStream byteArrayIn =
                    new ByteArrayInputStream(byteArray);
                setAudioFormat(1.0f);
                iStream = new AudioInputStream(byteArrayIn, aFormat,
                    byteArray.length/aFormat.getFrameSize());
            }
            // A changed speed rebuilds the format with scaled rates and copies them back, so run()
            // sizes each buffer as 0.1 s of the faster or slower playback.
            if (speed != 1.0f) {
                setAudioFormat(speed);
                getFormat();
            }


            setLabFv();
            sLine = (SourceDataLine)AudioSystem.getLine(
                new DataLine.Info(SourceDataLine.class, aFormat));
            sLine.open(aFormat);
            sLine.start();
        } catch (Exception e) {
            errMes(e, 1);
            setInit();
            return;
        }
        // スレッドを開始
        thP = new Thread(worker);
        thNo = 2;
        thP.start();
    }


    // 録音
    public void soundRecord() {
        // The real-time arbitrary wave cannot be recorded; recording also turns analysis mode off.
        if (iFlag == 7) return;
        if (rFlag == 0) {
            rFlag = 1;
        } else if (rFlag == 1) {
            rFlag = 2;
        } else if (rFlag == 2) {
            rFlag = 1;
        }
        setEnabled(false);
        chkW.setSelected(false);
        btnR.setEnabled(true);
        btnR.setBackground(col[rFlag]);


        // Later presses only toggle pause through rFlag, read by the running run1.
        if (thNo > 0) return;

        // The arbitrary wave takes its current settings from the window before generation.
        if (iFlag == 6) {
            np = wform.getNp();
            npa = wform.getNpa();
            lMode = wform.getLmode();
        }
        try {
            // 音源の決定
            strIn = (String)cbIn.getSelectedItem();

            setAudioFormat(1.0f);
            getFormat();
            setLabFv();

            // Generated sources first build 10 s of data in out, then read it through a stream
            // made from a copy of those bytes, so run1 can collect it into a fresh out like a
            // recording.
            if (iFlag > 0 && iFlag < 8)  {
                makeAudioData(0);
            }


            if (iFlag == 0 || iFlag > 7) {
                AudioPermission ap = new AudioPermission("record");
                System.out.println(ap.toString());

                tLine = (TargetDataLine) AudioSystem.getLine(
                    new DataLine.Info(TargetDataLine.class, aFormat));
                tLine.open(aFormat);
                tLine.start();
            } else {
                byte[] byteArray = out.toByteArray();
                ByteArrayInputStream byteArrayIn =
                    new ByteArrayInputStream(byteArray);
                setAudioFormat(1.0f);
                iStream = new AudioInputStream(byteArrayIn, aFormat,
                    byteArray.length/aFormat.getFrameSize());
            }



        } catch (Exception e) {
            errMes(e, 0);
            setInit();
            return;
        }
        // スレッドを開始
        thR = new Thread(worker);
        thNo = 1;
        thR.start();

    }

    // 声紋の生成
    public void soundSpec() {
        // More than NMAX1 samples are needed; below 5 × NMAX1 the size drops to NMAX1/4, e.g. n =
        // 10000 uses 1024. The sample count is passed negated, unlike in soundFreq.
        if (n > NMAX1) {
            int nmax1 = NMAX1;
            if (n < NMAX1 * 5) nmax1 = NMAX1 / 4;
            new FourierFFT(-n, dat, valmax, tim-tim0, nmax1, jfr);
        } else {
            errMes(null, 9);
        }
    }


    // 停止
    public void soundStop() {
        // Clearing rFlag ends run1's loop; for microphone and MIDI sources the input line is
        // stopped and closed too. For playback, clearing pFlag ends run2 or run3. thNo is reset so
        // the next press can start a new thread.
        if (rFlag > 0) {
            mes = "録音終了: "+strIn;
            repaint();
            rFlag = 0;
            btnR.setBackground(col[rFlag]);
            if (iFlag == 0 || iFlag > 7) {
                tLine.stop();
                tLine.close();
            }
        } else if (pFlag > 0) {
            pFlag = 0;
        }
        setEnabled(true);
        thNo = 0;
    }


    // 音源の選択と任意波形ウィンドウの表示
    public void soundWave(int i) {

        // 音源の決定
        iFlag = cbIn.getSelectedIndex();
        // Argument 0 or 10 opens the arbitrary-wave window for sources 6 and 7, creating it on
        // first use with the shared point arrays. Only 0, the combo action, with source 7 and
        // nothing playing, also starts run3 on thP.
        if ((iFlag == 6 || iFlag == 7) && i % 10 == 0) {
            ts = 0;
            if (wform == null) {
                wform = new WaveForm(NPMAX, np, lMode, wf, q1, q2, param0, amp, jfr);
            } else {
                wform.setVisible(true);
            }
            if (iFlag == 7 && i == 0 && pFlag == 0) {
                chkW.setSelected(false);
                thP = new Thread(worker);
                thNo = 3;
                thP.start();
            }
        }
        // Any other source hides the waveform window if it exists.
        if (iFlag != 6 && iFlag != 7) {
            if (wform != null) wform.setVisible(false);
        }
    }


    /**
     * Green border with blue text, used for the format value labels.
     */
    public void setBF1(JLabel jl) {
        jl.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
        jl.setForeground(Color.BLUE);
    }

    /**
     * Green border only, used for the format heading labels.
     */
    public void setBF2(JLabel jl) {
        jl.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
    }

}
