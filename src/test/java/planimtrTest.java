/*
 * Runs planimtr under JUnit with the test class itself as the applet's host, so every applet call
 * for parameters, base URLs or images lands in the methods at the end. Each test drives the applet
 * only through the helpers: they post old-style AWT Events or call mouseDown and mouseDrag on the
 * event thread, then read results from the text field placed after a label or mode box in the
 * applet's control panel. The fields a, f, param0 and top are shared by the tests and helpers, and
 * open must run before any helper because it builds the applet.
 */
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Checkbox;
import java.awt.Choice;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Event;
import java.awt.EventQueue;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Label;
import java.awt.MediaTracker;
import java.awt.Scrollbar;
import java.awt.TextField;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;
import java.util.Iterator;
import javax.imageio.ImageIO;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

// Does javaws's part for planimtr: the stub and context, a shown frame, init() and start();
// then clicks, drags and Enter keys as a user would, read back from the boxes beside their labels.
public class planimtrTest implements AppletStub, AppletContext {

	/**
	 * A fresh directory per test whose URL is both document and code base, so relative image names
	 * resolve inside it.
	 */
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	private planimtr a;
	private Frame f;
	private URL base;
	private String param0;
	/**
	 * Added to every y that stroke sends and painted reads; ownsample sets it to 0 once the view
	 * is scrolled.
	 */
	private int top=10;	// the 400x400 samples sit 10 pixels down

	/**
	 * The null layout keeps the applet at the size set here, which painted copies; setStub comes
	 * before init so anything init asks of its host reaches this class.
	 */
	@Before public void open() throws Exception {
		base=folder.getRoot().toURI().toURL();
		on(() -> {
			a=new planimtr();
			a.setStub(this);
			f=new Frame("planimtr");
			f.setLayout(null);
			f.add(a);
			f.setSize(640,480);
			f.setVisible(true);
			a.setSize(600,420);
			a.init();
			a.start();
		});
	}

	/**
	 * Runs stop, destroy and dispose in that order; ownsample also calls it directly before
	 * building a second applet.
	 */
	@After public void close() throws Exception {
		on(() -> { a.stop(); a.destroy(); f.dispose(); });
	}

	@Test public void start() throws Exception {
		assertEquals("58524", text("zero circle"));
		assertEquals("0", text("wheel reading"));
		assertEquals("small square", choice().getSelectedItem());
		BufferedImage im=painted();
		assertEquals(Color.magenta.getRGB(), im.getRGB(300,200+top));
		assertEquals(Color.black.getRGB(), im.getRGB(205,200+top));	// the pole's ring
	}

	@Test public void choosesample() throws Exception {
		String names[] = { "small square", "small circle", "large square", "large circle", "hexagon", "eccentric", "I beam", "box beam", "triangles", "sine" };
		// With param0 left null only the ten built-in samples are listed.
		assertEquals(names.length, choice().getItemCount());
		for(int i=0; i<names.length; i++)
			assertEquals(names[i], choice().getItem(i));
		sample("box beam");
		BufferedImage im=painted();
		assertEquals(Color.magenta.getRGB(), im.getRGB(255,155+top));
		assertEquals(Color.white.getRGB(), im.getRGB(300,200+top));	// the hole, where the small square was
		int n=0;	// the caption "area=6400" under the beam
		for(int x=260; x<340; x++)
			for(int y=252; y<268; y++)
				if(im.getRGB(x,y+top)==Color.magenta.getRGB()) n++;
		// Only a count of magenta pixels is checked, not the glyph shapes.
		assertTrue(n>20);
	}

	/**
	 * A 50x50 square gives 2500; tracing it again still gives 2500, so in this mode each press
	 * starts the count from zero.
	 */
	@Test public void clearandtrace() throws Exception {
		square(275,175,325,225);
		assertEquals("2500", text("both arms"));
		assertEquals("2500", text("wheel reading"));
		square(275,175,325,225);
		assertEquals("2500", text("wheel reading"));
	}

	@Test public void continuetrace() throws Exception {
		square(275,175,325,225);
		click("continue trace");
		square(275,175,325,225);
		assertEquals("5000", text("wheel reading"));
	}

	/**
	 * The outer 100x100 square goes clockwise on screen for +10000, the inner 60x60 one
	 * anticlockwise for -3600, leaving 6400.
	 */
	@Test public void discontinuoustrace() throws Exception {
		sample("box beam");
		click("discontinuous trace");
		square(250,150,350,250);
		square(330,170,270,230);
		assertEquals("6400", text("wheel reading"));
		click("clear and trace");
		square(250,150,350,250);
		assertEquals("10000", text("wheel reading"));
	}

	/**
	 * With the 200x200 square around the pole the result appears in the "wheel + circle" box.
	 */
	@Test public void poleinside() throws Exception {
		sample("large square");
		square(100,100,300,300);
		assertEquals("40000", text("wheel + circle"));
	}

