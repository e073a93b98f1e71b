/*
 * Simulates a polar-planimeter linkage in an AWT applet: a fixed pole P, a pole arm to the pivot
 * F, a tracer arm from F to the tracer T, and a wheel W on the tracer arm's line, all drawn over a
 * sample shape. Mouse drags call trace, which walks F and the wheel circles along Bresenham circle
 * tables built by make, so every position is an integer table point and every swept area is an
 * exact integer. Areas are kept doubled, as cross-product sums, in the *ag fields, and doreadings
 * combines them into scaled readings in read-only text fields. The move checkboxes edit arm
 * lengths through domove, and leaving move mode rebuilds the tables with make before tracing
 * resumes. All of this state lives in fields shared by the synchronized AWT handlers.
 */
import java.applet.Applet;
import java.awt.Checkbox;
import java.awt.CheckboxGroup;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.Label;
import java.awt.Panel;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Scrollbar;
import java.awt.TextField;

public class planimtr extends Applet {

	/**
	 * Offscreen buffer of the drawing area, px1 by py1, replaced on every reshape; paint composes
	 * everything here and then copies it to the screen.
	 */
	private Image image;

	/**
	 * Sample shape shown under the instrument; it is set to null after a load error, and its size
	 * gives back_x1 and back_y1.
	 */
	private Image back;
	/**
	 * Graphics of image; paint translates it to background coordinates and back, so each translate
	 * must stay paired.
	 */
	private Graphics g;

	private Panel p_right;

	// right panel
	private Checkbox cb_clearandtrace;
	private Checkbox cb_continuetrace;
	private Checkbox cb_discontinuoustrace;

	/**
	 * These four select move mode; handleEvent and domouse compare cb_last against them to decide
	 * what a drag changes.
	 */
	private Checkbox cb_move;
	private Checkbox cb_movepivot;
	private Checkbox cb_movetracer;
	private Checkbox cb_movewheel;

	private Checkbox cb_ruler;

	private Checkbox cb_scalefactor;
	private Checkbox cb_scalename;

	/**
	 * Signed arm lengths and wheel offset, editable only while their checkbox is selected.
	 */
	private TextField tf_movepivot;
	private TextField tf_movetracer;
	private TextField tf_movewheel;

	private TextField tf_ruler;
	private TextField tf_scalefactor;
	private TextField tf_scalename;

	/**
	 * Read-only outputs written by doreadings.
	 */
	private TextField tf_botharms;
	private TextField tf_polearm;
	private TextField tf_tracerwheel;
	private TextField tf_pivotwheel;
	private TextField tf_wheelreading;
	private TextField tf_zerocircle;
	private TextField tf_wheelpluscircle;
	private TextField tf_wheelminuscircle;

	/**
	 * Holds the built-in names from backname plus any applet parameters that init adds; choosing
	 * one calls getback.
	 */
	private Choice c_sample;

	private Scrollbar sb_horizontal;
	private Scrollbar sb_vertical;
	private Label l_scrollbar;

	/**
	 * Top-left of the background inside the drawing area: centred when the background fits,
	 * otherwise minus the scroll position.
	 */
	private int back_x0;
	private int back_y0;

	/**
	 * Background width and height, 0 while unknown.
	 */
	private int back_x1;
	private int back_y1;


	/**
	 * The selected checkbox, the text field it unlocked (null if none) and that field's last
	 * accepted text, which is restored when new input is rejected.
	 */
	private Checkbox cb_last;
	private TextField tf_last;
	private String str_last;

/**
 * Doubled wheel readings carried over from earlier strokes in discontinuous mode; doreadings adds
 * them to the current stroke.
 */
private int disag;

	/**
	 * tracemode is true when a trace checkbox is selected; movemode is true when a move checkbox
	 * is selected, during which the circle tables may be stale.
	 */
	private boolean tracemode;
	private boolean movemode;

	/**
	 * Scale factor, its square negated when the factor and TF differ in sign, and integer copies
	 * of both; isintscale2 lets readings print as whole numbers.
	 */
	private double dblscale;
	private double dblscale2;
	private int intscale;
	private int intscale2;
	private boolean isintscale2;

	/**
	 * True while the background is still loading from a URL, so paint clears the whole area first.
	 */
	private boolean backbusy;

	/**
	 * Arm lengths in pixels; paint divides by them so the arm outlines keep a fixed width.
	 */
	private int polescale;
	private int tracerscale;

	/**
	 * Drawing area: origin px0,py0 and size px1,py1, with the size reduced by any scrollbar.
	 */
	private int px0;
	private int py0;
	private int px1;
	private int py1;

	/**
	 * Unit direction of the pole arm and its signed length; a negative length puts F on the
	 * opposite side of P.
	 */
	private double FPx;
	private double FPy;
	private double FP;

	/**
	 * Unit direction and signed length of the tracer arm, measured from F.
	 */
	private double TFx;
	private double TFy;
	private double TF;

	/**
	 * Signed wheel position along the tracer arm, measured from F in the TF direction.
	 */
	private double WF;

	private int Fx;
	private int Fy;

	/**
	 * Squared lengths: FP2 is the pole arm, TF2 the tracer arm, FW2 pivot to wheel and TW2 tracer
	 * to wheel; P, T and W hold integer positions.
	 */
	private int FP2;
	private int Px;
	private int Py;
	private int TF2;
	private int Tx;
	private int Ty;
	private int FW2;
	private int TW2;
	private int Wx;
	private int Wy;

	/**
	 * Squared bounds on the pole-to-tracer distance the linkage can reach, narrowed by make; trace
	 * rejects points outside them.
	 */
	private int TPmin2;
	private int TPmax2;

	/**
	 * Wheel place on the arm line: -1 behind F away from T, 0 from F up to T, 1 beyond T. With
	 * TF=100, WF=-15 gives -1, WF=50 gives 0 and WF=120 gives 1.
	 */
	private int FWT;
	/**
	 * True when FP and TF differ in sign; it flips which way make and trace walk the pole circle.
	 */
	private boolean ccw;
	/**
	 * Doubled zero-circle area built from three areacircle results; it is the offset in the wheel
	 * plus and minus circle readings.
	 */
	private int ZCa;

	/**
	 * Ruler line in background coordinates; isruler is false when both ends coincide.
	 */
	private boolean isruler;
	private int rx0;
	private int ry0;
	private int rx1;
	private int ry1;

	/**
	 * Number of points in one full turn of each reference circle.
	 */
	private int FPc;
	private int TWc;
	private int FWc;

	/**
	 * Doubled area swept so far around each circle's centre.
	 */
	private int FPag;
	private int TWag;
	private int FWag;

	/**
	 * Cumulative doubled fan area from index 0 to each index, over three turns, so the difference
	 * of two entries is the area between them.
	 */
	private int FPa[];
	private int TWa[];
	private int FWa[];

	/**
	 * Circle point tables over three turns. The f tables run counterclockwise in y-up terms, and
	 * the b tables are their mirror in y, sharing the f x arrays.
	 */
	private int FPfx[];
	private int TWfx[];
	private int FWfx[];

	private int FPfy[];
	private int TWfy[];
	private int FWfy[];

	/**
	 * Step from the previous point to each point; each component is -1, 0 or 1.
	 */
	private int FPfdx[];
	private int TWfdx[];
	private int FWfdx[];

	private int FPfdy[];
	private int TWfdy[];
	private int FWfdy[];

	/**
	 * Current index in the forward table; the matching backward index is the point count minus it.
	 */
	private int FPfi;
	private int TWfi;
	private int FWfi;

	/**
	 * Growable vertex lists of the drawn fan polygons: the centre, the start point, then the
	 * circle points walked so far.
	 */
	private int FPfxg[];
	private int TWfxg[];
	private int FWfxg[];

	private int FPfyg[];
	private int TWfyg[];
	private int FWfyg[];

	/**
	 * Capacity of those lists.
	 */
	private int FPflg;
	private int TWflg;
	private int FWflg;

	/**
	 * Entries filled so far. Stale entries past the drawn count still equal the table points that
	 * a later walk would copy.
	 */
	private int FPfug;
	private int TWfug;
	private int FWfug;

	/**
	 * Vertices to draw. Forward and backward counts change by opposite amounts, so their sum stays
	 * as makepolygons set it.
	 */
	private int FPfig;
	private int TWfig;
	private int FWfig;

	private int FPbx[];
	private int TWbx[];
	private int FWbx[];

