/*
 * Provides a modal dialog that Fourier-transforms integer sound samples and draws the results. In
 * analysis mode it plots the waveform, the magnitude spectrum and a table of bins. In voiceprint
 * mode it slides a half-overlapping window along the samples and paints a sonagram. Either an
 * iterative radix-2 FFT or a plain DFT can be chosen. dataIN must run before calc, because it sets
 * N and f0. calc then starts a timer thread and a worker thread on this same Runnable; they
 * coordinate through the volatile runFlag and stopFlag fields and the th1 reference.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.border.Border;

// 周波数分析 - Fourier変換 / 高速version
class FourierFFT extends JDialog implements Runnable{
	/**
	 * kind is 0 for spectrum analysis and 1 for voiceprint generation; num is the sample count
	 * taken from the absolute value of the constructor's first argument.
	 */
	int kind, num, dat[], vmax;
	double dtimp;
	/**
	 * In voiceprint mode this becomes the window length N, so it is expected to be a power of two.
	 */
	int NMAX1;
	JFrame jfr = new JFrame();
	/**
	 * Serves both as the Runnable for the two threads and as the parent component for message
	 * dialogs.
	 */
	FourierFFT pf = this;
	Thread th1 = null, th2 = null;
	int thNo = 1;
	JPanel p1 = new JPanel();
	JLabel lab1 = new JLabel("データ数 N", JLabel.CENTER);
	JLabel lab1N = new JLabel("", JLabel.CENTER);
	JButton btnCalc = new JButton("周波数分析計算");
	JButton btnStop = new JButton("計算中止");
	JRadioButton rbFFT = new JRadioButton("高速ﾌｰﾘｴ変換", true);
	JRadioButton rbDFT = new JRadioButton("通常ﾌｰﾘｴ変換");
	JLabel lab3h = new JLabel("処理時間（sec）", JLabel.CENTER);
	JLabel lab3v = new JLabel("0.000", JLabel.CENTER);
	JLabel lab5 = new JLabel("最大表示周波数", JLabel.CENTER);
	Object item5[] = {"400 Hz", "1000 Hz", "2000 Hz", "4000 Hz", "10000 Hz", "20000 Hz"};
	JComboBox cb5 = new JComboBox(item5);
	JLabel lab6 = new JLabel("声紋表示色", JLabel.CENTER);
	Object item6[] = {"カラー A", "モノクロ A", "カラー B", "モノクロ B"};
	JComboBox cb6 = new JComboBox(item6);
	JPanel p2 = new JPanel();
	JPanel p21 = new JPanel();
	JPanel p22 = new JPanel();
	JPanel p3 = new JPanel();
	JLabel lab41 = new JLabel(".　.　. 周波数スペクトル F(k) .　.　.", JLabel.CENTER);
	JTextArea ta = new JTextArea(10, 20);
	long t0=0;
	/**
	 * Upper limit for N in analysis mode; the working arrays below are sized to it.
	 */
	int NMAX = 131072;  // 最大２の冪乗
	/**
	 * When M is above 0, calcFourier also rebuilds a low-passed signal into f1, keeping only bins
	 * whose index is within M/2 of zero or of N.
	 */
	int N=128, M=0;  // データ数、取り出し数
	double [] f0 = new double[NMAX];
	double [] fi = new double[NMAX];
	double [] f1 = new double[NMAX];  // f0の逆ﾌｰﾘｴ変換（カットオフ周波数f0以上の振幅==0）
	double [] Fr = new double[NMAX];  // ﾌｰﾘｴ変換結果 実数部
	double [] Fi = new double[NMAX];  // ﾌｰﾘｴ変換結果 虚数部
	double [] Fa = new double[NMAX];  // 周波数スペクトル F(k) の大きさ
	/**
	 * Voiceprint grid, one row per window and one column per bin, holding intensities from 0 to
	 * 255.
	 */
	int [][] sp;
	int kend=0;
	/**
	 * fmax scales the waveform plot and is set from vmax; Fmax is the largest magnitude among the
	 * lower N/2 bins and scales the spectrum plot.
	 */
	double fmax=1, Fmax=1;  // F:最大値
	int kmax=0;  // F最大値座標
	int maxHz=4000;  // 最大周波数
	/**
	 * runFlag is 0 when idle or stopped, 1 while computing and 2 after a finished run. stopFlag
	 * set to 1 asks the loops to quit. Both are read across threads.
	 */
	volatile int runFlag=0, stopFlag=0;
	/**
	 * Layout values are shared by both panels; each panel's paint sets w2 and h2 just before
	 * drawing.
	 */
	int w2, h2, x0, y0, dx, dy, w, h;
	int xpos21=0, xpos22=0;
	Color [] cc = new Color[] {Color.RED, Color.BLUE, Color.GREEN, Color.ORANGE};
	DecimalFormat df1 = new DecimalFormat("0.0");
	DecimalFormat df2 = new DecimalFormat("0.00");
	DecimalFormat df3 = new DecimalFormat("0.000");
	DecimalFormat df6 = new DecimalFormat("0.000000 ");
	Border border1, border2;

	//------------------------------------------------------------------
	public FourierFFT(
						int signedNum,  	// データ数 (kind 指定に符号利用)
						int [] dat, 		// データ
						int vmax, 			// 振幅最大値
						double dtimp, 		// データ全体の時間（秒）
						int   nmax1,		// データ最大数（音声合成時のみ使用）
						JFrame jfr)
	{
		// The dialog is modal, so setVisible(true) at the end of the constructor blocks until it
		// is closed, after the first calculation has been started.
		super(jfr, "周波数分析（Fourier変換）", true);
		setSize(780, 500);
		setLocationRelativeTo(pf);

		// 音声合成 指定のときは signedNum に 負号 をつけて呼び出す
		kind = 0;  // 周波数分析
		// A negative sample count is how callers select voiceprint mode.
		if (signedNum < 0) {  // 音声合成
			kind = 1;
			setTitle("声紋生成（Fourier変換）");
			btnCalc.setText("声紋生成計算");
			setSize(780, 350);
			setResizable(false);
		}
		num = Math.abs(signedNum);
		this.dat = dat;
		this.vmax = vmax;
		this.dtimp = dtimp;
		this.NMAX1 = nmax1;
		this.jfr = jfr;

		Container contentPane = getContentPane();
		contentPane.setLayout(new BorderLayout());
		border1 = BorderFactory.createLineBorder(Color.GREEN, 1);
		border2 = BorderFactory.createLineBorder(Color.ORANGE, 2);

		// 上部 1 (コマンド部)
		if (kind == 0) p1.setLayout(new GridLayout(2, 5));
		else		   p1.setLayout(new GridLayout(2, 6));
		// GridLayout fills row by row, so the add order decides placement: titles and buttons go
		// on the first row, their values on the second, and voiceprint mode gets an extra column
		// for the colour choice.
		p1.add(lab1); setBF1(lab1);
		p1.add(rbFFT);  rbFFT.setBackground(new Color(0xccffcc));
		p1.add(btnCalc);
		p1.add(lab3h); setBF1(lab3h);
		p1.add(lab5);  setBF1(lab5);
		if (kind == 1) { p1.add(lab6);  setBF1(lab6); }
		p1.add(lab1N); setBF1(lab1N);
		lab1N.setToolTipText("元ﾃﾞｰﾀ数 ―＞ 計算に使用したﾃﾞｰﾀ数");
		p1.add(rbDFT); rbDFT.setBackground(new Color(0xccffcc));
		p1.add(btnStop); btnStop.setForeground(Color.RED);
		p1.add(lab3v); setBF1(lab3v);
		// Index 3 is "4000 Hz", which matches the initial maxHz. The item listener is attached
		// later, so this call does not reparse it.
		p1.add(cb5);   cb5.setSelectedIndex(3);
		if (kind == 1) p1.add(cb6);
		ButtonGroup group = new ButtonGroup();
		group.add(rbFFT); group.add(rbDFT);
		contentPane.add(p1, BorderLayout.NORTH);
		p1.setBorder(border2);

		// 下部 (出力部)
		if (kind == 0) p2.setLayout(new GridLayout(2, 1));
		else 		   p2.setLayout(new GridLayout(1, 2));
		// 左部：x-t graph
		p21 = new JPanel(){	//ﾊﾟﾈﾙの大きさが変更された場合
			// Stores the panel size in the shared fields before drawing, so the drawing adapts
			// whenever the panel is resized.
			public void paint(Graphics g){
				super.paint(g);
				w2 = getWidth();
				h2 = getHeight();
				paint21(g);		
			}
		};
		p2.add(p21);
		p21.setBorder(border2);
		// 右部：下段左側
		p22 = new JPanel(){	//ﾊﾟﾈﾙの大きさが変更された場合
			public void paint(Graphics g){
				super.paint(g);
				w2 = getWidth();
				h2 = getHeight();
				paint22(g);		
			}
		};
		p2.add(p22);
		p22.setBorder(border2);
		contentPane.add(p2);
		// 下部左部：右側
		if (kind == 0) {
			p3.setLayout(new BorderLayout());
			p3.add(lab41, BorderLayout.NORTH);
			setBF1(lab41);
			ta.setFont(new java.awt.Font("Monospaced", java.awt.Font.PLAIN, 15));
			ta.setBackground(new Color(0xffffcc));
			p3.add(new JScrollPane(ta));
			contentPane.add(p3, BorderLayout.EAST);
		}
		// event listner
		ActionListener li = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Every registered action clears runFlag, including the radio buttons. Switching
				// transform type therefore hides the old spectrum until the next calculation
				// finishes.
				runFlag = 0;
				Object src = e.getSource();
				if (src == btnCalc) {
					calc();
				}
				else if (src == btnStop) {
					// Only raises the flag; the transform loops and setFourier poll it and return
					// early.
					stopFlag = 1;
				}
			}
		};
		btnCalc.addActionListener(li);
		btnStop.addActionListener(li);
		rbDFT.addActionListener(li);
		rbFFT.addActionListener(li);
		ItemListener ili = new ItemListener(){
			public void itemStateChanged(ItemEvent e){
				// A combo change fires both DESELECTED and SELECTED, so only the selection is
				// handled.
				if (e.getStateChange() == ItemEvent.DESELECTED) return;
				if (e.getSource() == cb5){
					String str = (String)cb5.getSelectedItem();
					// Takes the text before the space, so "1000 Hz" becomes 1000.
					maxHz = Integer.parseInt(str.substring(0, str.indexOf(" ")));
				}
				repaint();
			}
		};
		cb5.addItemListener(ili);
		cb6.addItemListener(ili);
		p21.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				// The cursor readout exists only in analysis mode.
				if (kind == 0) { xpos21 = e.getX();  repaint(); }
			}
		});
		p22.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseMoved(MouseEvent e) {
				if (kind == 0) { xpos22 = e.getX();  repaint(); }
			}
		});

		// 初期計算
		dataIN();
		calc();

		repaint();
		setVisible(true);
	}

	//------------------------------------------------------------------
	// 計算ﾒｲﾝ
	public void calc() {
		// calc starts th1 as the elapsed-time refresher, then waits 100 ms before starting th2 as
		// the worker. Because th1 is assigned before th2 starts, run can tell the two roles apart.
		// The static sleep pauses the calling thread, not th1.
		thNo = 1;
		th1 = new Thread(pf);
		th1.start();
		try{ th1.sleep(100); }catch(InterruptedException e){}
		thNo = 2;
		th2 = new Thread(pf);
		th2.start();
	}
	
	// Fourier変換 実行
	public void calcFourier() {

		// Clamps the cutoff count so the bin filter never keeps more than N bins.
		if (M > N) M = N;
		// ﾌｰﾘｴ変換 (f0 ---> F)
		if (rbDFT.isSelected()) {  // dft
			dft(N, f0, Fr, Fi);
			if (M > 0) idft(N, M, f1, Fr, Fi);
		}
		else {  // fft
			double [] rev_r = new double[N];  // FFT用配列 (ﾋﾞｯﾄ反転後)
			double [] rev_i = new double[N];
			double [] f1i = new double[N];  // f1 の虚数部
			int k1=0, j1=N;
			// Counts halvings; N is a power of two, so for N = 512 this gives k1 = 9 stages.
			while (j1 != 1) { j1 /= 2;  k1++; }  // k1 = log2(N)
			// With M equal to N the zeroing test k1 > N/2 && k1 < N/2 never holds, so this only
			// puts the samples into bit-reversed order for the FFT.
			bit_reverse(N, N, k1, f0, fi, rev_r, rev_i);
			fft(N, k1, rev_r, rev_i, Fr, Fi);
			if (M > 0) {
				// Reuses the reorder step as a low-pass filter. For N = 8 and M = 4, bins 3, 4 and
				// 5 are zeroed and bins 0, 1, 2, 6 and 7 are kept. This runs before the division
				// by N below, and ifft itself divides by N, so f1 comes out in sample units.
				bit_reverse(N, M, k1, Fr, Fi, rev_r, rev_i);  // M < N のときに対処（カットオフ周波数以上を０に）
				ifft(N, k1, rev_r, rev_i, f1, f1i);
			}
		}
		// Fの計算
		Fmax = 0;  kmax = 0;
		for (int k=0; k<N; k++) {
			// Scales the spectrum by 1/N to amplitude per bin. The peak search covers only k < N/2
			// because real input gives a mirrored upper half. Ties keep the lower k, and an
			// all-zero input leaves kmax at 0.
			Fr[k] /= N;
			Fi[k] /= N;
			Fa[k] = Math.sqrt(Fr[k]*Fr[k] + Fi[k]*Fi[k]);
			if ((k<N/2) && (Fa[k]>Fmax)) { Fmax=Fa[k];  kmax=k; }  // 最大値
		}
		if (kind == 0) System.out.println("fmax="+fmax+"  Fmax="+Fmax);
	}
	
	//------------------------------------------------------------------
	// 計算用データの取り込み
	public void dataIN() {
		f0 = new double[num];  // f0
		fmax = vmax;		
		if (kind == 0) {  // for 周波数分析
			N = 128;  // 2の乗数：128から6桁を要求数
			int jk = 7;
			while ((num >= 2*N) && (N < NMAX)) { N *= 2;  jk ++; }
			for (int k=0; k<num; k++) f0[k] = (double)dat[k];
			lab1N.setText(""+num+"  －＞  "+N);
		}
		else {  // for 音声合成
			N = NMAX1;
			lab1N.setText(""+num+" / "+N);
		}
		System.out.println("---dataIN--- num ="+num+"  N ="+N);
		repaint();
	}

	public void errMes(String mes) {
		JOptionPane.showMessageDialog(pf, mes, "error", JOptionPane.ERROR_MESSAGE);
	}
	
	// 大きさ最大の周波数スペクトルから基本周波数計算
	public double getF0() {
		// A peak at bin 0 has no left neighbour, and 0 is returned.
		if (kmax==0) return 0;  // 最大値点がデータ端を外れる？
		//============== 最小二乗によるズレ計算 ==================
		// 最大値近傍３点　以外の点を定数項y0に含め、（３点データと同じ意味）
		// y = a * x^2 + b * x + y0 を最小二乗法で解く
		int i1 = kmax-1, i2 = kmax, i3 = kmax+1;  // X
		double y1 = Fa[i1], y2 = Fa[i2], y3 = Fa[i3];  // y
		// These are the Lagrange denominators for the points kmax-1, kmax and kmax+1. Their values
		// are 2, -1 and 2, and a and b are the coefficients of the parabola through the three
		// magnitudes.
		int d1 = (i1-i2)*(i1-i3), d2 = (i2-i1)*(i2-i3), d3 = (i3-i1)*(i3-i2);
		double a = y1/d1 + y2/d2 + y3/d3;
		double b = -(y1*(i2+i3)/d1 + y2*(i1+i3)/d2 + y3*(i1+i2)/d3);
		// For magnitudes 1, 3, 1 around kmax = 10: a = 0.5 - 3 + 0.5 = -2, b = -(10.5 - 60 + 9.5)
		// = 40, so x = 10.
		double x = -b/2/a;  // 頂点のx座標
		// 周波数に直す
		long f0 = Math.round(x/dtimp*num/N);
		return f0;
	}
	
	// ﾌｰﾘｴ変換 (Re,Im) --> (Re,Im)
	public int fft(int N, int dn, double [] ReIN, double [] ImIN, double [] ReOUT, double [] ImOUT){
		double [] C = new double[N];
		double [] W = new double[N];
		double [] Re1 = new double[N];  // 作業用配列
		double [] Im1 = new double[N];
		double ss, Re, Im;
		if (kind == 0) System.out.println("+++ fft +++");
		for (int k=0; k<N; k++) { ReOUT[k]=0;  ImOUT[k]=0; }
		ss = 2*Math.PI/N;
		// L2 is the butterfly half-span, 1, 2, 4 and so on. L is N/(2*L2), so the twiddle angle
		// 2*pi*i*L/N equals pi*i/L2.
		int L = N/2;
		int L2 = 1;
		for (int k=0; k<N; k++) { Re1[k] = ReIN[k];  Im1[k] = ImIN[k]; }
		for (int k=1, i, m, j, ic; k<=dn; k++) {
			for (i=0; i<L2; i++) {
				C[i] = Math.cos(ss*i*L);  W[i] = Math.sin(ss*i*L);
			}
			m = 0;  j = 0;
			while (j < N) {
				ic = j % L2;
				if (m < L2) {
					// Multiplies the lower element by cos minus i*sin, the forward twiddle factor.
					Re = Re1[j+L2]*C[ic]+Im1[j+L2]*W[ic];
					Im = Im1[j+L2]*C[ic]-Re1[j+L2]*W[ic];
					Re1[j+L2]=Re1[j]-Re;  Re1[j]=Re1[j]+Re;
					Im1[j+L2]=Im1[j]-Im;  Im1[j]=Im1[j]+Im;
					m++;  j++;
				}
				else { j+=L2;  m=0; }
				if (stopFlag == 1) return 1;  // 計算中止されたとき
			}
			L=L/2;  L2=L2*2;
		}
		for (int k=0; k<N; k++) { ReOUT[k]=Re1[k];  ImOUT[k]=Im1[k]; }
		if (kind == 0) System.out.println("--- fft ---");
		return 0;
	}
	// 逆ﾌｰﾘｴ変換 (Re,Im) --> (Re,Im)
	public int ifft(int N, int dn, double [] ReIN, double [] ImIN, double [] ReOUT, double [] ImOUT){
		double [] C = new double[N];
		double [] W = new double[N];
		double [] Re1 = new double[N];  // 作業用配列
		double [] Im1 = new double[N];
		double ss, Re, Im;
		if (kind == 0) System.out.println("+++ ifft +++");
		for (int k=0; k<N; k++) { ReOUT[k]=0;  ImOUT[k]=0; }
		ss = 2*Math.PI/N;
		int L = N/2;
		int L2 = 1;
		for (int k=0; k<N; k++) { Re1[k] = ReIN[k];  Im1[k] = ImIN[k]; }
		for (int k=1, i, m, j, ic; k<=dn; k++) {
			for (i=0; i<L2; i++) {
				C[i] = Math.cos(ss*i*L);  W[i] = -Math.sin(ss*i*L);
			}
			m = 0;  j = 0;
			while (j < N) {
				ic = j % L2;
				if (m < L2) {
					Re = Re1[j+L2]*C[ic]+Im1[j+L2]*W[ic];
					Im = Im1[j+L2]*C[ic]-Re1[j+L2]*W[ic];
					Re1[j+L2]=Re1[j]-Re;  Re1[j]=Re1[j]+Re;
					Im1[j+L2]=Im1[j]-Im;  Im1[j]=Im1[j]+Im;
					m++;  j++;
				}
				else { j+=L2;  m=0; }
				if (stopFlag == 1) return 1;  // 計算中止されたとき
			}
			L=L/2;  L2=L2*2;
		}
		for (int k=0; k<N; k++) { ReOUT[k]=Re1[k]/N;  ImOUT[k]=Im1[k]/N; }  // 1/N を掛ける
		if (kind == 0) System.out.println("--- ifft ---");
		return 0;
	}
	// ﾋﾞｯﾄ反転（ fftの前処理  M < Nの場合、カットオフ周波数以上の振幅を０にする ）
	// (Re, Im) --> (ReOUT, ImOUT)
	public int bit_reverse(int N, int M, int dn, double [] ReIN, double [] ImIN, double [] ReOUT, double [] ImOUT) {
		int k11=0, l1, m1;
		for (int k1=0; k1<N; k1++) {
			l1 = k1;
			for (int i=0; i<dn; i++) {
				m1 = l1 % 2;  l1 = l1 / 2;
				if (i == 0) k11 = m1;
				else 		k11 = k11 * 2 + m1;
			}
			if ((k1 > M/2) && (k1 < N - M/2)) { ReOUT[k11] = 0.0;  ImOUT[k11] = 0.0; }  // カットオフ周波数以上の成分を消す
			else { ReOUT[k11]=ReIN[k1];  ImOUT[k11]=ImIN[k1]; }
		}
		return 0;
	}
	// 通常ﾌｰﾘｴ変換 f(t) --> F(w)
	public void dft(int n, double [] fin, double [] Fr, double [] Fi) {
		double ss;
		if (kind == 0) System.out.println("+++ dft +++");
		for (int k=0, j; k<n; k++) {
			Fr[k] = 0;  Fi[k] = 0;
			ss = 2*Math.PI*k/n;
			for (j=0; j<n; j++) {
				Fr[k] += fin[j]*Math.cos(ss*j);
				Fi[k] += -fin[j]*Math.sin(ss*j);
			}
			if (stopFlag == 1) return;
		}
		if (kind == 0) System.out.println("--- dft ---");
	}
	// 通常逆ﾌｰﾘｴ変換 F(w) --> f(t)   (カットオフ周波数以上 ＝＞ 0)
	public void idft(int n, int m, double [] fo, double [] Fr, double [] Fi) {
		double ss;
		if (kind == 0) System.out.println("+++ idft +++ N="+n+"  M="+m);
		for (int k=0, j; k<n; k++) {
			fo[k] = 0;
			ss = 2*Math.PI*k/n;
			for (j=0; j<n; j++) {
				if ((j <= m/2) || (j >= n - m/2)) 
					fo[k] += Fr[j]*Math.cos(ss*j)-Fi[j]*Math.sin(ss*j);
			}
			fo[k] /= n;
			if (stopFlag == 1) return;
		}
		if (kind == 0) System.out.println("--- idft ---");
	}
	
	//------------------------------------------------------------------
	// 描画ﾒｲﾝ
	// 左上： ﾌｰﾘｴ変換元ﾃﾞｰﾀ f(t) x-t graph
	public void paint21(Graphics g) {
		if (kind == 1) { paint21Spec(g); return; }
		// The margins are one fifteenth of the width and one tenth of the height. The zero line
		// sits mid-height, and h is half the plot height, so ±fmax reaches the plot edges.
		dx = w2/15;  dy = h2/10;  w = w2-2*dx;  x0 = dx;
		h = (h2-2*dy)/2;  y0 = h2/2;
		int px0=0, py0=0, kx=20;
		int num = this.num;
		// x軸（データ数）
		for (int kk=0, x; kk<=kx; kk++) {
			x = x0+w*kk/kx;
			g.setColor(new Color(0xcccccc));
			g.drawLine(x, dy, x, h2-dy);
			if (kk%(kx/2) == 0) {
				g.setColor(Color.BLACK);
				g.drawLine(x, y0, x, y0+3);
				g.drawString(""+num*kk/kx, x, y0+15);
			}
		}
		g.drawString("("+df2.format(dtimp)+"s)", x0+w, y0);
		// y軸（fmax）
		for (int kk=-2, y; kk<=2; kk++) {
			y = y0-h*kk/2;
			g.setColor(new Color(0xcccccc));
			g.drawLine(x0, y, x0+w, y);
			g.setColor(Color.BLACK);
			g.drawLine(x0, y, x0-3, y);
			g.drawString(""+str5((int)(fmax*kk/2.)), 5, y+3);
		}
		// 座標軸
		g.setColor(Color.BLACK);
		g.drawLine(x0, dy, x0, h2-dy);
		g.drawLine(x0, y0, w2-dx, y0);
		
		g.setColor(Color.BLUE);
		g.drawString("音声波形", w2*2/3, dy-2);
		g.drawString("fmax = "+df1.format(fmax), 2*dx, dy-2);
		
		// グラフ
		for (int k=0, x, y; k<num; k++) {
			x = x0 + w*k/num;
			// Plots every stored sample, not only the first N used by the transform.
			y = y0 - (int)(h*f0[k]/fmax);
			if (k>0) g.drawLine(px0, py0, x, y);
			px0 = x;  py0 = y;
		}
		
		// マウスﾎﾟｲﾝﾀｰ位置
		if (xpos21 > dx && xpos21 < w2-dx) {
			g.setColor(new Color(0xdd0000));
			g.drawLine(xpos21, dy, xpos21, h2-dy);
			// Maps the cursor x back to a sample index and a time. With w2 = 750, dx is 50, and x
			// = 400 gives num*350/650.
			g.drawString(num*(xpos21-dx)/(w2-2*dx)+"", xpos21+1, h2-dy);
			g.drawString(df3.format(dtimp*(xpos21-dx)/(w2-2*dx))+"s", xpos21+1, h2-5);			
		}
	}

	// 左上： ﾌｰﾘｴ変換元ﾃﾞｰﾀ f(t) x-t 声紋（sonagram）
	public void paint21Spec(Graphics g) {
		dx = w2/10;  dy = h2/10;  w = w2 - 2*dx;  x0 = dx;
		h = h2 - 2*dy;  y0 = h2-dy;
		int py0=0;
		final int kx = 2;  // 時間区分
		final int ky = 4;  // 周波数区分
		double freq=0;
		Color pre_col = null;
		
		// x軸
		for (int kk=0, x; kk<=kx; kk++) {
			x = x0 + w*kk/kx;
			g.setColor(Color.BLACK);
			g.drawLine(x, y0, x, y0+3);
			g.drawString(""+df2.format(dtimp*kk/kx), x, y0+15);
		}
		g.drawString(" ( s )", x0+w, y0);
		// y軸
		for (int kk=0, y; kk<=ky; kk++) {
			y = y0 - h*kk/ky;
			g.setColor(Color.BLACK);
			g.drawLine(x0, y, x0-3, y);
			g.drawString(""+str5(maxHz*kk/ky), 5, y+3);
		}
		g.drawString("( Hz )", x0/2, dy/2);
		// 座標軸
		g.setColor(Color.BLUE);
		g.drawString("声　紋", w2/2, dy-5);
		
		// グラフ
		Graphics2D g2 = (Graphics2D) g;
		GradientPaint gp;
		Rectangle2D.Double r;
		// Only the axes are drawn until run2Spec has filled sp.
		if (kend <= 0 || sp == null) return;  // 声紋データ未生成
		// The extra pixel lets neighbouring columns overlap so that integer rounding leaves no
		// gaps.
		int bw = w/kend+1;  // 長方形 横幅
		int col_no = cb6.getSelectedIndex();
		int y;
		for (int k=0, x; k<kend; k++) {
			x = x0 + w*k/kend;
			g.setColor(Color.GREEN);
			g.drawLine(x, dy, x, dy-2);
			for (int kk=0, g1; kk<N-1; kk++) {
				freq = (double)kk /dtimp * num/N;
				if (freq > maxHz) break;
				g1 = sp[k][kk];  // カラー値
				// Choices 2 and 3 ("B") invert intensity. Even choices tint red through (0xcc, g1,
				// g1), and odd choices use grey.
				if (col_no > 1) g1 = 255 - g1;
				Color col;
				if (col_no%2 == 0) { //カラー
					col = new Color(0xcc, g1, g1);
				}
				else { // モノクロ
					col = new Color(g1, g1, g1);
				}
				y = y0 - (int)Math.round(h*freq/maxHz);
				// While drawing the first column, it marks the height of each bin on the right
				// edge.
				if (k == 0) {
					g.setColor(Color.GREEN);
					g.drawLine(dx+w, y, dx+w+2, y);
				}
				if (kk>0) {
					// Each band between two consecutive bins is shaded vertically, from the
					// previous bin's colour at py0 to this bin's colour at y.
					gp = new GradientPaint(x, y, col, x, py0, pre_col);
					r = new Rectangle2D.Double(x, y, bw, py0-y);
					g2.setPaint(gp);
					g2.fill(r);
				}
				py0 = y;  pre_col = col;
			}
		}
		g.setColor(Color.GRAY);
		g.drawRect(x0, dy, w, h);
		g.drawString(""+kend, w2-dx, dy/2);
		// Converts the last frequency examined back to its bin index.
		g.drawString(""+(int)(freq*dtimp*N/num), w2-dx, dy);
	}

	// 右下： ﾌｰﾘｴ変換後 周波数スペクトル F(k)
	public void paint22(Graphics g) {
		int px0=0, py0=0;
		dx = w2/15;
		if (kind == 1) dx = w2/10;
		dy = h2/10;  w = w2-2*dx;  x0 = dx;
		h = (h2-2*dy)/2;  y0 = h2/2;
		int kx = 20;
		// x軸
		for (int kk=0, x; kk<=kx; kk++) {
			x = x0+w*kk/kx;
			g.setColor(new Color(0xcccccc));
			g.drawLine(x, dy, x, h2-dy);
			// Of the 21 grid lines, every fifth is labelled, giving 0, maxHz/4, maxHz/2, 3*maxHz/4
			// and maxHz.
			if (kk%(kx/4) == 0) {
				g.setColor(Color.BLACK);
				g.drawLine(x, y0, x, y0+3);
				g.drawString(""+maxHz*kk/kx, x, y0+15);
			}
		}
		g.drawString(" (Hz)", x0+w, y0);
		// y軸
		for (int kk=-2, y; kk<=2; kk++) {
			y = y0-h*kk/2;
			g.setColor(new Color(0xcccccc));
			g.drawLine(x0, y, x0+w, y);
			g.setColor(Color.BLACK);
			g.drawLine(x0, y, x0-3, y);
			g.drawString(""+str5((int)Fmax*kk/2), 5, y+3);
		}
		// 座標軸
		g.setColor(Color.BLACK);
		g.drawLine(x0, dy, x0, h2-dy);
		g.drawLine(x0, y0, w2-dx, y0);

		g.setColor(Color.RED);
		g.drawString("周波数ｽﾍﾟｸﾄﾙ（振幅）", w2*2/3, dy-2);
		// The curve, the peak text and the cursor appear only after a completed run; actions and
		// stops reset runFlag.
		if (runFlag != 2) return;

		g.setColor(Color.RED);
		double f0 = getF0();
		if (kind == 0) g.drawString("Fmax = "+df1.format(Fmax)+"  at  "+(int)f0+" Hz（k = "+ kmax + " 付近）", 2*dx, dy-2);
		// グラフ
		double freq;
		for (int k=0, x, y; k<N; k++) {
			// Uses the same bin-to-hertz conversion as getF0 and stops at the first bin above
			// maxHz.
			freq = (double)k /dtimp * num/N;
			if (freq > maxHz) break;
			x = x0 + (int)Math.round(w*freq/maxHz);
			y = y0 - (int)(h*Fa[k]/Fmax);
			if (k>0) g.drawLine(px0, py0, x, y);
			px0 = x;  py0 = y;
		}
	
		// マウスﾎﾟｲﾝﾀｰ位置
		if (xpos22 > dx && xpos22 < w2-dx) {
			g.setColor(new Color(0x00dd00));
			g.drawLine(xpos22, dy, xpos22, h2-dy);
			g.drawString(maxHz*(xpos22-dx)/(w2-2*dx)+"Hz", xpos22+1, h2-5);			
		}
	}

	public void run(){
		// Both threads disable the controls on entry and enable them on exit, so whichever
		// finishes last decides the final state.
		setEnable(false);
		if (Thread.currentThread() == th1) {  // 計算処理時間
			run1();
		}
		else {
			if (kind == 0) run2(); 		// 周波数分析 計算処理
			else		   run2Spec();  // 声紋生成計算処理
		}
		setEnable(true);
	}
		
	// 計算時間処理
	public void run1(){
		// Refreshes the elapsed time and repaints every 100 ms. It exits only after the worker
		// sets th1 to null.
		while(true){ 
			try{ th1.sleep(100); }catch(InterruptedException e){}
			if (runFlag == 1) {
				long t1 = (new java.util.Date()).getTime() - t0;
				lab3v.setText("　"+df3.format(t1/1000.)); 
			}
			if (th1 == null) return;
			repaint();
		}
	}

	// Fourier変換
	public void run2(){
		// stopFlag must be cleared before computing, or a stop from an earlier run would abort
		// this one at once.
		stopFlag = 0;
		runFlag = 1;
		t0 = (new java.util.Date()).getTime();
		calcFourier();  // Fourier変換 実行
		if (stopFlag == 0) {
			runFlag = 2;
			long t1 = (new java.util.Date()).getTime() - t0;
			lab3v.setText("　"+df3.format(t1/1000.)); 
			setFourier();
		}
		else runFlag = 0;
		if (stopFlag == 1) ta.setText("");
		// Nulling th1 ends the timer loop in run1.
		th1 = null;  // run1の中断
		repaint();
	}

	// 声紋生成データ計算処理
	public void run2Spec(){
		// 表示pixcel数 = num/(N/2)
		kend = (num-N)/(N/2);
		sp = new int[kend][N];
		stopFlag = 0;
		runFlag = 1;
		t0 = (new java.util.Date()).getTime();
		for (int kk=0, j; kk<kend; kk++) {
			if (kk%10 == 0) System.out.println("k="+kk+" / "+kend);
			for (j=0; j<N; j++) { f0[j] = (double)dat[N/2*kk+j]; }
			calcFourier();  // 各kに対するFourier変換 実行
			// Rows after a stop stay zero, and runFlag drops to 0.
			if (stopFlag == 1) break;  // 計算中止されたときの 途中抜け
			for (j=0; j<N; j++) {
				// Each column is scaled to its own peak, so intensity compares bins within a
				// window, not across windows. A silent window gives zeros.
				if (Fmax > 0) sp[kk][j] = (int)(255.0*Fa[j]/Fmax+0.5);
				else sp[kk][j] = 0;
			}
		}
		// 計算中止されたとき処理
		if (stopFlag == 0) {
			runFlag = 2;
			long t1 = (new java.util.Date()).getTime() - t0;
			lab3v.setText("　"+df3.format(t1/1000.)); 
		}
		else runFlag = 0;
		th1 = null;
		repaint();
	}

	// 周波数スペクトルデータ出力
	public void setFourier() {
		ta.setText("");
		ta.append("    k:    f(Hz)      |F|       Fr       Fi\n");
		for (int k=0; k<N; k++) {
			// Stops filling the table when a stop is requested.
			if (stopFlag == 1) return;
			double f1 = (double)k /dtimp * num/N;
			ta.append(str5(k)+":"+str9d(f1)+str9d(Fa[k])+str9d(Fr[k])+str9d(Fi[k])+"\n");
		}
		ta.setCaretPosition(0);
	}
	
	//-------------------------------------------------------------------
	// 　　右詰め　４桁
	String str4(int i){
		// Right-aligns to four characters; values wider than four keep only their last four
		// characters.
		String str = "    " + i;
		int c=str.length()-4;
		return str.substring(c);
	}
	// 　　右詰め　５桁
	String str5(int i){
		String str = "     " + i;
		// Values of 100000 or more are returned without padding.
		if (i<100000) {
			int c=str.length()-5;
			return str.substring(c);
		}
		else {
			return str.substring(5);
		}
	}
	// 　　右詰め　９桁
	String str9d(double f){
		// Formats to one decimal place and right-aligns to nine characters.
		String str = "      " + df1.format(f);
		int c=str.length()-9;
		return str.substring(c);
	}
	
	// ラベル等　設定
	public void setBF1(JLabel lab) {
		lab.setBorder(BorderFactory.createLineBorder(Color.GREEN, 1));
		lab.setForeground(Color.BLUE);
	}
	// コンポーネント　Enable / Disable
	public void setEnable(boolean f) {
		// cb6 is disabled too, even in analysis mode where it is never added.
		btnCalc.setEnabled(f);
		rbDFT.setEnabled(f);
		rbFFT.setEnabled(f);
		cb5.setEnabled(f);
		cb6.setEnabled(f);
	}

