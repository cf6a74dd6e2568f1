/*
 * Drives both applets end to end against an in-process HTTP server on loopback that is created
 * before and stopped after each test. Each test fills the reports list and hands an applet an
 * AppletStub whose REPORT_URL names a path on that server, then calls init() and start() or calls
 * doPrint directly. The /report handler serializes the current reports list for plain requests.
 * For requests carrying agprint_callback_params, it records the raw query and answers "busy" or
 * "ok" from the busy counts. Assertions poll, with callbacks read under its lock, through
 * awaitCallbacks and awaitPrinted, and read JRViewer's private fields by reflection for the view
 * applet.
 */
package com.hd.agent.applet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Window;
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.Timer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.base.JRBasePrintPage;
import net.sf.jasperreports.view.JRViewer;

/**
 * Plays the host (an AppletStub, then init() and start()) and the ERP's server (an HTTP server on
 * loopback that answers the reports and records each call-back). Printing goes to the default
 * printer: run under a display with stubs/printer up.
 */
public class AppletsTest {
	
	/**
	 * The current time in base 36 is prefixed to every report name, so files left in the PDF
	 * folder by earlier runs never satisfy awaitPrinted.
	 */
	private static final String RUN = Long.toString(System.currentTimeMillis(), 36);
	
	private HttpServer server;
	
	/**
	 * Not final because tests replace it before starting an applet. The handler reads the field
	 * when a request arrives, and a null value is serialized as a null object.
	 */
	private List<JasperPrint> reports = new ArrayList<JasperPrint>();
	
	/** the raw query of every call-back, in the order they came */
	private final List<String> callbacks = new ArrayList<String>();
	