	private int FPby[];
	private int TWby[];
	private int FWby[];

	private int FPbdx[];
	private int TWbdx[];
	private int FWbdx[];

	private int FPbdy[];
	private int TWbdy[];
	private int FWbdy[];

	private int FPbi;
	private int TWbi;
	private int FWbi;

	private int FPbxg[];
	private int TWbxg[];
	private int FWbxg[];

	private int FPbyg[];
	private int TWbyg[];
	private int FWbyg[];

	private int FPblg;
	private int TWblg;
	private int FWblg;

	private int FPbug;
	private int TWbug;
	private int FWbug;

	private int FPbig;
	private int TWbig;
	private int FWbig;

	/**
	 * Tracer path polygon relative to P: P, the first F and T, each later T, and the current F.
	 * TPag is its doubled shoelace area, TPlg its capacity and TPig its count.
	 */
	private int TPxg[];
	private int TPyg[];
	private int TPlg;
	private int TPig;
	private int TPag;

	private static final int tick=5;
	private static final int tick2=10;

	/**
	 * Shortest pole or tracer arm accepted from text or drag.
	 */
	private static final int minarm=10;

	/**
	 * Builds the right-hand controls, while init sets the geometry. The backname initialiser runs
	 * before this body, so the loop below can read it.
	 */
	public planimtr() {

		GridBagLayout gbl = new GridBagLayout();
		GridBagConstraints gbc = new GridBagConstraints();

		c_sample = new Choice();
		// Stops at the null that ends backname.
		for(int i=0; backname[i]!=null; i++)
			c_sample.addItem(backname[i]);

		CheckboxGroup gp = new CheckboxGroup();

		// All checkboxes share one group, so only one is selected at a time and handleEvent
		// dispatches on which one it is.
		cb_clearandtrace=new Checkbox("clear and trace", gp, true);
		cb_continuetrace=new Checkbox("continue trace", gp, false);
		cb_discontinuoustrace=new Checkbox("discontinuous trace", gp, false);

		cb_move=new Checkbox("move", gp, false);
		cb_movepivot=new Checkbox("move pivot", gp, false);
		cb_movetracer=new Checkbox("move tracer", gp, false);
		cb_movewheel=new Checkbox("move wheel", gp, false);

		cb_ruler=new Checkbox("ruler", gp, false);

		cb_scalefactor=new Checkbox("scale factor", gp, false);
		cb_scalename=new Checkbox("scale name", gp, false);

		tf_movepivot=dotf();
		tf_movetracer=dotf();
		tf_movewheel=dotf();

		tf_ruler=dotf();
		tf_scalefactor=dotf();
		tf_scalename=dotf();

		tf_botharms=dotf();
		tf_polearm=dotf();
		tf_tracerwheel=dotf();
		tf_pivotwheel=dotf();
		tf_wheelreading=dotf();
		tf_zerocircle=dotf();
		tf_wheelpluscircle=dotf();
		tf_wheelminuscircle=dotf();

		tf_ruler.setText("1");
		tf_scalefactor.setText("1");
		tf_scalename.setText("pixels");

		sb_horizontal=new Scrollbar(Scrollbar.HORIZONTAL);
		sb_vertical=new Scrollbar(Scrollbar.VERTICAL);
		l_scrollbar=new Label("");

		p_right = new Panel();

		Panel p_controls = new Panel();

		this.setBackground(Color.white);
		// Null layout: reshape places the scrollbars, label and panel by hand.
		this.setLayout(null);

		this.add(sb_horizontal);
		this.add(sb_vertical);
		this.add(l_scrollbar);
		this.add(p_right);

		p_right.setLayout(gbl);

		gbc.insets=new Insets(0,2,0,2);
		// Both panels share one GridBagLayout, which keeps its constraints per component.
		p_right.add(dogbc(gbl,gbc,0,0,1,1,1,1,p_controls));

		gbc.insets=new Insets(0,0,0,0);
		p_controls.setLayout(gbl);
		p_controls.add(dogbc(gbl,gbc,0,0,1,1,1,0,new Label("both arms")));
		p_controls.add(dogbc(gbl,gbc,0,1,1,1,1,1,tf_botharms));
		p_controls.add(dogbc(gbl,gbc,1,0,1,1,1,0,new Label("pole arm")));
		p_controls.add(dogbc(gbl,gbc,1,1,1,1,1,1,tf_polearm));
		p_controls.add(dogbc(gbl,gbc,2,0,1,1,1,0,new Label("tracer-wheel")));
		p_controls.add(dogbc(gbl,gbc,2,1,1,1,1,1,tf_tracerwheel));
		p_controls.add(dogbc(gbl,gbc,3,0,1,1,1,0,new Label("pivot-wheel")));
		p_controls.add(dogbc(gbl,gbc,3,1,1,1,1,1,tf_pivotwheel));
		p_controls.add(dogbc(gbl,gbc,4,0,1,1,1,0,new Label("wheel reading")));
		p_controls.add(dogbc(gbl,gbc,4,1,1,1,1,1,tf_wheelreading));
		p_controls.add(dogbc(gbl,gbc,5,0,1,1,1,0,new Label("zero circle")));
		p_controls.add(dogbc(gbl,gbc,5,1,1,1,1,1,tf_zerocircle));
		p_controls.add(dogbc(gbl,gbc,6,0,1,1,1,0,new Label("wheel + circle")));
		p_controls.add(dogbc(gbl,gbc,6,1,1,1,1,1,tf_wheelpluscircle));
		p_controls.add(dogbc(gbl,gbc,7,0,1,1,1,0,new Label("wheel - circle")));
		p_controls.add(dogbc(gbl,gbc,7,1,1,1,1,1,tf_wheelminuscircle));
		p_controls.add(dogbc(gbl,gbc,8,0,1,2,1,1,c_sample));
		p_controls.add(dogbc(gbl,gbc,9,0,1,2,1,1,cb_clearandtrace));
		p_controls.add(dogbc(gbl,gbc,10,0,1,2,1,1,cb_continuetrace));
		p_controls.add(dogbc(gbl,gbc,11,0,1,2,1,1,cb_discontinuoustrace));
		p_controls.add(dogbc(gbl,gbc,12,0,1,2,1,0,cb_move));
		p_controls.add(dogbc(gbl,gbc,13,0,1,1,1,0,cb_movepivot));
		p_controls.add(dogbc(gbl,gbc,13,1,1,1,1,1,tf_movepivot));
		p_controls.add(dogbc(gbl,gbc,14,0,1,1,1,0,cb_movetracer));
		p_controls.add(dogbc(gbl,gbc,14,1,1,1,1,1,tf_movetracer));
		p_controls.add(dogbc(gbl,gbc,15,0,1,1,1,0,cb_movewheel));
		p_controls.add(dogbc(gbl,gbc,15,1,1,1,1,1,tf_movewheel));
		p_controls.add(dogbc(gbl,gbc,16,0,1,1,1,0,cb_ruler));
		p_controls.add(dogbc(gbl,gbc,16,1,1,1,1,1,tf_ruler));
		p_controls.add(dogbc(gbl,gbc,17,0,1,1,1,0,cb_scalefactor));
		p_controls.add(dogbc(gbl,gbc,17,1,1,1,1,1,tf_scalefactor));
		p_controls.add(dogbc(gbl,gbc,18,0,1,1,1,0,cb_scalename));
		p_controls.add(dogbc(gbl,gbc,18,1,1,1,1,1,tf_scalename));

	}

	/**
	 * Read-only field starting at 0; handleEvent unlocks the one tied to the selected checkbox.
	 */
	private TextField dotf() {
		TextField tf = new TextField("0");
		tf.setEditable(false);
		return tf;
	}


	/**
	 * Fills every cell and stores a copy of the reused constraints for component. The argument
	 * order is row, column, height, width, weighty, weightx.
	 */
	private Component dogbc(GridBagLayout gbl, GridBagConstraints gbc, int row, int col, int height, int width, int weighty, int weightx, Component component) {
		gbc.fill=GridBagConstraints.BOTH;
		gbc.gridx=col;
		gbc.gridy=row;
		gbc.gridwidth=width;
		gbc.gridheight=height;
		gbc.weightx=weightx;
		gbc.weighty=weighty;
		gbl.setConstraints(component, gbc);
		return component;
	}

	/**
	 * Built-in sample names, ending with null.
	 */
	private String backname[] = { "small square", "small circle", "large square", "large circle", "hexagon", "eccentric", "I beam", "box beam", "triangles", "sine", null };