//ベクトル演算（外積）
static double[] vepd(double a[], double b[]){
	// Cross product of two 3-element vectors.
	double [] c={a[1]*b[2]-a[2]*b[1],
		     	 a[2]*b[0]-a[0]*b[2],
		     	 a[0]*b[1]-a[1]*b[0],
				};
	return(c);
}
//ベクトル演算（内積）
static double vipd(double a[], double b[]){
  return(a[0]*b[0]+a[1]*b[1]+a[2]*b[2]);
}
//ベクトル演算（長さ）
static double vlen(double a[]){
  return(Math.sqrt(a[0]*a[0]+a[1]*a[1]+a[2]*a[2]));
}
//ベクトル演算（長さ）
static double vlen(double a[], double b[]){
	// Distance between two 3-D points.
	return(Math.sqrt((a[0]-b[0])*(a[0]-b[0])+(a[1]-b[1])*(a[1]-b[1])+(a[2]-b[2])*(a[2]-b[2])));
}
//ベクトル演算（正規化）
static double vnrm(double a[]){
  // Normalizes in place and returns the original length; a zero vector is left unchanged and 0 is
  // returned.
  double w = Math.sqrt(a[0]*a[0]+a[1]*a[1]+a[2]*a[2]);
  if (w > 0.0) {
    for (int k=0; k<3; k++) a[k] = a[k]/w;
  }
  return(w);
}
	
} // class FourierFFT
