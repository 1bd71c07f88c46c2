/*
 * A modeless Swing dialog lets the user build one period of a waveform in one of two ways: as
 * clicked points joined by straight or cubic Bézier segments, or as a sum of up to ns sine
 * harmonics. The points are held in the wf array and the coefficients in amp, both passed in by
 * reference, so the holder of those arrays sees every edit. Each listener first changes lMode, the
 * points or the coefficients, then calls calcCP to rebuild the q1/q2 control points and repaints.
 * restoreData switches between the point modes and the sine modes. It saves and restores the
 * hand-entered points through wfl and swaps the north-panel widget in grid slot 6.
 */
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.text.DecimalFormat;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.border.Border;

// 任意波形入力
@SuppressWarnings("serial")
class WaveForm extends JDialog {
	/**
	 * lMode values: 0 is straight lines, 1 to 3 are curve variants cycled by rbC, 8 is the sine
	 * sum resampled and spline-fitted, and 9 is the sine sum drawn directly.
	 */
	int NPMAX, np, lMode=0; // 入力点数, ライン種類
	/**
	 * Each wf row is [x, y] with x in 0..1 kept ascending and y in -0.5..0.5. q1[k] and q2[k] are
	 * the two inner Bézier control points of the segment from wf[k] to wf[k+1].
	 */
	double [][] wf, q1, q2; // 入力データ, コントロールポイント1,2
	int variant; // バージョン
	double amp[]; // 正弦波用係数 
	JFrame jfr=new JFrame(); // 親フレーム
	/**
	 * wfl mirrors the hand-entered points, because mode 8 overwrites wf with samples. Returning to
	 * a point mode copies nl rows back.
	 */
	double [][] wfl; int nl=0; // 入力データ一時保存 &　点数
	/**
	 * npa is the number of active harmonics (1..ns). kpat is the last chosen pattern, with 0
	 * meaning none. kpatm becomes 1 once a coefficient is edited by hand after that pattern.
	 */
	int ns=20, npa=10, kpat=0, kpatm=0; // 周波数，正弦波振幅配列添字上限，パターン，パターン変更
	WaveForm pf=this; // 自身
	// パネル, チェックボックス，テキストフィールド，コンボボックス，ボタン
	JPanel pN=new JPanel();
	JRadioButton rbL=new JRadioButton("直　線",true), rbC=new JRadioButton("曲　線"),
			rbS1=new JRadioButton("正弦波（合成）"), rbS2=new JRadioButton("正弦波（合成>ｽﾌﾟﾗｲﾝ近似）");
	JLabel labnh=new JLabel("入力点数（≦ 80）",JLabel.CENTER);
	JTextField tfn=new JTextField("0");
	JComboBox<String> cbN = new JComboBox<>();
	JButton btnClear=new JButton("データクリア");
	Object [] itemPat={" ( ﾊﾟﾀｰﾝ 選択 & 波形生成 )","1. ﾊﾟﾀｰﾝ 1/f^2","2. ﾊﾟﾀｰﾝ 1/f^2(符号交互)","3. ﾊﾟﾀｰﾝ 1/f",
			"4. ﾊﾟﾀｰﾝ 1/f(符号交互)","5. 奇数次のみ 1/f^2","6. 奇数次のみ 1/f^2(符号交互)","7. 奇数次のみ 1/f",
			"8. 奇数次のみ 1/f(符号交互)","9. 偶数次のみ 1/f^2","10.偶数次のみ 1/f^2(符号交互)","11.偶数次のみ 1/f",
			"12.偶数次のみ 1/f(符号交互)"};
	JComboBox<Object> cbPat=new JComboBox<>(itemPat);
	JPanel pC=new JPanel(), pC1=new JPanel(), pC2=new JPanel();
	/**
	 * Both panels' paint methods and the mouse handlers read and write these same geometry fields.
	 */
	int w, h, x0, y0, dx, dy, x02, y02, kP = -1, xpos, ypos; // sizing, axis, connection points, control points
	/**
	 * These are scratch fields reused by calcCP and paintC1 while stepping through segments.
	 */
	double p1x, p1y, p2x, p2y, p3x, p3y, q1x, q1y, q2x, q2y;  // 連結点座標, 制御点座標
	Border border1=BorderFactory.createLineBorder(Color.GREEN,1);
	DecimalFormat df3=new DecimalFormat("0.000");