	private Image getback(String name) {
		backbusy=false;
		Image im = createImage(400,400);
		Graphics g = im.getGraphics();
		g.setColor(Color.white);
		g.fillRect(0,0,400,400);
		g.setColor(Color.magenta);
		if(name.equals("small square")) {
			g.fillRect(275,175,50,50);
			caption(g,"area=2500",300,225);
		} else if(name.equals("small circle")) {
			g.fillOval(275,175,50,50);
			caption(g,"area=1963",300,230);
		} else if(name.equals("large square")) {
			g.fillRect(100,100,200,200);
			caption(g,"area=40000",200,300);
		} else if(name.equals("large circle")) {
			g.fillOval(100,100,200,200);
			caption(g,"area=31416",200,300);
		} else if(name.equals("hexagon")) {
			Polygon p = new Polygon();
			p.addPoint(350,200);
			p.addPoint(325,157);
			p.addPoint(275,157);
			p.addPoint(250,200);
			p.addPoint(275,243);
			p.addPoint(325,243);
			g.fillPolygon(p);
			caption(g,"area=6495",300,243);
		} else if(name.equals("eccentric")) {
			g.fillOval(252,152,96,96);
			caption(g,"area=5429",300,248);
			g.setColor(Color.white);
			g.fillOval(284,176,48,48);
		} else if(name.equals("I beam")) {
			g.fillRect(270,150,60,100);
			caption(g,"area=3600",300,250);
			g.setColor(Color.white);
			g.fillRect(270,170,20,60);
			g.fillRect(310,170,20,60);
		} else if(name.equals("box beam")) {
			g.fillRect(250,150,100,100);
			caption(g,"area=6400",300,250);
			g.setColor(Color.white);
			g.fillRect(270,170,60,60);
		} else if(name.equals("triangles")) {
			// Each triangle is half its base times its height: 125 by 160, 100 by 200 and 80 by
			// 250 all give 10000.
			Polygon p = new Polygon();
			p.addPoint(20,300);
			p.addPoint(145,300);
			p.addPoint(145,140);
			g.fillPolygon(p);
			p = new Polygon();
			p.addPoint(165,300);
			p.addPoint(265,300);
			p.addPoint(265,100);
			g.fillPolygon(p);
			p = new Polygon();
			p.addPoint(285,300);
			p.addPoint(365,300);
			p.addPoint(365,50);
			g.fillPolygon(p);
			caption(g,"area=10000",82,300);
			caption(g,"area=10000",215,300);
			caption(g,"area=10000",325,300);
		} else if(name.equals("sine")) {
			// Draws one sine period of amplitude 100 over about 100π pixels; each lobe integrates
			// to 100 times 50 times 2, which is 10000.
			Polygon p = new Polygon();
			p.addPoint(43,200);
			for(int x=-157; x<=157; x++)
				p.addPoint(200+x,(int)(200.-100.*Math.sin(x/50.)));
			p.addPoint(357,200);
			g.fillPolygon(p);
			caption(g,"area=10000",279,200);
			int ht = g.getFontMetrics().getHeight();
			caption(g,"area=10000",121,200-ht-ht);
		} else backbusy=true;
		g.dispose();
		if(backbusy) {
			im.flush();
			im=this.getImage(getDocumentBase(),name);
		}
		return im;
	}

	/**
	 * Centres s horizontally on c, with its baseline one font height below y.
	 */
	private void caption(Graphics g, String s, int c, int y) {
		g.drawString(s,c-g.getFontMetrics().stringWidth(s)/2,y+g.getFontMetrics().getHeight());
	}

	/**
	 * Sets the start pose, builds the tables and loads the first sample. The order matters: domove
	 * needs dblscale, and make needs the squared lengths, FWT, ccw and T that domove sets.
	 */
	public synchronized void init() {
		super.init();

		// Appends param0, param1 and so on until the first missing one.
		for(int i=0; getParameter("param"+i)!=null; i++) {
			c_sample.addItem(super.getParameter("param"+i));
		}

		// Start pose: P at (200,200), pole arm 75 straight down on screen, tracer arm 100 to the
		// right, and wheel 15 behind the pivot.
		Px=200;
		Py=200;
		FPx=0.;
		FPy=1.;
		TFx=1.;
		TFy=0.;
		FP=75.;
		tf_movepivot.setText(String.valueOf(FP));
		FP2=sqr(FP);
		TF=100.;
		tf_movetracer.setText(String.valueOf(TF));
		TF2=sqr(TF);
		WF=-15.;
		tf_movewheel.setText(String.valueOf(WF));
		FW2=sqr(WF);

		doscale(1.);
		domove();

		tracemode=true;
		movemode=false;
		make();

		cb_last=cb_clearandtrace;
		tf_last=null;
		str_last=null;

		back=getback(backname[0]);

		doreshape();
	}


	public synchronized void destroy() {
		if(g!=null) {
			g.dispose();
			g=null;
		}
		if(image!=null) {
			image.flush();
			image=null;
		}
		if(back!=null) {
			back.flush();
			back=null;
		}
	}

	/**
	 * Re-runs the layout with the current bounds; used when the background's size may have
	 * changed.
	 */
	private void doreshape() { reshape(super.location().x,super.location().y,super.size().width,super.size().height); }

	/**
	 * Splits the applet into the drawing area and the control panel, centres the background, adds
	 * scrollbars where it overflows, and makes a new offscreen buffer.
	 */
	public synchronized void reshape(int x, int y, int wi, int hi) {
		super.reshape(x,y,wi,hi);
		if(wi<=0 || hi<=0) return;
		Dimension d = super.size();

		int wid = sb_vertical.preferredSize().width;
		int ht = sb_horizontal.preferredSize().height;

		px0=0;
		// The drawing area takes the width less 200 for the panel, but at least two thirds of it;
		// a 600-wide applet gives max(400, 400) = 400.
		px1=Math.max(d.width-200,d.width*2/3);
		py0=0;
		py1=d.height;

		p_right.reshape(px0+px1,py0,d.width-px0-px1,py1);

		// A size of -1 means it is not known yet, and it is treated as 0.
		if(back==null || (back_x1=back.getWidth(this))==-1) back_x1=0;
		if(back==null || (back_y1=back.getHeight(this))==-1) back_y1=0;
		back_x0=(px1-back_x1)/2;
		back_y0=(py1-back_y1)/2;
		// When one side overflows, the other side is shifted by half a scrollbar so the picture
		// stays centred beside it.
		if(back_x0<0 || back_y0<0) {
			if(back_x0>=wid/2) back_x0-=wid/2;
			else if(back_y0>=ht/2) back_y0-=ht/2;
		}

		l_scrollbar.show(back_x0<0 || back_y0<0);
		sb_horizontal.show(back_x0<0);
		sb_vertical.show(back_y0<0);
		
		// Scrollbars take their room from the drawing area.
		if(back_x0<0) py1-=ht;
		if(back_y0<0) px1-=wid;
		if(back_x0<0) {
			sb_horizontal.reshape(px0,py0+py1,px1,ht);
			// Value 0, visible amount px1, range up to the background width, so scrolling starts
			// at the left edge.
			sb_horizontal.setValues(0,px1,0,back_x1);
			sb_horizontal.setPageIncrement(px1/2);
			back_x0=0;
		}
		if(back_y0<0) {
			sb_vertical.reshape(px0+px1,py0,wid,py1);
			sb_vertical.setValues(0,py1,0,back_y1);
			sb_vertical.setPageIncrement(py1/2);
			back_y0=0;
		}

		if(g!=null) {
			g.dispose();
			g=null;
		}
		if(image!=null) {
			image.flush();
			image=null;
		}

		image=createImage(px1,py1);
		g=image.getGraphics();

	}


	/**
	 * Only the background is followed. For any other image, or on an error or abort, the
	 * background is dropped and false stops further updates.
	 */
	public synchronized boolean imageUpdate(Image im, int info, int x, int y, int w, int h) {
		if(im!=back || (info&(ERROR|ABORT))!=0) {
			back=null;
			return false;
		}
		// Once both sizes are known, the layout is redone around them.
		if((info&(WIDTH|HEIGHT))==(WIDTH|HEIGHT))
			doreshape();
		if((info&(SOMEBITS|ALLBITS))!=0)
			super.repaint(px0,py0,px1,py1);
		// Asks for updates until all bits and both sizes have arrived; the same result marks the
		// background as busy for paint.
		return backbusy = (info&(ALLBITS|WIDTH|HEIGHT))!= (ALLBITS|WIDTH|HEIGHT);
	}