	/** how many times the server answers "busy" to a call-back before it answers "ok" */
	private final Map<String, Integer> busy = new HashMap<String, Integer>();
	
	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port, which stub() reads back through
		// server.getAddress().
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/report", exchange -> {
			String query = exchange.getRequestURI().getRawQuery();
			// Any query that contains the marker counts as a call-back, and the params are
			// everything after it up to the end. For example,
			// "orders=A1,B2&agprint_callback_params=B2" gives "B2".
			int at = query == null ? -1 : query.indexOf("agprint_callback_params=");
			if(at >= 0) {
				String params = query.substring(at + "agprint_callback_params=".length());
				String answer;
				synchronized(callbacks) {
					callbacks.add(query);
					// The count drops on every call, even past zero. With busy R1=2, the answers
					// run busy (2→1), busy (1→0), then ok. Params never put in the map default to
					// 0 and get ok at once.
					int left = busy.getOrDefault(params, 0);
					busy.put(params, left - 1);
					answer = left > 0 ? "busy" : "ok";
				}
				byte[] body = answer.getBytes(StandardCharsets.UTF_8);
				exchange.sendResponseHeaders(200, body.length);
				try(OutputStream out = exchange.getResponseBody()) {
					out.write(body);
				}
			} else {
				// A length of 0 sends the body chunked, since the serialized size is not known in
				// advance.
				exchange.sendResponseHeaders(200, 0);
				try(ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
					out.writeObject(reports);
				}
			}
		});
		server.start();
	}
	
	@After
	public void stopServer() {
		server.stop(0);
	}
	
	@Test
	public void printAppletPrintsEveryReportAndCallsBackForEach() throws Exception {
		reports = Arrays.asList(report("A1", "A1"), report("B2", "B2"));
		start(new JRPrinterApplet(), "report?orders=A1,B2");
		// Each expected call-back keeps the REPORT_URL query and appends the marker with "&".
		assertEquals(Arrays.asList("orders=A1,B2&agprint_callback_params=A1", "orders=A1,B2&agprint_callback_params=B2"), awaitCallbacks(2));
		awaitPrinted("A1", "B2");
	}
	
	@Test
	public void doPrintCallsPrintEachReport() throws Exception {
		JRPrinterApplet applet = new JRPrinterApplet();
		applet.setStub(stub("report"));
		applet.init();
		
		// With a URL that has no query, the expected call-back query begins with the marker
		// itself.
		applet.doPrint(Arrays.asList(report("L1", "L1"), report("L2", "L2")), "report", false);
		assertEquals(Arrays.asList("agprint_callback_params=L1", "agprint_callback_params=L2"), awaitCallbacks(2));
		
		applet.doPrint(report("S1", "S1"), "report?order=S1", false);
		assertEquals("order=S1&agprint_callback_params=S1", awaitCallbacks(3).get(2));
		
		// The one-argument doPrint is expected to print without calling back. The count is checked
		// only after all five prints appear, so it must still be 3.
		applet.doPrint(Arrays.asList(report("N1", "N1"), report("N2", "N2")));
		awaitPrinted("L1", "L2", "S1", "N1", "N2");
		assertEquals(3, awaitCallbacks(3).size());
	}
	
	@Test
	public void viewAppletShowsTheFirstReportWithoutPrintOrSave() throws Exception {
		reports = Arrays.asList(report("V1", null), report("V2", null));
		JRPrinterAppletView applet = new JRPrinterAppletView();
		start(applet, "report?orders=V1,V2");
		
		// The viewer is expected as the first child of the content pane. Its fields are read
		// through JRViewer because that class declares them.
		JRViewerPlus viewer = (JRViewerPlus) applet.getContentPane().getComponent(0);
		assertEquals(reports.get(0).getName(), ((JasperPrint) field(viewer, "jasperPrint")).getName());
		JPanel toolBar = (JPanel) field(viewer, "tlbToolBar");
		assertFalse(Arrays.asList(toolBar.getComponents()).contains(field(viewer, "btnPrint")));
		assertFalse(Arrays.asList(toolBar.getComponents()).contains(field(viewer, "btnSave")));
	}
	
	@Test
	public void viewAppletReportsMissingDataWithoutEndingTheHost() throws Exception {
		// the message is closed as soon as it shows; start() must return to the host, not exit it
		Timer closer = new Timer(100, e -> {
			for(Window window : Window.getWindows()) {
				if(window instanceof JDialog && window.isShowing()) {
					window.dispose();
				}
			}
		});
		closer.start();
		// There are three cases. An empty orders value gets an empty list. "missing" matches no
		// context, so HttpServer answers 404. "none" makes the server serialize null.
		for(String reportUrl : Arrays.asList("report?orders=", "missing", "report?orders=none")) {
			reports = reportUrl.endsWith("none") ? null : new ArrayList<JasperPrint>();
			JRPrinterAppletView applet = new JRPrinterAppletView();
			start(applet, reportUrl);
			// In every case no viewer may be added.
			assertEquals(0, applet.getContentPane().getComponentCount());
		}
		closer.stop();
	}
	
	@Test
	public void callBackRules() throws Exception {
		// a null entry is skipped; a report without the property is printed but not called back;
		// the call-back is retried until the answer reads ok, and no further
		reports = Arrays.asList(null, report("R1", "R1"), report("R2", null), report("R3", "R3"));
		// Two busy answers followed by one ok yield three R1 call-backs in a row before R3's.
		busy.put("R1", 2);
		// REPORT_URL without a query: the call-back starts one with '?'
		start(new JRPrinterApplet(), "report");
		assertEquals(Arrays.asList("agprint_callback_params=R1", "agprint_callback_params=R1", "agprint_callback_params=R1", "agprint_callback_params=R3"), awaitCallbacks(4));
		awaitPrinted("R1", "R2", "R3");
	}
	
	private void start(Applet applet, String reportUrl) throws Exception {
		applet.setStub(stub(reportUrl));
		applet.init();
		applet.start();
	}
	
	private AppletStub stub(final String reportUrl) throws Exception {
		// Both bases point at the root of the test server, using the port it was given.
		final URL codeBase = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
		final Map<String, String> params = new HashMap<String, String>();
		params.put("REPORT_URL", reportUrl);
		params.put("REPORT_SHOWPRINTDIALOG", "false");
		return new AppletStub() {
			public boolean isActive() { return true; }
			public URL getDocumentBase() { return codeBase; }
			public URL getCodeBase() { return codeBase; }
			public String getParameter(String name) { return params.get(name); }
			// The stub offers no AppletContext, and getAppletContext returns null.
			public AppletContext getAppletContext() { return null; }
			public void appletResize(int width, int height) {}
		};
	}
	
	/**
	 * Builds a report with one empty page. The call-back property is set only when callbackParams
	 * is non-null, which makes the null case a report that prints without calling back.
	 */
	private JasperPrint report(String name, String callbackParams) {
		JasperPrint print = new JasperPrint();
		print.setName(RUN + "-" + name);
		print.setPageWidth(595);
		print.setPageHeight(842);
		print.addPage(new JRBasePrintPage());
		if(callbackParams != null) {
			print.setProperty("agprint_callback_params", callbackParams);
		}
		return print;
	}
	
	private List<String> awaitCallbacks(int count) throws InterruptedException {
		// After 30 seconds it returns whatever has arrived, so the assertion fails with the actual
		// list instead of hanging. The copy is taken under the lock so handler threads cannot
		// change it while it is being compared.
		long end = System.currentTimeMillis() + 30000;
		while(true) {
			synchronized(callbacks) {
				if(callbacks.size() >= count || System.currentTimeMillis() > end) {
					return new ArrayList<String>(callbacks);
				}
			}
			Thread.sleep(50);
		}
	}
	
	/** cups-pdf writes each job to $HOME/PDF, named after the report */
	private void awaitPrinted(String... names) throws InterruptedException {
		// All names share one 30-second deadline. A null from dir.list, as when the folder does
		// not yet exist, is treated as not printed yet. Names are matched by substring against
		// "RUN-name".
		File dir = new File(System.getProperty("user.home"), "PDF");
		long end = System.currentTimeMillis() + 30000;
		for(String name : names) {
			String part = RUN + "-" + name;
			String[] found;
			while((found = dir.list((d, n) -> n.contains(part))) == null || found.length == 0) {
				assertTrue("not printed: " + name, System.currentTimeMillis() < end);
				Thread.sleep(100);
			}
		}
	}
	
	private static Object field(JRViewer viewer, String name) throws Exception {
		// getDeclaredField is called on JRViewer itself. Lookup on a subclass such as JRViewerPlus
		// would not find fields declared in its parent.
		Field field = JRViewer.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(viewer);
	}
}