	@Test public void move() throws Exception {
		sample("triangles");
		click("move");
		stroke(100,100,175,250);
		click("clear and trace");
		// The triangle has base 125 and height 160, so its exact area is 125*160/2 = 10000.
		stroke(20,300,145,140,145,300,20,300);
		assertEquals("9997", text("wheel reading"));	// the stepped diagonal falls 3 short of 10000
	}

	@Test public void movearms() throws Exception {
		click("move pivot");
		// A single press, no drag, 100 pixels below the pole at (200,200) sets the arm to 100.0.
		stroke(200,300);
		assertEquals("100.0", text("move pivot"));
		assertEquals("72262", text("zero circle"));
		click("move tracer");
		// The negative tracer length turns the clockwise square's reading negative.
		enter("move tracer","-100");
		click("clear and trace");
		square(275,175,325,225);
		assertEquals("-2500", text("wheel reading"));
	}

	@Test public void ruler() throws Exception {
		click("ruler");
		stroke(100,100,200,100);
		enter("ruler","50");
		// 100 pixels called 50 units gives 0.5 units per pixel, so the 2500-pixel square reads
		// 2500*0.5*0.5 = 625.0.
		assertEquals("0.5", text("scale factor"));
		click("clear and trace");
		square(275,175,325,225);
		assertEquals("625.0", text("wheel reading"));
	}

	@Test public void scalefactor() throws Exception {
		click("scale factor");
		enter("scale factor","2");
		click("clear and trace");
		square(275,175,325,225);
		// A factor of 2 scales the area by 4: 2500*4 = 10000.
		assertEquals("10000", text("wheel reading"));
	}

	@Test public void scalename() throws Exception {
		click("scale name");
		enter("scale name","sq. cm");
		click("clear and trace");
		assertEquals("sq. cm", text("scale name"));
		// The new name survives a clear and leaves the zero circle unchanged.
		assertEquals("58524", text("zero circle"));
	}

	@Test public void ownsample() throws Exception {
		// An 800x700 image, larger than the applet, so both scrollbars must show.
		ImageIO.write(new BufferedImage(800,700,BufferedImage.TYPE_INT_RGB),"png",new File(folder.getRoot(),"shape.png"));
		param0="shape.png";
		close();
		open();
		// The image named by param0 is appended after the ten samples, at index 10.
		assertEquals("shape.png", choice().getItem(10));
		sample("shape.png");
		Scrollbar sb=scrollbar(Scrollbar.HORIZONTAL);
		assertTrue(sb.isVisible());
		assertTrue(scrollbar(Scrollbar.VERTICAL).isVisible());
		assertEquals(800, sb.getMaximum());
		on(() -> {
			// setValue alone posts no event, so the scroll is handed to the applet through
			// handleEvent.
			sb.setValue(100);
			a.handleEvent(new Event(sb,Event.SCROLL_ABSOLUTE,Integer.valueOf(100)));
		});
		top=0;
		square(175,175,225,225);	// the small square's place once scrolled 100 to the left
		assertEquals("2500", text("wheel reading"));
	}

	/**
	 * Each bad value, whether too short, negative or not a number, leaves the box at its previous
	 * value and the zero circle untouched.
	 */
	@Test public void refusals() throws Exception {
		click("move pivot");
		enter("move pivot","5");
		assertEquals("75.0", text("move pivot"));
		stroke(200,205);	// a drag 5 from the pole
		assertEquals("75.0", text("move pivot"));
		enter("move pivot","abc");
		assertEquals("75.0", text("move pivot"));
		click("move tracer");
		enter("move tracer","-5");
		assertEquals("100.0", text("move tracer"));
		click("ruler");
		enter("ruler","ten");
		assertEquals("1", text("ruler"));
		click("scale factor");
		enter("scale factor","2x");
		assertEquals("1", text("scale factor"));
		assertEquals("58524", text("zero circle"));
	}

	@Test public void direction() throws Exception {
		square(325,175,275,225);
		// Anticlockwise corner order gives the negative of the clockwise area.
		assertEquals("-2500", text("wheel reading"));
		sample("large square");
		square(300,100,100,300);
		// With the pole inside and the trace anticlockwise, the result is read from the "wheel -
		// circle" box.
		assertEquals("-40000", text("wheel - circle"));
	}

	// the user's side

	private void on(Runnable r) throws Exception {
		// Blocks until r has run on the event thread, so asserts see finished state; an exception
		// in r reaches the test wrapped in InvocationTargetException.
		EventQueue.invokeAndWait(r);
	}

	private Container panel() {
		// Depends on the applet's child order: the fourth child holds the control panel as its
		// first child.
		return (Container)((Container)a.getComponent(3)).getComponent(0);
	}