	/**
	 * Skips the default clear and repaints straight from the offscreen buffer.
	 */
	public void update(Graphics fg) {
		paint(fg);
	}


	/**
	 * Redraws the background and the XOR-drawn instrument into the buffer, fills the swept
	 * polygons, then copies the buffer to the screen.
	 */
	public synchronized void paint(Graphics fg) {
		Rectangle box = fg.getClipRect();
		box.x-=px0;
		box.y-=py0;
		// The clip rectangle is now in drawing-area coordinates; nothing is done when it misses
		// the area.
		if(box.x>=px1 || box.x+box.width<=0 || box.y>=py1 || box.y+box.height<=0)
			return;
		g.setPaintMode();
		g.setColor(Color.white);
		box.x-=back_x0;
		box.y-=back_y0;
		// Clears the buffer only when the background cannot cover the clip.
		if(back==null || backbusy || box.x<0 || box.x+box.width>back_x1 || box.y<0 || box.y+box.height>back_y1)
			g.fillRect(0,0,px1,py1);
		g.translate(back_x0,back_y0);
		if(back!=null) g.drawImage(back,0,0,Color.white,this);
		// XOR drawing makes overlapping instrument lines invert each other over the picture.
		g.setXORMode(Color.white);
		g.setColor(Color.black);
		g.drawOval(Px-tick,Py-tick,2*tick,2*tick);
		// The wheel marker is left out when the wheel sits on F or on T.
		if(FW2!=0 && (FW2!=TF2 || FWT<0)) g.drawOval(Wx-tick,Wy-tick,2*tick,2*tick);
		g.drawOval(Tx-tick,Ty-tick,2*tick,2*tick);
		g.drawOval(Fx-tick,Fy-tick,2*tick,2*tick);
		// Offset of about half of tick2+3 pixels, perpendicular to the pole arm, for its two
		// outline lines. For F 75 below P: i=0 and j=(75*13/75)>>1=6, so the lines run at x-6 and
		// x+6.
		int i=((Fx-Px)*(tick2+3)/polescale)>>1;
		int j=((Fy-Py)*(tick2+3)/polescale)>>1;
		g.drawLine(Px-j,Py+i,Fx-j,Fy+i);
		g.drawLine(Px+j,Py-i,Fx+j,Fy-i);

		int k;
		int l;
		int m;
		int n;
		// The tracer arm outline spans F to T, extended to W when the wheel lies outside that
		// segment.
		if(FWT<0) {
			k=Wx;
			l=Wy;
		} else {
			k=Fx;
			l=Fy;
		}
		if(FWT>0) {
			m=Wx;
			n=Wy;
		} else {
			m=Tx;
			n=Ty;
		}
		i=((m-k)*(tick2+3)/tracerscale)>>1;
		j=((n-l)*(tick2+3)/tracerscale)>>1;
		g.drawLine(k-j,l+i,m-j,n+i);
		g.drawLine(k+j,l-i,m+j,n-i);

		// Shorter perpendicular ticks mark W and T, and one more along the arm at T forms a cross
		// there.
		i=((m-k)*(tick2-1)/tracerscale)>>1;
		j=((n-l)*(tick2-1)/tracerscale)>>1;
		if(FW2!=TF2 || FWT<0) {
			g.drawLine(Wx-j,Wy+i,Wx+j,Wy-i);
			g.drawLine(Tx-j,Ty+i,Tx+j,Ty-i);
		}
		g.drawLine(Tx-i,Ty-j,Tx+i,Ty+j);

		if(isruler)
			g.drawLine(rx0,ry0,rx1,ry1);

		// Fan polygons are stored relative to their centres, so the context moves to P and then to
		// W. A count of 2 or less, or 4 for the tracer path, means nothing has been swept.
		g.setColor(Color.cyan);
		g.translate(Px,Py);
		if(FPfig>2) g.fillPolygon(FPfxg,FPfyg,FPfig);
		if(FPbig>2) g.fillPolygon(FPbxg,FPbyg,FPbig);
		if(TPig>4) g.fillPolygon(TPxg,TPyg,TPig);
		g.translate(-Px,-Py);

		g.setColor(Color.yellow);
		g.translate(Wx,Wy);
		if(FWfig>2) g.fillPolygon(FWfxg,FWfyg,FWfig);
		if(FWbig>2) g.fillPolygon(FWbxg,FWbyg,FWbig);
		if(TWfig>2) g.fillPolygon(TWfxg,TWfyg,TWfig);
		if(TWbig>2) g.fillPolygon(TWbxg,TWbyg,TWbig);
		g.translate(-Wx,-Wy);

		g.translate(-back_x0,-back_y0);
		fg.drawImage(image,px0,py0,px1,py1,this);
	}


	public synchronized boolean handleEvent(Event e) {

		if(e.target instanceof Scrollbar) {
			if(e.id==Event.SCROLL_LINE_UP || e.id==Event.SCROLL_LINE_DOWN || e.id==Event.SCROLL_PAGE_UP || e.id==Event.SCROLL_PAGE_DOWN || e.id==Event.SCROLL_ABSOLUTE) {
				// The scroll value becomes a negative offset of the background.
				if(e.target==sb_horizontal) back_x0=-((Integer)e.arg).intValue();
				else back_y0=-((Integer)e.arg).intValue();
				super.repaint(px0,py0,px1,py1);
				return true;
			}
			return super.handleEvent(e);
		}

		if(e.id!=Event.ACTION_EVENT) return super.handleEvent(e);

		if(e.target==c_sample) {
			// Replaces the background, then redoes the layout, since its size may differ.
			Image im = getback((String)e.arg);
			if(back!=null) {
				back.flush();
				back=null;
			}
			back=im;
			doreshape();
			super.repaint(px0,py0,px1,py1);
			return true;
		}

		// Any later action first commits the editable numeric field; the scale name is plain text
		// and is not parsed.
		if(tf_last!=null && tf_last!=tf_scalename) {
			double d = 0.;
			boolean ok=true;
			try {
				d = Double.valueOf(tf_last.getText()).doubleValue();
			} catch(NumberFormatException nfe) {
				ok=false;
			}
			if(!ok)
				tf_last.setText(str_last);
			else if(tf_last==tf_movepivot) {
				// Arms shorter than minarm are refused and the old text is restored.
				if(Math.abs(d)>=minarm) {
					FP=d;
					domove();
				} else
					tf_last.setText(str_last);
			} else if(tf_last==tf_movetracer) {
				if(Math.abs(d)>=minarm) {
					TF=d;
					domove();
				} else
					tf_last.setText(str_last);
			} else if(tf_last==tf_movewheel) {
				// Any wheel offset is accepted, including 0.
				WF=d;
				domove();
			} else if(tf_last==tf_ruler) {
				doruler();
			} else if(tf_last==tf_scalefactor) {
				doscale(d);
				doreadings();
			}
			super.repaint(px0,py0,px1,py1);
			str_last=tf_last.getText();
		}

		if(e.target instanceof Checkbox) {

			Checkbox cb = (Checkbox)e.target;

			// Selecting the current checkbox again changes nothing.
			if(cb==cb_last) return true;

			if(tf_last!=null)
				tf_last.setEditable(false);
			tf_last=null;


			boolean newmove = cb==cb_move || cb==cb_movepivot || cb==cb_movetracer || cb==cb_movewheel;
			if(movemode!=newmove) {
				// Leaving move mode rebuilds the circle tables for the new lengths. Entering it
				// clears the swept polygons and readings, then undomove turns the traced pose back
				// into unit directions.
				if(movemode) {
					make();
					movemode=false;
				} else {
					makepolygons();
					doreadings();
					super.repaint(px0,py0,px1,py1);
					undomove();
					movemode=true;
				}
			}

			tracemode = cb==cb_clearandtrace || cb==cb_continuetrace || cb==cb_discontinuoustrace;

			if(cb==cb_movepivot) tf_last=tf_movepivot;
			if(cb==cb_movetracer) tf_last=tf_movetracer;
			if(cb==cb_movewheel) tf_last=tf_movewheel;

			if(cb==cb_ruler) tf_last=tf_ruler;

			if(cb==cb_scalefactor) tf_last=tf_scalefactor;
			if(cb==cb_scalename) tf_last=tf_scalename;

			cb_last=cb;
			if(tf_last!=null) {
				tf_last.setEditable(true);
				str_last=tf_last.getText();
			}
			return true;
		}

		return super.handleEvent(e);
	}


