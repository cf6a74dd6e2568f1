/*
 * Stand-in for the ERP's web server that the applets talk to (the real one is not part of this project).
 * Start it from the project root after `mvn package`:
 *     java -cp "target/lib/*" stubs/ReportServer.java PORT
 * It listens on loopback and serves the signed jars, print.jnlp and view.jnlp for the applet host,
 * the report data at report?orders=A1,B2 (stubs/order.jrxml filled once for each order) and the print call-back
 * at report?...&agprint_callback_params=X.
 */
import java.io.File;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import net.sf.jasperreports.engine.JREmptyDataSource;
import net.sf.jasperreports.engine.JasperCompileManager;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;

public class ReportServer {
	
	private static final File[] JAR_DIRS = { new File("target"), new File("target/lib") };
	
	public static void main(String[] args) throws Exception {
		final JasperReport report = JasperCompileManager.compileReport("stubs/order.jrxml");
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
		server.createContext("/", exchange -> {
			try {
				String name = exchange.getRequestURI().getPath().substring(1);
				if(name.equals("report")) {
					Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
					String printed = query.get("agprint_callback_params");
					if(printed != null) {
						System.out.println("printed: " + printed);
						answer(exchange, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
						return;
					}
					ArrayList<JasperPrint> prints = new ArrayList<JasperPrint>();
					for(String order : query.getOrDefault("orders", "").split(",")) {
						if(order.isEmpty()) {
							continue;
						}
						JasperPrint print = JasperFillManager.fillReport(report, new HashMap<String, Object>(Map.of("ORDER", order)), new JREmptyDataSource());
						print.setName(order);
						print.setProperty("agprint_callback_params", order);
						prints.add(print);
					}
					exchange.sendResponseHeaders(200, 0);
					try(ObjectOutputStream out = new ObjectOutputStream(exchange.getResponseBody())) {
						out.writeObject(prints);
					}
				} else if(name.equals("print.jnlp") || name.equals("view.jnlp")) {
					String applet = name.equals("print.jnlp") ? "JRPrinterApplet" : "JRPrinterAppletView";
					answer(exchange, "application/x-java-jnlp-file", jnlp(exchange.getRequestHeaders().getFirst("Host"), applet).getBytes(StandardCharsets.UTF_8));
				} else if(name.endsWith(".jar") && !name.contains("/")) {
					for(File dir : JAR_DIRS) {
						File jar = new File(dir, name);
						if(jar.isFile()) {
							answer(exchange, "application/java-archive", Files.readAllBytes(jar.toPath()));
							return;
						}
					}
					exchange.sendResponseHeaders(404, -1);
				} else {
					exchange.sendResponseHeaders(404, -1);
				}
			} catch(Exception e) {
				e.printStackTrace();
				exchange.sendResponseHeaders(500, -1);
			} finally {
				exchange.close();
			}
		});
		server.start();
		System.out.println("ReportServer on http://127.0.0.1:" + server.getAddress().getPort() + "/");
	}
	
	private static String jnlp(String host, String applet) {
		StringBuilder jars = new StringBuilder();
		for(File dir : JAR_DIRS) {
			File[] files = dir.listFiles((d, n) -> n.endsWith(".jar"));
			for(File jar : files == null ? new File[0] : files) {
				jars.append("\t\t<jar href=\"").append(jar.getName()).append("\"/>\n");
			}
		}
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
			+ "<jnlp spec=\"1.0+\" codebase=\"http://" + host + "/\">\n"
			+ "\t<information>\n\t\t<title>" + applet + "</title>\n\t\t<vendor>hd agent</vendor>\n\t</information>\n"
			+ "\t<security>\n\t\t<all-permissions/>\n\t</security>\n"
			+ "\t<resources>\n\t\t<j2se version=\"1.7+\"/>\n" + jars + "\t</resources>\n"
			+ "\t<applet-desc name=\"" + applet + "\" main-class=\"com.hd.agent.applet." + applet + "\" width=\"900\" height=\"700\"/>\n"
			+ "</jnlp>\n";
	}
	
	private static Map<String, String> query(String raw) {
		Map<String, String> query = new HashMap<String, String>();
		for(String pair : raw == null ? new String[0] : raw.split("&")) {
			int eq = pair.indexOf('=');
			if(eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
		return query;
	}
	
	private static void answer(HttpExchange exchange, String type, byte[] body) throws Exception {
		exchange.getResponseHeaders().set("Content-Type", type);
		if("HEAD".equals(exchange.getRequestMethod())) {
			exchange.sendResponseHeaders(200, -1);
			return;
		}
		exchange.sendResponseHeaders(200, body.length);
		try(OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