	// the box beside a label or a mode box
	private TextField box(String name) {
		Component c[] = panel().getComponents();
		// Stops one short of the end so c[i+1] exists; the match must be followed by a TextField
		// or the cast fails.
		for(int i=0; i+1<c.length; i++)
			if(c[i] instanceof Label && ((Label)c[i]).getText().equals(name) || c[i] instanceof Checkbox && ((Checkbox)c[i]).getLabel().equals(name))
				return (TextField)c[i+1];
		throw new AssertionError(name);
	}

	private String text(String name) throws Exception {
		// A one-element array lets the lambda hand back the text.
		String s[] = new String[1];
		on(() -> s[0]=box(name).getText());
		return s[0];
	}

	private Choice choice() {
		for(Component c : panel().getComponents())
			if(c instanceof Choice) return (Choice)c;
		throw new AssertionError();
	}

	private Scrollbar scrollbar(int orientation) {
		for(Component c : a.getComponents())
			if(c instanceof Scrollbar && ((Scrollbar)c).getOrientation()==orientation) return (Scrollbar)c;
		throw new AssertionError();
	}

	private void click(String name) throws Exception {
		on(() -> {
			for(Component c : panel().getComponents())
				if(c instanceof Checkbox && ((Checkbox)c).getLabel().equals(name)) {
					((Checkbox)c).setState(true);
					// setState sends no event itself; if no checkbox has the name, nothing
					// happens.
					a.handleEvent(new Event(c,Event.ACTION_EVENT,Boolean.TRUE));
				}
		});
	}

	private void enter(String name, String s) throws Exception {
		on(() -> {
			TextField tf=box(name);
			tf.setText(s);
			// The text is set first, so the applet reads the new value from the field.
			a.handleEvent(new Event(tf,Event.ACTION_EVENT,s));
		});
	}

	private void sample(String name) throws Exception {
		on(() -> {
			choice().select(name);
			a.handleEvent(new Event(choice(),Event.ACTION_EVENT,name));
		});
	}

	// press at the first point of the image, then drag one pixel a step through the others
	private void stroke(int... p) throws Exception {
		// Only a press and drags are sent, never a mouse-up.
		on(() -> a.mouseDown(new Event(a,Event.MOUSE_DOWN,null),p[0],p[1]+top));
		for(int j=2; j<p.length; j+=2) {
			int x0=p[j-2], y0=p[j-1], dx=p[j]-x0, dy=p[j+1]-y0;
			// One drag per pixel along the longer axis; from (0,0) to (3,1) n=3 and the points are
			// (1,0), (2,1), (3,1), each rounded.
			int n=Math.max(Math.abs(dx),Math.abs(dy));
			for(int i=1; i<=n; i++) {
				int x=x0+(int)Math.round(dx*(double)i/n), y=y0+(int)Math.round(dy*(double)i/n)+top;
				// Each drag point goes through the event thread on its own, so the applet sees
				// them in order.
				on(() -> a.mouseDrag(new Event(a,Event.MOUSE_DRAG,null),x,y));
			}
		}
	}

	// from the first corner along its row to the second's column, round and back
	private void square(int x0, int y0, int x1, int y1) throws Exception {
		// The sign of the reading follows the corner order: clockwise on screen when x1>x0 and
		// y1>y0.
		stroke(x0,y0,x1,y0,x1,y1,x0,y1,x0,y0);
	}

	// what the applet paints
	private BufferedImage painted() throws Exception {
		// Painted off screen into an image the size of the applet, with the clip set to that area.
		BufferedImage im = new BufferedImage(600,420,BufferedImage.TYPE_INT_RGB);
		on(() -> {
			Graphics g=im.getGraphics();
			g.setClip(0,0,600,420);
			a.paint(g);
			g.dispose();
		});
		return im;
	}

	// the host

	public boolean isActive() { return true; }
	public URL getDocumentBase() { return base; }
	public URL getCodeBase() { return base; }
	/**
	 * Only param0 is answered; every other name gets null.
	 */
	public String getParameter(String name) { return name.equals("param0") ? param0 : null; }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) {}

	// hands the image over loaded: a paint while it loads can make AWT load it again and reshape late
	public Image getImage(URL url) {
		Image im=Toolkit.getDefaultToolkit().getImage(url);
		MediaTracker mt=new MediaTracker(a);
		mt.addImage(im,0);
		try {
			// Blocks until the image has loaded or failed; an interrupt is ignored and the image
			// is returned anyway.
			mt.waitForAll();
		} catch(InterruptedException e) {}
		return im;
	}
	public AudioClip getAudioClip(URL url) { return null; }
	/**
	 * Returns this applet whatever name is asked for.
	 */
	public Applet getApplet(String name) { return a; }
	public Enumeration<Applet> getApplets() { return null; }
	public void showDocument(URL url) {}
	public void showDocument(URL url, String target) {}
	public void showStatus(String status) {}
	public void setStream(String key, InputStream stream) {}
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return null; }
}