	/**
	 * A press starts a stroke or a ruler line; when domouse declines the event, it passes on to
	 * the default handler.
	 */
	public synchronized boolean mouseDown(Event e, int x, int y) {
		if(domouse(x,y,true)) return true;
		return super.mouseDown(e,x,y);
	}

	public synchronized boolean mouseDrag(Event e, int x, int y) {
		if(domouse(x,y,false)) return true;
		return super.mouseDrag(e,x,y);
	}


	/**
	 * Returns false when the point lies outside the drawing area, when a move would make an arm
	 * too short, or when a scale checkbox is selected; otherwise it applies the action and
	 * repaints.
	 */
	private boolean domouse(int x, int y, boolean b) {

		x-=px0;
		y-=py0;
		if(x<0 || x>=px1 || y<0 || y>=py1) return false;

		x-=back_x0;
		y-=back_y0;

		if(tracemode) {
			// On a press, discontinuous mode banks the finished stroke's reading in disag and
			// clear-and-trace drops it; continue mode keeps both the stroke and the polygons.
			if(b) {
				if(cb_discontinuoustrace.getState())
					disag+=doreadings();
				else if(cb_clearandtrace.getState())
					disag=0;
			}
			// An unreachable point leaves the instrument as it was but still consumes the event.
			if(trace(x,y)!=0) return true;
			// Except in continue mode, a press restarts the swept polygons at the new tracer
			// place, so the jump to the press point is not counted.
			if(b && !cb_continuetrace.getState())
				makepolygons();
			doreadings();
		} else {
			// Translates the whole instrument so that P lands on the pointer.
			if(cb_last==cb_move) {
				x-=Px;
				y-=Py;
				Px+=x;
				Py+=y;
				Fx+=x;
				Fy+=y;
				Tx+=x;
				Ty+=y;
				Wx+=x;
				Wy+=y;
			} else if(cb_last==cb_movepivot) {
				x-=Px;
				y-=Py;
				// The new signed pole length is the pointer's offset from P projected on the pole
				// direction; direction (0,1) and offset (5,80) give 80.
				double d = FPx*x+FPy*y;
				if(Math.abs(d)<minarm) return false;
				tf_movepivot.setText(String.valueOf(FP=d));
				domove();
			} else if(cb_last==cb_movetracer) {
				x-=Fx;
				y-=Fy;
				double d = TFx*x+TFy*y;
				if(Math.abs(d)<minarm) return false;
				tf_movetracer.setText(String.valueOf(TF=d));
				domove();
			} else if(cb_last==cb_movewheel) {
				x-=Fx;
				y-=Fy;
				double d = TFx*x+TFy*y;
				tf_movewheel.setText(String.valueOf(WF=d));
				domove();
			} else if(cb_last==cb_ruler) {
				// A press sets the start of the line and every event sets its end.
				if(b) {
					rx0=x;
					ry0=y;
				}
				rx1=x;
				ry1=y;
				isruler=rx0!=rx1 || ry0!=ry1;
				doruler();
			} else
				return false;
		}

		super.repaint(px0,py0,px1,py1);
		return true;
	}


	/**
	 * Recomputes integer positions, squared lengths, wheel placement, the zero circle and scales
	 * from the unit directions and signed lengths.
	 */
	private void domove() {
		FP2=sqr(FP);
		TF2=sqr(TF);
		FW2=sqr(WF);
		Fx=Px+(int)Math.round(FP*FPx);
		Fy=Py+(int)Math.round(FP*FPy);
		Tx=Fx+(int)Math.round(TF*TFx);
		Ty=Fy+(int)Math.round(TF*TFy);
		Wx=Fx+(int)Math.round(WF*TFx);
		Wy=Fy+(int)Math.round(WF*TFy);
		FWT = TF<0. ? WF<TF ? 1 : WF<0. ? 0 : -1 : WF<0. ? -1 : WF<TF ? 0 : 1;
		int i=2*sqrt(TF2*(long)FW2);
		// Squared tracer-to-wheel distance: the lengths add when the wheel is behind F and
		// subtract otherwise. TF=100 and WF=-15 give 10000+225+3000=13225, which is 115 squared.
		TW2= FWT<0 ? TF2+FW2+i : TF2+FW2-i;
		ccw = (FP>=0.) != (TF>=0.);
		ZCa = areacircle(FP2)+areacircle(TW2)-areacircle(FW2);
		// Reapplied because the sign of dblscale2 depends on TF.
		doscale(dblscale);
		doreadings();
		polescale=sqrt(FP2);
		// Length of the drawn tracer-arm segment: T to W when the wheel is behind F, F to T when
		// it is between them, and F to W when it is beyond T.
		tracerscale=sqrt(FWT<0?TW2:FWT==0?TF2:FW2);
	}


	/**
	 * Recovers unit directions from the current integer positions, flipped for negative lengths so
	 * that FP*FPx and TF*TFx in domove land on the same points.
	 */
	private void undomove() {
		double d = Math.sqrt(sqr(Fx-Px)+sqr(Fy-Py));
		FPx=(FP>=0?Fx-Px:Px-Fx)/d;
		FPy=(FP>=0?Fy-Py:Py-Fy)/d;
		d=Math.sqrt(sqr(Tx-Fx)+sqr(Ty-Fy));
		TFx=(TF>=0?Tx-Fx:Fx-Tx)/d;
		TFy=(TF>=0?Ty-Fy:Fy-Ty)/d;
	}

	/**
	 * Shows each area halved and scaled, and returns the undivided current wheel reading, which is
	 * the tracer path area less the pole and tracer-wheel sweeps plus the pivot-wheel sweep;
	 * domouse adds the returned value to disag.
	 */
	private synchronized int doreadings() {

		//fine readings:
		int i=TPag-FPag-TWag+FWag;

		String
			s_TP,
			s_FP,
			s_TW,
			s_FW,
			s_WP,
			s_ZC,
			s_WM,
			s_WR;

		// Here >>1 binds after + and -, so each sum is halved with rounding down (5 gives 2, -5
		// gives -3) and then multiplied by the signed squared scale, as an int when that is whole.
		if(isintscale2) {
			s_TP=String.valueOf(intscale2*(TPag>>1));
			s_FP=String.valueOf(intscale2*-(FPag>>1));
			s_TW=String.valueOf(intscale2*-(TWag>>1));
			s_FW=String.valueOf(intscale2*(FWag>>1));
			s_WR=String.valueOf(intscale2*(i+disag>>1));
			s_ZC=String.valueOf(intscale2*(ZCa>>1));
			s_WP=String.valueOf(intscale2*(i+disag+ZCa>>1));
			s_WM=String.valueOf(intscale2*(i+disag-ZCa>>1));
		} else {
			s_TP=String.valueOf(dblscale2*(TPag>>1));
			s_FP=String.valueOf(dblscale2*-(FPag>>1));
			s_TW=String.valueOf(dblscale2*-(TWag>>1));
			s_FW=String.valueOf(dblscale2*(FWag>>1));
			s_WR=String.valueOf(dblscale2*(i+disag>>1));
			s_ZC=String.valueOf(dblscale2*(ZCa>>1));
			s_WP=String.valueOf(dblscale2*(i+disag+ZCa>>1));
			s_WM=String.valueOf(dblscale2*(i+disag-ZCa>>1));
		}

		tf_botharms.setText(s_TP);
		tf_polearm.setText(s_FP);
		tf_tracerwheel.setText(s_TW);
		tf_pivotwheel.setText(s_FW);
		tf_wheelreading.setText(s_WR);
		tf_zerocircle.setText(s_ZC);
		tf_wheelpluscircle.setText(s_WP);
		tf_wheelminuscircle.setText(s_WM);
		return i;
	}

	/**
	 * Stores the factor and its square, negated when exactly one of the factor and TF is negative.
	 * d=2 gives 4 and integer printing; d=0.5 gives 0.25 and decimal printing.
	 */
	private void doscale(double d) {
		dblscale=d;
		dblscale2=dblscale*dblscale;
		if((dblscale<0.) != (TF<0.))
			dblscale2=-dblscale2;
		intscale=(int)dblscale;
		intscale2=(int)dblscale2;
		isintscale2=dblscale2==intscale2;
	}