	// コンストラクタ
	public WaveForm(int NPMAX, int np, int lMode, double [][]wf, double [][]q1, double [][]q2, 
			int variant, double amp[], JFrame jfr) {
		super(jfr, "任意波形入力", false);
		setSize(780, 400); setLocationRelativeTo(pf); // ダイアログ初期化
		this.NPMAX=NPMAX; this.np=np; this.lMode=lMode; this.wf=wf; this.jfr=jfr; // インスタンス変数
		this.q1=q1; this.q2=q2; this.variant=variant; this.amp=amp; wfl=new double [NPMAX+1][2];
		// The initial selection is set before any listener is attached, so it does not trigger the
		// item listener.
		for (int k=0; k<ns; k++) cbN.addItem(""+(k+1)); cbN.setSelectedIndex(npa-1); cbN.setMaximumRowCount(10);
		// Panels
		Container c=getContentPane(); c.setLayout(new BorderLayout());
		// With variant 3 the panel gains the two sine radio buttons and the coefficient panel, so
		// the top grid needs four columns.
		if (this.variant==3)
			pN.setLayout(new GridLayout(2,4)); 
		else { // バージョン３以外
			pN.setLayout(new GridLayout(2,3)); setSize(400,400); 
		}
		// Insertion order fixes the grid slots. With variant 3, tfn sits at index 6, which is the
		// slot that restoreData replaces with cbN and later restores.
		ButtonGroup group = new ButtonGroup();
		pN.add(rbL); group.add(rbL);
		if (this.variant==3) { pN.add(rbS1); group.add(rbS1); }
		pN.add(labnh); labnh.setBorder(border1); pN.add(btnClear); 
		pN.add(rbC); group.add(rbC);
		if (this.variant==3) { pN.add(rbS2); group.add(rbS2); }
		pN.add(tfn); tfn.setBorder(border1); tfn.setForeground(Color.BLUE);
		tfn.setHorizontalAlignment(JTextField.CENTER); tfn.setEnabled(false);
		pN.add(cbPat); cbPat.setMaximumRowCount(13);
		c.add(pN, BorderLayout.NORTH); pN.setBorder(border1);
		pC.setLayout(new GridLayout(1, 2)); // 描画パネル
		// Each paint recomputes the plot frame: margins of w/10 and h/16, with x0 at the left edge
		// and y0 at the bottom edge of the plot box.
		pC1 = new JPanel() { public void paint(Graphics g) {
			super.paint(g);
			w=getWidth(); h=getHeight(); dx=w/10; dy=h/16; x0=dx; y0=h-dy; paintC1(g);
		} };
		pC.add(pC1);
		// x02 is the pixel column of coefficient zero, two thirds across the plot width. y02 is
		// the top of the first harmonic row.
		pC2=new JPanel() {public void paint(Graphics g) {
			super.paint(g); 
			w=getWidth(); h=getHeight(); dx=w/10; dy=h/16; x02=dx+(w-2*dx)*2/3; y02=dy*4/3; paintC2(g);
		} };
		if (this.variant==3) pC.add(pC2); c.add(pC);
		// ボタン／ラジオボタンのアクションリスナー
		ActionListener l1=new ActionListener() { public void actionPerformed(ActionEvent e) {
			// ll keeps the mode from before the click. This tells a switch between the point and
			// sine families apart from a switch within one family.
			Object obj=e.getSource(); int ll=WaveForm.this.lMode;
			if (obj==btnClear)
				clearP();
			else if (obj==rbL) {
				// Leaving a sine mode reloads the saved hand-entered points before the line mode
				// takes effect.
				if (WaveForm.this.lMode>=8) restoreData(0); WaveForm.this.lMode=0;
			} else if (obj==rbS1) {
				// Moving from a point mode into either sine mode swaps the panels once. Switching
				// between 8 and 9 leaves the panels as they are.
				WaveForm.this.lMode=9; 
				if (ll<8) restoreData(1);
			} else if (obj==rbS2) {
				WaveForm.this.lMode=8; 
				if (ll<8) restoreData(1);
			} else if (obj==rbC) {
				// Every click on rbC advances the curve variant, even when rbC is already
				// selected: 0→1, 1→2, 2→3, 3→1.
				if (WaveForm.this.lMode>=8) restoreData(0); WaveForm.this.lMode++; 
				if (WaveForm.this.lMode>3) WaveForm.this.lMode=1;
			}
			calcCP(); repaint(); } };
		btnClear.addActionListener(l1); rbL.addActionListener(l1); rbC.addActionListener(l1);
		rbS1.addActionListener(l1); rbS2.addActionListener(l1);
		// Combobox のアイテムリスナー
		ItemListener l2=new ItemListener() { public void itemStateChanged(ItemEvent e) {
			// Changing a combo selection fires DESELECTED and then SELECTED. Ignoring the first
			// one makes each change run once.
			if (e.getStateChange()==ItemEvent.DESELECTED) return;
			Object obj=e.getSource();
			if (obj==cbN) {
				// Shrinking the harmonic count zeroes the higher coefficients. A chosen pattern is
				// refilled unless it was edited by hand.
				npa=cbN.getSelectedIndex()+1;
				for (int n=npa; n<ns; n++) WaveForm.this.amp[n]=0.;
				if (kpat>0 && kpatm==0) setPat(kpat); 
			} else if (obj==cbPat) { setPat(cbPat.getSelectedIndex()); cbPat.setSelectedIndex(0); }
			calcCP(); repaint();  } };
		cbN.addItemListener(l2); cbPat.addItemListener(l2);
		// Mouse Listener
		pC1.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) {
			if (WaveForm.this.lMode>=8) return; 
			// Maps a pixel to normalized coordinates. For example, with w=400 and dx=40 the plot
			// is 320 px wide, so a click at x=200 gives (200-40)/320 = 0.5. The bottom of the box
			// maps to y=-0.5 and the top to y=+0.5.
			double p1x=(e.getX()-x0)/(double)(w-2*dx), p1y=(y0-e.getY())/(double)(h-2*dy)-0.5;
			if (p1x<0. || p1x>1. || p1y<-0.5 || p1y>0.5) return;
			if (e.getButton()!=MouseEvent.BUTTON3) { // 左ボタン押下
				// A left click adds a point unless NPMAX is reached. A right click removes the
				// nearest point.
				if (WaveForm.this.np>=WaveForm.this.NPMAX) return;
				addP(p1x, p1y);
			} else { // 右ボタン押下
				if (WaveForm.this.np==0) return;
				delP(p1x, p1y);
			}
			// nl follows np so that the saved copy in wfl has the same length as the edited
			// points.
			nl=WaveForm.this.np; calcCP(); repaint();
		} 
		// A press picks the nearest point, a drag moves it, and a release drops the selection.
		public void mousePressed(MouseEvent e) { if (WaveForm.this.lMode<8) moveP(0, e); } 
		public void mouseReleased(MouseEvent e) { if (WaveForm.this.lMode<8) moveP(2, e);} } );
		pC1.addMouseMotionListener(new MouseMotionAdapter() {
			public void mouseDragged(MouseEvent e) { if (WaveForm.this.lMode<8) moveP(1,e); } }); 
		pC2.addMouseListener(new MouseAdapter() { public void mouseClicked(MouseEvent e) {
			if (WaveForm.this.lMode<8) return; 
			// The x offset from the zero line is divided by one third of the plot width, giving a
			// value from -1 to 1. The row comes from integer division: with a 300 px row area and
			// ns=20, each row is 15 px, so a click 40 px below y02 selects row 2 (harmonic 3).
			double p1x=(e.getX()-x02)/((w-2*dx)/3.); int p1y=(e.getY()-y02)*ns/(h-y02-dy);
			if (p1x<-1. || p1x>1. || p1y<0 || p1y>=npa) return;
			if (e.getButton()!=MouseEvent.BUTTON3) // 左ボタン押下
				changeA(p1y, p1x); // 係数変更
			else // 右ボタン押下
				changeA(p1y, 0.); // ゼロに戻す
			cbPat.setSelectedIndex(0);
			calcCP(); repaint(); } } );
		// The radio buttons are set to match the incoming lMode. For modes 8 and 9 the later calls
		// override the rbC selection.
		if (lMode>0) rbC.setSelected(true);
		if (lMode==9) rbS1.setSelected(true); 
		if (lMode==8) rbS2.setSelected(true);
		if (lMode<8) cbPat.setVisible(false); else restoreData(1); // 初期化パネル
		calcCP(); repaint(); // CP計算，再描画
		setVisible(true); // ここで表示
	}

	// 点の追加
	public void addP(double p1x, double p1y) {
		// Insertion keeps wf sorted by x. A new x equal to an existing x is dropped. For example,
		// with x values 0.1, 0.5 and 0.9, adding 0.3 stops at k=0 because 0.3 < 0.5, shifts rows 1
		// and 2 up by one, and writes the new point into row 1.
		if (np==0) {
			wf[np][0]=p1x; wf[np][1]=p1y; 
		} else {
			if (p1x<wf[0][0]) {
				for (int k=np-1; k>=0; k--) {
					wf[k+1][0]=wf[k][0]; wf[k+1][1]=wf[k][1]; 
				}
				wf[0][0]=p1x; wf[0][1]=p1y; 
			} else if(p1x>wf[np-1][0]) {
				wf[np][0]=p1x; wf[np][1]=p1y; 
			} else {
				for (int k=0; k<np; k++) {
					if (p1x==wf[k][0]) return;
					if (p1x<wf[k+1][0]) {
						for (int k2=np-1; k2>=k+1; k2--) {
							wf[k2+1][0]=wf[k2][0]; wf[k2+1][1]=wf[k2][1]; 
						}
						wf[k+1][0]=p1x; wf[k+1][1]=p1y; break;
					}
				}
			}
		}
		// The copy to wfl covers the new row before np is incremented.
		for (int i=0; i<=np; i++) for (int k=0; k<2; k++) wfl[i][k]=wf[i][k]; np++;
	}
	
	// コントロールポイント計算
	public void calcCP() { // コントロールポイント計算
		// lM = 3 - lMode picks the end handling: lMode 1 gives the spline, 2 gives tangents from
		// calcCPend, and 3 puts the end handles at one third of the chord.
		if (np<2 || lMode==9) return; int lM=3-lMode; // 1点以下 or 正弦波の時無視
		if (lMode==8) { // 正弦波（合成＞スプライン近似）: データを合成してからスプライン近似
			lM=2; double r; 
			// Mode 8 resamples the sine sum at np evenly spaced x values from 0 to 1. Halving the
			// sum makes a total amplitude of 1 fit the ±0.5 range.
			for (int i=0; i<np; i++) {
				r=(double)i/(np-1); double sm=0.; 
				for (int k=0; k<ns; k++)
					sm+=amp[k]*Math.sin(2.*Math.PI*(k+1)*r); 
				wf[i][0]=r; wf[i][1]=sm/2.; 
			}
		}
		if (lM==2 && np>2) { calcCPsp(); return; } // スプライン
		for (int k=0; k<np-1; k++) {
			if (lMode==0 || np==2) { // Line or NP==2
				for (int c=0; c<2; c++) {
					// A straight segment is a Bézier curve whose control points sit at 1/3 and 2/3
					// of the chord.
					q1[k][c]= (2.*wf[k][c]+wf[k+1][c])/3.;
					q2[k][c]= (wf[k][c]+2.*wf[k+1][c])/3.;
				}
			} else { // Curve
				if (k==0) { 
					if (lM==0)
						for (int c=0; c<2; c++) q1[k][c]= (2.*wf[k][c]+wf[k+1][c])/3.;
					else
						calcCPend(0, wf, q1);
				} else { // 基準点計算
					// The start handle at an interior point is parallel to the chord from the
					// previous point to the next point. Its length is one third of the distance to
					// the next point.
					p1x=wf[k-1][0]; p2x=wf[k][0]; p3x=wf[k+1][0];
					p1y=wf[k-1][1]; p2y=wf[k][1]; p3y=wf[k+1][1];
					double d1=Math.sqrt((p3x-p2x)*(p3x-p2x)+(p3y-p2y)*(p3y-p2y));
					double d2=Math.sqrt((p3x-p1x)*(p3x-p1x)+(p3y-p1y)*(p3y-p1y));
					double tnx=(p3x-p1x)/d2, tny=(p3y-p1y)/d2;
					q1[k][0]=p2x+tnx*d1/3.; q1[k][1]=p2y+tny*d1/3.;
				}
				// The end handle at wf[k+1] points backward along the chord from wf[k] to wf[k+2].
				// Its length is one third of the distance to wf[k].
				if (k<np-2) { // 基準点計算
					p1x=wf[k][0]; p2x=wf[k+1][0]; p3x=wf[k+2][0];
					p1y=wf[k][1]; p2y=wf[k+1][1]; p3y=wf[k+2][1];
					double d1=Math.sqrt((p2x-p1x)*(p2x-p1x)+(p2y-p1y)*(p2y-p1y));
					double d2=Math.sqrt((p3x-p1x)*(p3x-p1x)+(p3y-p1y)*(p3y-p1y));
					double tnx=(p3x-p1x)/d2, tny=(p3y-p1y)/d2;
					q2[k][0]=p2x-tnx*d1/3.; q2[k][1]=p2y-tny*d1/3.;
				} else {
					if (lM==0)
						for (int c=0; c<2; c++) q2[k][c]= (wf[k][c]+2.*wf[k+1][c])/3.;
					else
						calcCPend(np-2, wf, q2);
				}
			}
		}
	}
	/**
	 * Needs at least three points, which the curve branch of calcCP guarantees. tn = 2(dm·du)dm −
	 * du is du mirrored across dm when both are unit vectors. The handle length is the value
	 * returned by vnrm for the near segment.
	 */
	public void calcCPend(int ce, double [][] wf, double [][] cp) {
		double dm[]=new double[3], du[]=new double[3], tn[]=new double[2];
		if (ce==0) {
			for (int c=0; c<2; c++)
				dm[c]=wf[1][c]-wf[0][c];
			for (int c=0; c<2; c++)
				du[c]=wf[2][c]-wf[0][c];
		} else {
			for (int c=0; c<2; c++)
				dm[c]=wf[np-1][c]-wf[np-2][c];
			for (int c=0; c<2; c++)
				du[c]=wf[np-1][c]-wf[np-3][c];
		}
		double dem=FourierFFT.vnrm(dm);
		FourierFFT.vnrm(du);
		double dmu=FourierFFT.vipd(dm, du);
		for (int c=0; c<2; c++) {
			tn[c]=2.*dmu*dm[c]-du[c];
			if (ce==0)
				cp[ce][c]=wf[0][c]+tn[c]*dem/3.;
			else
				cp[ce][c]=wf[np-1][c]-tn[c]*dem/3.;
		}
	}
	/**
	 * Each axis is fitted separately, using the chord lengths as parameter steps. Each handle is
	 * the point plus or minus its chord length times the solved tangent, divided by 3.
	 */
	public void calcCPsp() { // スプライン近似
		double sr[]=new double[np-1], wx[]=new double[np], wy[]=new double[np];
		double tr1[]=new double[np], tr2[]=new double[np];
		for (int i=0; i<np; i++) { wx[i]=wf[i][0]; wy[i]=wf[i][1]; }
		for (int i=0; i<np-1; i++) 
			sr[i]=Math.sqrt((wx[i+1]-wx[i])*(wx[i+1]-wx[i])+(wy[i+1]-wy[i])*(wy[i+1]-wy[i]));// 線分長
		calcCPsp1(np, wx, sr, tr1); // スプライン近似 x 軸
		calcCPsp1(np, wy, sr, tr2); // スプライン近似 y 軸
		q1[0][0]=wx[0]+ sr[0]   *tr1[0]/3.; q1[0][1]=wy[0]+  sr[0]  *tr2[0]/3.;
		for (int i=1; i<np-1; i++) { // コントロールポイント
			q2[i-1][0]=wx[i]-sr[i-1]*tr1[i]/3.; q2[i-1][1]=wy[i]-sr[i-1]*tr2[i]/3.;
			q1[i][0]   =wx[i]+sr[i]  *tr1[i]/3.; q1[i][1]   =wy[i]+sr[i]  *tr2[i]/3.;
		}
		q2[np-2][0]=wx[np-1]-sr[np-2]*tr1[np-1]/3.; q2[np-2][1]=wy[np-1]-sr[np-2]*tr2[np-1]/3.;
	}
	/**
	 * Builds the tridiagonal tangent system in a dense np×(np+1) augmented matrix. It is solved by
	 * forward elimination without pivoting, then back substitution. Chord lengths are positive
	 * because x strictly increases, which the divisions by tx depend on.
	 */
	public void calcCPsp1(int np, double wr[], double tx[], double t1[]) { // 各軸のスプライン近似
		double t2[][] = new double[np][np+1]; 
		int i, j, k; double r;
		for (i=0; i<np; i++) for (j=0; j<np; j++) t2[i][j]=0.;
		// r holds the chord length of the previous segment as the rows are filled.
		for (i=1, r=tx[0], t2[0][0]=2.*r, t2[0][1]=r, t1[0]=3.*(wr[1]-wr[0]); i<np-1; i++) {
			t2[i][i-1]=tx[i]; t2[i][i]=2.*(r+tx[i]); t2[i][i+1]=r;
			t1[i]=3./r/tx[i]*(r*r*(wr[i+1]-wr[i])+tx[i]*tx[i]*(wr[i]-wr[i-1])); r=tx[i];
		} 
		t2[np-1][np-2]=r; t2[np-1][np-1]=2.*r; t1[np-1]=3.*(wr[np-1]-wr[np-2]);
		for (i=0; i<np; i++) t2[i][np]=t1[i];
		for (i=0; i<np-1; i++) for (k=i+1; k<np; k++) {
			double r2=t2[k][i]/t2[i][i];
			for (j=i+1; j<np+1; j++) t2[k][j]=t2[k][j]-r2*t2[i][j];
		}
		t2[np-1][np]=t2[np-1][np]/t2[np-1][np-1];
		for (i=np-2; i>=0; i--){
			for (r=0, j=i+1; j<np; j++) r+=t2[i][j]*t2[j][np];
			t2[i][np]=(t2[i][np]-r)/t2[i][i];
		}
		for (i=0; i<np; i++) t1[i]=t2[i][np];
	}
	/**
	 * Setting kpatm marks the pattern label as modified. It also stops a harmonic-count change
	 * from overwriting the hand edits.
	 */
	public void changeA (int n, double v) { // 係数変更
		amp[n]=v; kpatm=1; 
	}
	/**
	 * In the sine modes this clears every coefficient and the pattern. In the point modes it
	 * empties both the points and the saved count.
	 */
	public void clearP() { // 全点削除
		if (lMode>=8) { for (int n=0; n<ns; n++) amp[n]=0.; kpat=0; kpatm=0; cbPat.setSelectedIndex(0);
		} else { nl=0; np=0; }
		
	}
	public void delP(double r1, double r2) { // 入力点削除
		// The starting bound of 2 is the largest squared distance possible inside the 1×1 box. n2
		// starts at 0.
		double r; int n2=0; r=2.;
		for (int n=0; n<np; n++) {
			double v=(r1-wf[n][0])*(r1-wf[n][0])+(r2-wf[n][1])*(r2-wf[n][1]);
			if (v<r) { n2=n; r=v;}
		}
		for (int n=n2; n<np; n++)
			for (int c=0; c<2; c++) wf[n][c]=wf[n+1][c];
		np--;
		for (int i=0; i<np; i++) for (int c=0; c<2; c++) wfl[i][c]=wf[i][c];
	}
	int getLmode() { return lMode; }; // ライン種類返却
	int getNp() { return np; }; // 入力点数返却
	int getNpa() { return npa; }; // 有効な正弦波係数点数返却
	/**
	 * iv is 0 for a press, 1 for a drag and 2 for a release.
	 */
	public void moveP(int iv, MouseEvent e) {
		if (np==0) return;
		int x=e.getX(), y=e.getY();
		if (iv==0) {
			double r, r2; int n2=0; r=Double.MAX_VALUE;
			double r1=(e.getX()-x0)/(double)(w-2*dx), r21=(y0-e.getY())/(double)(h-2*dy)-0.5;
			for (int n=0; n<np; n++) {
				r2=(r1-wf[n][0])*(r1-wf[n][0])+(r21-wf[n][1])*(r21-wf[n][1]);
				if (r2<r) { n2=n; r=r2;}
			}
			kP=n2;
		} else if (iv==1) {
			if (kP<0) return;
			double r2, r3;
			r2=0.; r3=1.;
			if (np>1) {
				if (kP==0) {
					r3=wf[kP+1][0];
				} else if (kP==np-1) {
					r2=wf[kP-1][0];
				} else {
					r2=wf[kP-1][0]; r3=wf[kP+1][0];
				}
			}
			// A drag applies the pixel change since the last event, converted to normalized units.
			// The move is accepted only if the point stays in the box and strictly between its
			// neighbours' x values, which keeps wf sorted.
			double r1=wf[kP][0]+(x-xpos)/(double)(w-2*dx), r21=wf[kP][1]-(y-ypos)/(double)(h-2*dy);
			if (r1>=0 && r1<=1 && r21>=-0.5 && r21<=0.5 && r1>r2 && r1<r3) {
				wf[kP][0]=r1; wfl[kP][0]=r1; wf[kP][1]=r21; wfl[kP][1]=r21; 
				calcCP();
			}
		} else {
			kP=-1;
		}
		// The last mouse position is stored even when a move is rejected, so the next change is
		// measured from here.
		xpos=x; ypos=y; repaint();
	}
	public void paintC1(Graphics g) { // 波形入力用キャンバス
		int nx=20, ny=20; int xi=0, yi=0;
		// The grid is 20×20 and every fifth line carries a label. The middle horizontal line is
		// drawn in black as y=0, which falls at h/2 because the top and bottom margins are equal.
		for (int i=0; i<=nx; i++) {
			g.setColor(new Color(0xdddddd));
			if (i%5==0) { g.setColor(Color.BLUE); 
				g.drawString(""+i*1./nx, x0+(w-2*dx)*i/nx-5, y0+15); 
				g.setColor(new Color(0xaaaaaa)); }
			g.drawLine(x0+(w-2*dx)*i/nx,dy,x0+(w-2*dx)*i/nx,y0); }
		for (int i=0; i<=ny; i++) {
			g.setColor(new Color(0xdddddd));
			if (i%5==0) { g.setColor(Color.BLUE);
				g.drawString(""+(2.*i-ny)/ny, x0/3, y0-(h-2*dy)*i/ny+7); 
				g.setColor(new Color(0xaaaaaa)); }
			if (i==ny/2) { g.setColor(Color.BLACK); }
			g.drawLine(x0,y0-(h-2*dy)*i/ny,w-dx,y0-(h-2*dy)*i/ny); }
		g.setColor(Color.BLACK); g.drawRect(dx,dy,w-2*dx,h-2*dy);
		g.drawString("時刻", w-2*dx, h-dy/5); // x 軸ラベル
		g.drawString("振幅", 5, dy-5); // y 軸ラベル
		// The field shows npa in the sine modes. In the point modes the next branch overwrites it
		// with np.
		g.setColor(Color.GRAY); tfn.setText(""+npa);
		if (lMode==9) {//正弦波プロット
			paintC1Sine(g); return;
		}
		if (lMode<8) {
			tfn.setText(""+np);
			rbC.setText("曲　線　("+lMode+")");
			g.drawString("追加：左ｸﾘｯｸ　削除：右ｸﾘｯｸ　移動：ﾄﾞﾗｯｸﾞ&ﾄﾞﾛｯﾌﾟ", 2*dx, dy-5);
		}
		for (int k=0; k<np; k++) {
			p1x=wf[k][0]; p1y=wf[k][1]; p2x=wf[k+1][0]; p2y=wf[k+1][1];
			q1x=q1[k][0]; q2x=q2[k][0]; q1y=q1[k][1]; q2y=q2[k][1];
			int xp=x0+(int)((w-2*dx)*p1x), yp=h/2 - (int)((h-2*dy)*p1y);
			g.setColor(Color.RED); 
			g.drawOval(xp-1,yp-1,2,2);
			// The first and last points get a vertical line down to the zero axis.
			if (k==0 || k==np-1) { g.setColor(Color.BLUE); g.drawLine(xp,h/2,xp,yp); } // X axis drop
			// The last point is drawn before the return. Segment k uses wf[k+1], so nothing
			// follows it.
			if (np<2 || k==np-1) return; // 1点もしくは最後の点 -> 終了
			g.setColor(Color.BLUE);
			// Each segment is drawn as 10 line pieces by evaluating the cubic Bernstein form at t
			// = 0, 0.1, …, 1. xi and yi carry over the previous end, so only the very first sample
			// is skipped.
			for (int i=0; i<=10; i++) { // 線分プロット
				double tt=(double)i/10.;
				double xt=p1x*(1.-tt)*(1.-tt)*(1.-tt)+q1x*3.*(1.-tt)*(1.-tt)*tt
						+q2x*3.*(1.-tt)*tt*tt+p2x*tt*tt*tt;
				double yt=p1y*(1.-tt)*(1.-tt)*(1.-tt)+q1y*3.*(1.-tt)*(1.-tt)*tt
						+q2y*3.*(1.-tt)*tt*tt+p2y*tt*tt*tt;
				int xi2=x0+(int)((w-2*dx)*xt); int yi2=h/2 - (int)((h-2*dy)*yt);
				if(k+i>0) g.drawLine(xi, yi, xi2, yi2); 
				xi=xi2; yi=yi2;
			}
		}
	}
	public void paintC1Sine(Graphics g) {
		// One period is sampled at 201 points across the plot width, using the same halving as the
		// mode 8 sampling.
		int n=200; int xi=0, yi=0; double pi2=2.*Math.PI;
		g.setColor(Color.BLUE);
		for (int k=0; k<=n; k++) { // 線分プロット
			double tt=pi2*k/n, sm=0.; 
			for (int i=0; i<ns; i++) 
				sm+=amp[i]*Math.sin((i+1)*tt);
			int xi2=dx+(w-2*dx)*k/n;
			int yi2=h/2 - (int)Math.round((h-2*dy)*sm/2.);
			if(k>0) g.drawLine(xi, yi, xi2, yi2);
			xi=xi2; yi=yi2;
		}
	}
	/**
	 * In the point modes this panel only shows help text. Otherwise it lists each harmonic's
	 * number and coefficient and draws a bar, red when positive and green when negative.
	 */
	public void paintC2(Graphics g) { // 係数
		if (lMode<8) {
			g.setColor(Color.GRAY);
			g.drawString("波形入力方法の選択",dx,dy);
			g.drawString("　１．直線", dx, 3*dy);
			g.drawString("　　　入力された点群を直線で結んだ波形", dx, 4*dy);
			g.drawString("　２．曲線", dx, 6*dy);
			g.drawString("　　　入力された点群を曲線で結んだ波形", dx, 7*dy);
			g.drawString("　　　３種類の方法(1, 2, 3)で曲線化（ﾎﾞﾀﾝｸﾘｯｸで変更可）",dx, 8*dy);
			g.drawString("　３．正弦波（合成）", dx, 10*dy);
			g.drawString("　　　次数とパターンにより合成された波形", dx, 11*dy);
			g.drawString("　４．正弦波（合成－＞スプライン近似）", dx, 13*dy);
			g.drawString("　　　次数とパターンにより合成された波形を", dx, 14*dy);
			g.drawString("　　　スプライン近似する", dx, 15*dy);
			return;
		}
		int nsm=20, nsx=ns;
		int x0=dx+(w-2*dx)/3, xm=(w-2*dx)*2/3;
		double r; int xi=0, yi=0;
		g.setColor(Color.GRAY); g.drawString("次数 ＆ 係数",dx,y02-2); 
			g.drawString("係数変更：左ｸﾘｯｸ　係数 = 0：右ｸﾘｯｸ",x0,h-5);
		String str="";
		if (kpat>0) {
			str=(String)itemPat[kpat];
			if (kpatm>0) str+=" (変更)";
		}
		g.drawString(str, w/2+5, y02/2);
		for (int k=0; k<=nsm; k++) { // 係数点
			g.setColor(new Color(0xdddddd));
			if (k%5==0) { g.setColor(Color.BLUE);
				g.drawString(""+(2.*k-nsm)/nsm, x0+xm*k/nsm-8, y02-1); 
				g.setColor(new Color(0xaaaaaa)); }
			if (k==nsm/2) g.setColor(Color.BLACK);
			g.drawLine(x0+xm*k/nsm, y02, x0+xm*k/nsm, h-dy); 
		}
		for (int k=0; k<=nsx; k++) { // 次数
			g.setColor(new Color(0xdddddd));
			if (k%5==0) g.setColor(new Color(0xaaaaaa));
			// The black rows at k=0 and k=npa bracket the active harmonics.
			if (k==0 || k==npa) g.setColor(Color.BLACK); 
			yi=y02+(h-y02-dy)*k/nsx;
			r=yi+(h-y02-dy)/nsx; g.drawLine(dx, yi, w-dx, yi); 
			if (k==nsx) break;
			g.setColor(Color.BLACK); g.drawString(""+(k+1), dx,(int)r); 
			g.setColor(Color.BLUE);
			String rStr=df3.format(amp[k]);
			int sw = getFontMetrics(g.getFont()).stringWidth(rStr); // 文字列幅
			g.drawString(rStr, x0-dx/2-sw, (int)r); 
			xi=x0 + (int)Math.round(xm*amp[k]/2.); // 係数プロット
			g.setColor(Color.RED); if (xi<x0) g.setColor(Color.GREEN);
			g.fillRect(Math.min(xi,x0), yi, Math.abs(xi-x0), (int)r-yi);
		}
	}
	/**
	 * ir 0 restores the hand-entered points and puts the text field back in slot 6. ir 1 sets np
	 * to 4·ns samples, which is 80 when ns is 20, for the resampling in mode 8.
	 */
	public void restoreData(int ir) { // 入力方法切替時のデータ・パネル切替
		if (ir==0) {
			np=nl; for (int i=0; i<np; i++) for (int c=0; c<2; c++) wf[i][c]=wfl[i][c];
			labnh.setText("入力点数（≦ 80）"); cbPat.setVisible(false); pN.remove(cbN); pN.add(tfn, 6);
		} else {
			np=ns*4; labnh.setText("合成次数（1 ～ 20）"); cbPat.setVisible(true);  pN.remove(tfn); pN.add(cbN, 6);
		}
	}
	/**
	 * A positive n clears all coefficients and records the pattern. It then fills only the first
	 * npa harmonics. Patterns 1–8 are scaled by 1/2 and patterns 9–12 are not.
	 */
	public void setPat(int n) {
		np=ns*4;
		if (n>0) { for (int i=0; i<ns; i++) amp[i]=0.; kpat=n; kpatm=0; }
		switch (n) {
			case 1: // パターン 1/f^2
				for (int i=0; i<npa; i++) amp[i]=1./2./Math.pow(i+1., 2.); break;
			case 2: // パターン 1/f^2 (符号交互）
				// (1 - i%2*2) alternates +1 and -1 over consecutive harmonics.
				for (int i=0; i<npa; i++) amp[i]=(1-i%2*2)/2./Math.pow(i+1., 2.); break;
			case 3: // パターン 1/f
				for (int i=0; i<npa; i++) amp[i]=1./2./(i+1.); break;
			case 4: // パターン 1/f (符号交互）
				for (int i=0; i<npa; i++) amp[i]=(1-i%2*2)/2./(i+1.); break;
			case 5: // 奇数次のみ 1/f^2
				for (int i=0; i<npa; i++) { if (i%2==0) amp[i]=1./2./Math.pow(i+1., 2.); } break;
			case 6: // 奇数次のみ 1/f^2(符号交互)
				// For even i, (1 - i%4) gives +1 at i=0, -1 at i=2 and +1 at i=4, so the odd
				// harmonics alternate in sign.
				for (int i=0; i<npa; i++) { if (i%2==0) amp[i]=(1-i%4)/2./Math.pow(i+1., 2.); } break;
			case 7: // 奇数次のみ 1/f 
				for (int i=0; i<npa; i++) { if (i%2==0) amp[i]=1./2./(i+1.); } break;
			case 8: // 奇数次のみ 1/f(符号交互)
				for (int i=0; i<npa; i++) { if (i%2==0) amp[i]=(1-i%4)/2./(i+1.); } break;
			case 9: // 偶数次のみ 1/f^2
				for (int i=0; i<npa; i++) { if (i%2==1) amp[i]=1./Math.pow(i+1., 2.); } break;
			case 10: // 偶数次のみ 1/f^2(符号交互)
				// For odd i, (1 - (i-1)%4) gives +1 at i=1 and -1 at i=3, so the even harmonics
				// alternate in sign.
				for (int i=0; i<npa; i++) { if (i%2==1) amp[i]=(1-(i-1)%4)/Math.pow(i+1., 2.); } break;
			case 11: // 偶数次のみ 1/f
				for (int i=0; i<npa; i++) { if (i%2==1) amp[i]=1./(i+1.); } break;
			case 12: // 偶数次のみ 1/f(符号交互)
				for (int i=0; i<npa; i++) { if (i%2==1) amp[i]=(1-(i-1)%4)/(i+1.); } break;
		}
	}
}
