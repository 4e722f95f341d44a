/*
 * Starts one embedded Catalina for the whole class from a base directory built at setup. That
 * directory holds the project's web.xml, server.xml with its two ports replaced, and a demo web
 * application whose servlet is compiled and jarred during setup. Each test sends an HTTP GET over
 * loopback and checks either which loader loaded the application's classes or the language, status
 * and escaping of the error pages. startTomcat runs before the tests and stopTomcat after them.
 */
package com.siemens.icn.hipath.loader;

import static java.nio.file.StandardCopyOption.REPLACE_EXISTING;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.tools.ToolProvider;

import org.apache.catalina.startup.Catalina;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs Tomcat 5.0.28 in this JVM with the project's tomcat/conf (server.xml's ports made free) and a
 * web application whose servlet lies in a jar under WEB-INF/lib.
 */
public class TomcatTest {

	/**
	 * /forbidden and /fail give a 403 and a 500 whose messages hold markup; any other path prints
	 * the loader class names of the servlet, of Later, which is first touched here, and of
	 * demo.Plain, separated by spaces.
	 */
	private static final String SERVLET =
		"package com.siemens.icn.hipath.demo;\n"
		+ "public class DemoServlet extends javax.servlet.http.HttpServlet {\n"
		+ "  protected void doGet(javax.servlet.http.HttpServletRequest req,\n"
		+ "      javax.servlet.http.HttpServletResponse resp) throws javax.servlet.ServletException, java.io.IOException {\n"
		+ "    if (req.getServletPath().equals(\"/forbidden\")) { resp.sendError(403); return; }\n"
		+ "    if (req.getServletPath().equals(\"/fail\"))\n"
		+ "      throw new javax.servlet.ServletException(\"outer <b>\", new IllegalStateException(\"root <i>\"));\n"
		+ "    resp.getWriter().print(getClass().getClassLoader().getClass().getName() + ' '\n"
		+ "        + Later.class.getClassLoader().getClass().getName() + ' '\n"
		+ "        + demo.Plain.class.getClassLoader().getClass().getName());\n"
		+ "  }\n"
		+ "}\n";

	/**
	 * Both fields are set once in startTomcat and read by every test; port is the HTTP port that
	 * get connects to.
	 */
	private static Catalina catalina;
	private static int port;

	@BeforeClass
	public static void startTomcat() throws Exception {
		File base = new File("tomcat-base").getAbsoluteFile();
		File app = new File(base, "webapps/demo/WEB-INF");
		new File(base, "conf").mkdirs();
		new File(app, "lib").mkdirs();
		port = freePort();
		// basedir must name the project directory; when it is unset, File treats the null parent
		// as absent and looks in the working directory.
		File conf = new File(System.getProperty("basedir"), "tomcat/conf");
		Files.copy(new File(conf, "web.xml").toPath(), new File(base, "conf/web.xml").toPath(), REPLACE_EXISTING);
		String server = new String(Files.readAllBytes(new File(conf, "server.xml").toPath()), StandardCharsets.UTF_8);
		// Only the quoted values "8005" and "8080" are replaced, the first with a fresh free port
		// that is not kept and the second with port.
		server = server.replace("\"8005\"", "\"" + freePort() + "\"").replace("\"8080\"", "\"" + port + "\"");
		Files.write(new File(base, "conf/server.xml").toPath(), server.getBytes(StandardCharsets.UTF_8));
		Files.write(new File(app, "web.xml").toPath(), ("<web-app>"
				+ "<servlet><servlet-name>d</servlet-name><servlet-class>com.siemens.icn.hipath.demo.DemoServlet</servlet-class></servlet>"
				+ "<servlet-mapping><servlet-name>d</servlet-name><url-pattern>/hello</url-pattern></servlet-mapping>"
				+ "<servlet-mapping><servlet-name>d</servlet-name><url-pattern>/forbidden</url-pattern></servlet-mapping>"
				+ "<servlet-mapping><servlet-name>d</servlet-name><url-pattern>/fail</url-pattern></servlet-mapping>"
				+ "</web-app>").getBytes(StandardCharsets.UTF_8));
		writeDemoJar(new File(base, "demo-src"), new File(app, "lib/demo.jar"));

		// catalina.base and catalina.home both point at base, so Catalina reads the conf written
		// above.
		System.setProperty("catalina.base", base.getPath());
		System.setProperty("catalina.home", base.getPath());
		catalina = new Catalina();
		catalina.start();
	}

	@AfterClass
	public static void stopTomcat() {
		catalina.stop();
	}