	/**
	 * Reads the ruler field, which is tf_last on both call paths, as a real length. With a ruler
	 * line the factor is that length over the line's pixel length, so 10 over a 3-4-5 line gives
	 * 2; without one, the text is the factor itself.
	 */
	private void doruler() {

		double d=0.;
		boolean ok=true;
		try {
			d = Double.valueOf(tf_last.getText()).doubleValue();
		} catch(NumberFormatException nfe) {
			ok=false;
		}
		if(!ok) {
			tf_ruler.setText(str_last);
			return;
		}

		if(isruler)
			d/=Math.sqrt(sqr(rx0-rx1)+sqr(ry0-ry1));
		doscale(d);
		// A whole factor is shown without decimals.
		if(intscale==dblscale)
			tf_scalefactor.setText(String.valueOf(intscale));
		else
		tf_scalefactor.setText(String.valueOf(dblscale));
		doreadings();
	}


	/**
	 * Rebuilds the three circle tables, sets the linkage in a start pose at fixed table indices,
	 * traces back to the previous tracer point so the arms reach it, then resets the polygons so
	 * that move is not counted.
	 */
	private void make() {

		// The reach lies between (FP-TF)^2 and (FP+TF)^2, each pulled inwards by i/29. For FP=75
		// and TF=100, i=15000, which gives 1142 and 30108.
		int i=2*sqrt((long)FP2*TF2);
		TPmin2=FP2+TF2-i+i/29;
		TPmax2=FP2+TF2+i-i/29;

		// Table size with room for three turns of the circle plus slack.
		int n = 17*sqrt(FP2)+29;
		// Backward tables share the x arrays, which a mirror in y leaves unchanged.
		FPbx=FPfx=new int[n];
		FPbdx=FPfdx=new int[n];
		FPfy=new int[n];
		FPfdy=new int[n];
		FPby=new int[n];
		FPbdy=new int[n];
		FPa=new int[n];
		FPc=makerefcircle(FPfx,FPfdx,FPfy,FPfdy,FPby,FPbdy,FPa,FP2);
		// The pivot starts a quarter turn from index 0, at (0,r), which is below P on screen; ccw
		// swaps to the mirrored index, which places it above P.
		FPbi=FPc-(FPfi=FPc/4);
		if(ccw) {
			int j=FPfi; FPfi=FPbi; FPbi=j;
		}

		n = 17*sqrt(FW2)+29;
		FWbx=FWfx=new int[n];
		FWbdx=FWfdx=new int[n];
		FWfy=new int[n];
		FWfdy=new int[n];
		FWby=new int[n];
		FWbdy=new int[n];
		FWa=new int[n];
		FWc=makerefcircle(FWfx,FWfdx,FWfy,FWfdy,FWby,FWbdy,FWa,FW2);
		// F starts at (r,0) from W when the wheel is behind F, and at (-r,0) otherwise, so the
		// tracer arm points along +x.
		FWbi=FWc-(FWfi=FWT<0?0:FWc/2);


		i=2*sqrt(TF2*(long)FW2);
		TW2= FWT<0 ? TF2+FW2+i : TF2+FW2-i;

		n = 17*sqrt(TW2)+29;
		TWbx=TWfx=new int[n];
		TWbdx=TWfdx=new int[n];
		TWfy=new int[n];
		TWfdy=new int[n];
		TWby=new int[n];
		TWbdy=new int[n];
		TWa=new int[n];
		TWc=makerefcircle(TWfx,TWfdx,TWfy,TWfdy,TWby,TWbdy,TWa,TW2);
		// T starts to the right of W unless the wheel lies beyond T.
		TWbi=TWc-(TWfi=FWT<=0?0:TWc/2);

		// Saves the old tracer point for the trace back below.
		int m = Tx;
		int l = Ty;
		Fx=Px+FPfx[FPfi];
		Fy=Py+FPfy[FPfi];
		Wx=Fx-FWfx[FWfi];
		Wy=Fy-FWfy[FWfi];
		Tx=Wx+TWfx[TWfi];
		Ty=Wy+TWfy[TWfi];

		makepolygons();

		trace(m,l);

		makepolygons();
	}

	/**
	 * Restarts all swept polygons and areas from the current pose: each fan gets its centre and
	 * its arm end, and the tracer path gets P, F, T, F.
	 */
	private void makepolygons() {
		FPflg=4;
		FPfug=2;
		FPfig=2;
		FPblg=4;
		FPbug=2;
		FPbig=2;
		FPfxg=new int[4];
		FPfyg=new int[4];
		FPbxg=new int[4];
		FPbyg=new int[4];
		FPfxg[0]=FPbxg[0]=0;
		FPfyg[0]=FPbyg[0]=0;
		FPfxg[1]=FPbxg[1]=Fx-Px;
		FPfyg[1]=FPbyg[1]=Fy-Py;

		FWflg=4;
		FWfug=2;
		FWfig=2;
		FWblg=4;
		FWbug=2;
		FWbig=2;
		FWfxg=new int[4];
		FWfyg=new int[4];
		FWbxg=new int[4];
		FWbyg=new int[4];
		FWfxg[0]=FWbxg[0]=0;
		FWfyg[0]=FWbyg[0]=0;
		FWfxg[1]=FWbxg[1]=Fx-Wx;
		FWfyg[1]=FWbyg[1]=Fy-Wy;

		TWflg=4;
		TWfug=2;
		TWfig=2;
		TWblg=4;
		TWbug=2;
		TWbig=2;
		TWfxg=new int[4];
		TWfyg=new int[4];
		TWbxg=new int[4];
		TWbyg=new int[4];
		TWfxg[0]=TWbxg[0]=0;
		TWfyg[0]=TWbyg[0]=0;
		TWfxg[1]=TWbxg[1]=Tx-Wx;
		TWfyg[1]=TWbyg[1]=Ty-Wy;

		TPlg=4;
		TPig=4;
		TPxg=new int[4];
		TPyg=new int[4];
		TPxg[0]=0;
		TPyg[0]=0;
		TPxg[1]=Fx-Px;
		TPyg[1]=Fy-Py;
		TPxg[2]=Tx-Px;
		TPyg[2]=Ty-Py;
		TPxg[3]=Fx-Px;
		TPyg[3]=Fy-Py;

		TPag=0;
		TWag=0;
		FWag=0;
		FPag=0;

		if(FWT<0) {
			// wheel behind the pivot: the tracer-wheel polygon also passes through the pivot
			TWfig = ++TWfug;
			TWbig = ++TWbug;
			TWfxg[2]=TWbxg[2]=TWfxg[1];
			TWfyg[2]=TWbyg[2]=TWfyg[1];
			TWfxg[1]=TWbxg[1]=FWfxg[1];
			TWfyg[1]=TWbyg[1]=FWfyg[1];
		}

		if(FWT>0) {
			// wheel beyond the tracer: the pivot-wheel polygon also passes through the tracer
			FWfig = ++FWfug;
			FWbig = ++FWbug;
			FWfxg[2]=FWbxg[2]=FWfxg[1];
			FWfyg[2]=FWbyg[2]=FWfyg[1];
			FWfxg[1]=FWbxg[1]=TWfxg[1];
			FWfyg[1]=FWbyg[1]=TWfyg[1];
		}
		

	}

	/**
	 * Builds one circle, copies it into three consecutive turns so indices can run past a turn
	 * without wrapping, then derives the mirrored y values, the steps and the area table. The
	 * copies must come first, because the step into index i reads index n-1+i, the copy of i-1.
	 */
	private int makerefcircle(int fx[], int fdx[], int fy[], int fdy[], int by[], int bdy[], int a[], int r2){

		int n = makecircle(fx,fy,r2);

		for(int i=n+n; i>0; i-=n) {
			System.arraycopy(fx,0,fx,i,n);
			System.arraycopy(fy,0,fy,i,n);
		}

		for(int i=0, k=n-1; i<n; i++,k++) {
			by[i]=-fy[i];
			fdx[i]=fx[i]-fx[k];
			fdy[i]=fy[i]-fy[k];
			bdy[i]=-fdy[i];
		}

		for(int i=n+n; i>0; i-=n) {
			System.arraycopy(by,0,by,i,n);
			System.arraycopy(fdx,0,fdx,i,n);
			System.arraycopy(fdy,0,fdy,i,n);
			System.arraycopy(bdy,0,bdy,i,n);
		}


		// Adds each step's cross product with the previous point: in the first octant a step up
		// adds x and a diagonal step adds x+y, and past it a step left adds y and a diagonal adds
		// x+y.
		int oct=n>>3;
		int i=0, m=0, yi=0, xi=0;
		for(; i<=oct; i++) {
			a[i]=m+=(fdx[i]<0 ? xi+yi : xi);
			xi=fx[i]; yi=fy[i];
		}

		int quad=n>>2;
		for(; i<=quad; i++) {
			a[i]=m+=(fdy[i]>0 ? xi+yi : yi);
			xi=fx[i]; yi=fy[i];
		}
		// the remaining quadrants repeat the first one's increments
		for(int j=quad, k=0; j<n+n+n; j++,k++)
			a[j]=a[k]+m;

		return n;
	}

	/**
	 * Fills x and y with one Bresenham circle counterclockwise, in y-up terms, from (r,0) and
	 * returns its count, four times the quarter length. For r2=1 it yields (1,0), (0,1), (-1,0),
	 * (0,-1) and returns 4.
	 */
	private int makecircle(int x[],int y[],int r2) {	//Bresenham's circle algorithm
		int dx,dy,dd,err,r;
		dx=err=(r=sqrt(r2)+1)*r-r2+1;
		dy=2*r-1;
		int n=0,m=-1;
		while(r>=n) {
			if((err+=m) + (dd=err-dy)>=0) {
				err=dd;
				dy-=2; r--;
			}
			x[n]=r; y[n]=n; n++; m+=2;
		}
		// mirror the first octant across the diagonal
		m=r+n-1;
		for(int i=m, j=0; --i>++j; ) {
			x[i]=y[j]; y[i]=x[j];
		}
		// the other three quadrants are the first one turned by quarter turns
		dd=m+m; dd+=dd;
		for(n=m, dx=0; n<dd; dx++, n++) {
			x[n]=-y[dx]; y[n]=x[dx];
		}
		return n;
	}

	/**
	 * Returns twice the area inside the Bresenham outline, summing over one octant, mirroring to a
	 * quarter with a correction where the octants meet, then multiplying by four. For r2=1 the
	 * outline is a diamond of area 2, and the result is 4.
	 */
	private int areacircle(int r2) {	//area enclosed by Bresenham's circle
		int dx,dy,dd,err,r;
		err=(r=sqrt(r2)+1)*r-r2+1;
		dy=2*r-1;
		dx=-1;
		int n=0,a=-r;
		if(err>r)
			a++;

		while(r>=n) {
			if((err+=dx) + (dd=err-dy)>=0) {
				err=dd;
				dy-=2; r--;
				a+=n;
			}
			a+=r; n++; dx+=2;
		}

		a<<=1;
		if(r!=--n)
			a-=r+n;

		return a<<2;
	}


	/**
	 * Moves T to (xi,yi) and updates F and W to match, adding swept areas and polygon vertices. It
	 * returns 0 if the point was applied, -1 if it is too near P and 1 if it is too far, leaving
	 * the state unchanged in the last two cases.
	 */
	private int trace(int xi, int yi) {

		if(Tx==xi && Ty==yi) return 0;

		int x=xi-Px;
		int y=yi-Py;
		int r2=x*x+y*y;

		if(r2<TPmin2) return -1;
		if(r2>TPmax2) return 1;

		// Old F and T relative to W, kept for the side tests after F moves.
		int omx=Fx-Wx;
		int omy=Fy-Wy;
		int amx=Tx-Wx;
		int amy=Ty-Wy;

		Tx=xi;
		Ty=yi;

		int A=Fx-Px;
		int B=Fy-Py;

		// Which side of the pole arm the target lies on, adjusted by ccw, and whether it is
		// farther than TF from the relevant point together decide the walking direction on the
		// pole circle.
		boolean issemicircle = (x*B-y*A < 0) != ccw;
		int a,b;
		if(issemicircle) {
			a=x+A;
			b=y+B;
		} else {
			a=x-A;
			b=y-B;
		}
		boolean isfrontside = (a*a+b*b > TF2) == issemicircle;
		int stop;
		int n;
		int m,ox,oy;

		// Backward walk: when needed, jump to where the circle meets the direction of the target,
		// then step from the point before stop until the distance to the target crosses TF. The
		// index never falls behind the current one, the swept area is subtracted, and new points
		// are appended to the fan.
		if(isfrontside==ccw) {
			stop=FPbi;
			if(issemicircle) {
				stop=searchline(stop,FPbdx,FPbdy,x,y,A,B);
				A=FPbx[stop];
				B=FPby[stop];
			}
			m=searchcircle(stop-1,FPbdx,FPbdy,TF2,A-x-FPbdx[stop],B-y-FPbdy[stop]);
			if(m<FPbi) m=FPbi;
			ox=FPbx[m];
			oy=FPby[m];
			FPag-=FPa[m]-FPa[FPbi];
			n=m-FPbi;
			FPbig+=n;
			FPfig-=n;
			if(FPbig>FPblg) {
				while(FPbig>(FPblg+=FPblg));
				FPbxg=newint(FPbxg,FPblg,FPbug);
				FPbyg=newint(FPbyg,FPblg,FPbug);
			}
			if((n=FPbig-FPbug)>0) {
				System.arraycopy(FPbx,m-n+1,FPbxg,FPbug,n);
				System.arraycopy(FPby,m-n+1,FPbyg,FPbug,n);
				FPbug+=n;
			}
			// Folds the index back into the first turn and mirrors it for the other table.
			if(m>=FPc) m-=FPc;
			FPbi=m;
			FPfi=FPc-m;
		} else {
			stop=FPfi;
			if(issemicircle) {
				stop=searchline(stop,FPfdx,FPfdy,x,y,A,B);
				A=FPfx[stop];
				B=FPfy[stop];
			}
			m=searchcircle(stop-1,FPfdx,FPfdy,TF2,A-x-FPfdx[stop],B-y-FPfdy[stop]);
			if(m<FPfi) m=FPfi;
			ox=FPfx[m];
			oy=FPfy[m];
			FPag+=FPa[m]-FPa[FPfi];
			n=m-FPfi;
			FPfig+=n;
			FPbig-=n;
			if(FPfig>FPflg) {
				while(FPfig>(FPflg+=FPflg));
				FPfxg=newint(FPfxg,FPflg,FPfug);
				FPfyg=newint(FPfyg,FPflg,FPfug);
			}
			if((n=FPfig-FPfug)>0) {
				System.arraycopy(FPfx,m-n+1,FPfxg,FPfug,n);
				System.arraycopy(FPfy,m-n+1,FPfyg,FPfug,n);
				FPfug+=n;
			}
			if(m>=FPc) m-=FPc;
			FPfi=m;
			FPbi=FPc-m;
		}
		Fx=ox+Px;
		Fy=oy+Py;

		// tracer relative to the new pivot
		x=Tx-Fx;
		y=Ty-Fy;

		// Cross and dot products of the new arm with the old F-W and T-W vectors, flipped by FWT,
		// give the turning sense and half-plane for each wheel circle.
		int fpside = (x*omy-y*omx>=0) != (FWT>=0) ? 0 : 1;
		int tpside = (x*amy-y*amx>=0) != (FWT>0) ? 0 : 1;
		int fpfront = (x*omx+y*omy>0) != (FWT>=0) ? 0 : 1;
		int tpfront = (x*amx+y*amy>0) != (FWT>0) ? 0 : 1;
		// When the two senses disagree and the larger circle's front test is set, the larger
		// circle's sense is used for both.
		boolean wheelsnear = tpside != fpside && ( FW2>TW2? fpfront!=0 : tpfront!=0 );
		if(wheelsnear) {
			if(FW2>TW2)
				tpside=fpside;
			else
				fpside=tpside;
		}

		if(FW2!=0) {

			// Walks the pivot-wheel circle until its point lines up with the new arm direction,
			// starting a quarter turn on when fpfront is set.
			if(fpside!=0) {
				stop=FWfi;
				if(fpfront!=0)
					stop+=FWc>>2;
				m=searchline(stop-1,FWfdx,FWfdy,x,y,FWfx[stop]-FWfdx[stop],FWfy[stop]-FWfdy[stop]);
				if(m<FWfi) m=FWfi;
				omx=FWfx[m];
				omy=FWfy[m];
				FWag+=FWa[m]-FWa[FWfi];
				n=m-FWfi;
				FWfig+=n;
				FWbig-=n;
				if(FWfig>FWflg) {
					while(FWfig>(FWflg+=FWflg));
					FWfxg=newint(FWfxg,FWflg,FWfug);
					FWfyg=newint(FWfyg,FWflg,FWfug);
				}
				if((n=FWfig-FWfug)>0) {
					System.arraycopy(FWfx,m-n+1,FWfxg,FWfug,n);
					System.arraycopy(FWfy,m-n+1,FWfyg,FWfug,n);
					FWfug+=n;
				}
				if(m>=FWc) m-=FWc;
				FWfi=m;
				FWbi=FWc-m;
			} else {
				stop=FWbi;
				if(fpfront!=0)
					stop+=FWc>>2;
				m=searchline(stop-1,FWbdx,FWbdy,x,y,FWbx[stop]-FWbdx[stop],FWby[stop]-FWbdy[stop]);
				if(m<FWbi) m=FWbi;
				omx=FWbx[m];
				omy=FWby[m];
				FWag-=FWa[m]-FWa[FWbi];
				n=m-FWbi;
				FWbig+=n;
				FWfig-=n;
				if(FWbig>FWblg) {
					while(FWbig>(FWblg+=FWblg));
					FWbxg=newint(FWbxg,FWblg,FWbug);
					FWbyg=newint(FWbyg,FWblg,FWbug);
				}
				if((n=FWbig-FWbug)>0) {
					System.arraycopy(FWbx,m-n+1,FWbxg,FWbug,n);
					System.arraycopy(FWby,m-n+1,FWbyg,FWbug,n);
					FWbug+=n;
				}
				if(m>=FWc) m-=FWc;
				FWbi=m;
				FWfi=FWc-m;
			}
		}

		if(TW2!=0) {

			if(tpside!=0) {
				stop=TWfi;
				if(tpfront!=0)
					stop+=TWc>>2;
				m=searchline(stop-1,TWfdx,TWfdy,x,y,TWfx[stop]-TWfdx[stop],TWfy[stop]-TWfdy[stop]);
				if(m<TWfi) m=TWfi;
				amx=TWfx[m];
				amy=TWfy[m];
				TWag+=TWa[m]-TWa[TWfi];
				n=m-TWfi;
				TWfig+=n;
				TWbig-=n;
				if(TWfig>TWflg) {
					while(TWfig>(TWflg+=TWflg));
					TWfxg=newint(TWfxg,TWflg,TWfug);
					TWfyg=newint(TWfyg,TWflg,TWfug);
				}
				if((n=TWfig-TWfug)>0) {
					System.arraycopy(TWfx,m-n+1,TWfxg,TWfug,n);
					System.arraycopy(TWfy,m-n+1,TWfyg,TWfug,n);
					TWfug+=n;
				}
				if(m>=TWc) m-=TWc;
				TWfi=m;
				TWbi=TWc-m;
			} else {
				stop=TWbi;
				if(tpfront!=0)
					stop+=TWc>>2;
				m=searchline(stop-1,TWbdx,TWbdy,x,y,TWbx[stop]-TWbdx[stop],TWby[stop]-TWbdy[stop]);
				if(m<TWbi) m=TWbi;
				amx=TWbx[m];
				amy=TWby[m];
				TWag-=TWa[m]-TWa[TWbi];
				n=m-TWbi;
				TWbig+=n;
				TWfig-=n;
				if(TWbig>TWblg) {
					while(TWbig>(TWblg+=TWblg));
					TWbxg=newint(TWbxg,TWblg,TWbug);
					TWbyg=newint(TWbyg,TWblg,TWbug);
				}
				if((n=TWbig-TWbug)>0) {
					System.arraycopy(TWbx,m-n+1,TWbxg,TWbug,n);
					System.arraycopy(TWby,m-n+1,TWbyg,TWbug,n);
					TWbug+=n;
				}
				if(m>=TWc) m-=TWc;
				TWbi=m;
				TWfi=TWc-m;

			}

		}

		// W is the mean of the places implied by F and by T, rounded down.
		Wx=Fx-omx+Tx-amx>>1;
		Wy=Fy-omy+Ty-amy>>1;



		// Makes room, since each call adds one vertex net.
		if(TPig==TPlg) {
			TPlg+=TPlg;
			TPxg=newint(TPxg,TPlg,TPig);
			TPyg=newint(TPyg,TPlg,TPig);
		}

		// Replaces the closing edge old T to old F with old T to new T to new F: it subtracts the
		// old edge's cross product, overwrites the old F with the new T and appends the new F.
		// Edges to and from P add nothing, because P is the origin.
		int i=TPig-2;
		TPag-=TPxg[i]*TPyg[i+1]-TPyg[i]*TPxg[i+1];

		TPxg[++i]=Tx-Px;
		TPyg[i]=Ty-Py;

		TPag+=TPxg[i-1]*TPyg[i]-TPyg[i-1]*TPxg[i];

		TPxg[++i]=Fx-Px;
		TPyg[i]=Fy-Py;

		TPag+=TPxg[i-1]*TPyg[i]-TPyg[i-1]*TPxg[i];

		TPig=++i;

		return 0;
	}