	/** Compiles the servlet, a class it loads later and one outside the HiPath packages. */
	private static void writeDemoJar(File src, File jar) throws Exception {
		// Each path lacks an extension, so it names both the source that is written and the class
		// entry that is jarred.
		String[][] sources = {
			{"com/siemens/icn/hipath/demo/DemoServlet", SERVLET},
			{"com/siemens/icn/hipath/demo/Later", "package com.siemens.icn.hipath.demo; public class Later {}"},
			{"demo/Plain", "package demo; public class Plain {}"}};
		// Four option slots come first, so three sources give seven arguments; compiling against
		// the test class path lets the servlet classes resolve.
		String[] args = new String[sources.length + 4];
		args[0] = "-d";
		args[1] = src.getPath();
		args[2] = "-cp";
		args[3] = System.getProperty("java.class.path");
		for (int i = 0; i < sources.length; i++) {
			File f = new File(src, sources[i][0] + ".java");
			f.getParentFile().mkdirs();
			Files.write(f.toPath(), sources[i][1].getBytes(StandardCharsets.UTF_8));
			args[i + 4] = f.getPath();
		}
		// With null streams the compiler uses the standard ones, and 0 means every source
		// compiled.
		assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, args));
		try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar))) {
			for (String[] s : sources) {
				out.putNextEntry(new JarEntry(s[0] + ".class"));
				out.write(Files.readAllBytes(new File(src, s[0] + ".class").toPath()));
			}
		}
	}

	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
			return s.getLocalPort();
		}
	}

	private static String get(String path, String language, int expectedStatus) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
		if (language != null)
			c.setRequestProperty("Accept-Language", language);
		// The status is checked first; from 400 up the body comes from getErrorStream, since
		// getInputStream throws for error statuses.
		assertEquals(expectedStatus, c.getResponseCode());
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		try (InputStream in = expectedStatus < 400 ? c.getInputStream() : c.getErrorStream()) {
			byte[] buf = new byte[4096];
			for (int n; (n = in.read(buf)) > 0;)
				body.write(buf, 0, n);
		}
		// ISO-8859-1 maps each byte to one char, so the asserted texts are matched byte for byte.
		return new String(body.toByteArray(), StandardCharsets.ISO_8859_1);
	}

	@Test
	public void hiPathLoaderLoadsFromTheJarsThatTheContextClosed() throws Exception {
		String loader = HiPathLoader.class.getName();
		// All three classes, including demo.Plain outside the application's package, are expected
		// to come from HiPathLoader.
		assertEquals(loader + " " + loader + " " + loader, get("/demo/hello", null, 200));
	}

	@Test
	public void statusReportFollowsTheRequestLanguage() throws Exception {
		String de = get("/demo/missing.html", "de-DE", 404);
		assertTrue(de, de.contains("<title>CLM Web - Fehlerbericht</title>"));
		assertTrue(de, de.contains("HTTP-Status 404 - /demo/missing.html</h2>"));
		assertTrue(de, de.contains("<b>Typ</b>&nbsp;Statusbericht"));
		assertTrue(de, de.contains("Die angeforderte Ressource (/demo/missing.html) wurde nicht gefunden."));
		assertTrue(de, de.contains("languages/de_DE/images/hlm/clm.gif"));

		String en = get("/demo/missing.html", "en-US", 404);
		assertTrue(en, en.contains("<b>Type</b>&nbsp;Status report"));
		assertTrue(en, en.contains("The requested resource (/demo/missing.html) was not found."));

		// For fr-FR the English text and the en_US image path are expected.
		String unlisted = get("/demo/missing.html", "fr-FR", 404);
		assertTrue(unlisted, unlisted.contains("The requested resource (/demo/missing.html) was not found."));
		assertTrue(unlisted, unlisted.contains("languages/en_US/images/hlm/clm.gif"));
	}

	@Test
	public void forbiddenNamesTheClientAddress() throws Exception {
		String page = get("/demo/forbidden", "en", 403);
		assertTrue(page, page.contains("<b>Message</b>&nbsp;<u>Access denied</u>"));
		assertTrue(page, page.contains("not permitted for the client address 127.0.0.1."));
	}

	@Test
	public void exceptionReportShowsBothStackTracesFiltered() throws Exception {
		String page = get("/demo/fail", "en", 500);
		assertTrue(page, page.contains("<b>Type</b>&nbsp;Exception report"));
		// Markup in both messages must arrive escaped, and no raw <i> may appear anywhere on the
		// page.
		assertTrue(page, page.contains("<b>Exception</b> <pre>javax.servlet.ServletException: outer &lt;b&gt;"));
		assertTrue(page, page.contains("<b>Root cause</b> <pre>java.lang.IllegalStateException: root &lt;i&gt;"));
		assertFalse(page, page.contains("<i>"));
	}
}