	/**
	 * Returns a larger copy holding the first nug entries; callers double the capacity until the
	 * drawn count fits.
	 */
	private int[] newint(int xg[], int nlg, int nug) {
		int xgx[] = new int[nlg];
		System.arraycopy(xg,0,xgx,0,nug);
		return xgx;
	}

	// steps along the outline from stop until (x,y) crosses the circle x*x+y*y==r2
	private int searchcircle(int stop, int fdx[], int fdy[], int r2, int x, int y) {
		// r is x*x+y*y-r2, updated by 2x±1 per unit step. After the sign flips, the point with the
		// smaller |r| is returned: e=-3 then r=5 gives stop-1, and e=-5 then r=3 gives stop.
		int r=x*x+y*y-r2;
		int ooc= r<0 ? 1:0;
		int e;
		do {
			e=r;
			stop++;
			if(fdx[stop]>0) {
				r+=x;
				x++;
				r+=x;
			} else if(fdx[stop]<0) {
				r-=x;
				x--;
				r-=x;
			}
			if(fdy[stop]>0) {
				r+=y;
				y++;
				r+=y;
			} else if(fdy[stop]<0) {
				r-=y;
				y--;
				r-=y;
			}
		} while((r<0 ? 1:0)==ooc);
		if((r+e<0 ? 1:0)==ooc) return stop;
		return stop-1;
	}

	// steps along the outline from stop until (x,y) crosses the line through the origin along (dx,dy)
	private int searchline(int stop, int fdx[], int fdy[], int dx, int dy, int x, int y) {
		// eh is the cross product of (dx,dy) with (x,y), changed by ±dy or ±dx per unit step, and
		// the nearer of the two points around the sign change is kept.
		int eh=dx*y-dy*x;
		int ooc= eh<0 ? 1:0;
		int e;
		do {
			e=eh;
			stop++;
			if(fdx[stop]>0) eh-=dy;
			else if(fdx[stop]<0) eh+=dy;
			if(fdy[stop]>0) eh+=dx;
			else if(fdy[stop]<0) eh-=dx;
		} while((eh<0 ? 1:0)==ooc);
		if((eh+e<0 ? 1:0)==ooc) return stop;
		return stop-1;
	}

	/**
	 * Twice the signed area of the first l points, as a fan of cross products from the first
	 * point.
	 */
	private int area(int x[], int y[], int l) {
		int a=0;
		int ox=x[0];
		int oy=y[0];
		int xi=x[1]-ox;
		int yi=y[1]-oy;
		int xv;
		for(int i=2; i<l; i++) {
			xv=x[i]-ox;
			a+=xi*(y[i]-oy)-xv*yi;
			xi=xv;
			yi=y[i]-oy;
		}
		return a;
	}


	int sqr(int i) { return i*i; }
	/**
	 * Rounds the square of a double to an int.
	 */
	int sqr(double d) { return (int)Math.round(d*d); }


	/**
	 * Integer square root, rounded down, found by repeated averaging until the guess stops
	 * falling; 10 goes through 10, 5 and 3, and returns 3.
	 */
	private int sqrt(long a) {	//Newton-Raphson square-root algorithm
		if(a==0) return 0;
		long n=a;
		long o;
		while((o=n)>(n=(n+a/n>>1)));
		return (int)o;
	}

}
