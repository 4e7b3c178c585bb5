/*
 * Runs the SMS sending program end to end against a local HTTP gateway process and a MariaDB
 * database. The gateway is launched once per class from stubs/SmsGateway.java on a free port, and
 * its URL reaches Main through the sms.url system property, which some tests change mid-test. The
 * JDBC connection is opened once and shared by all tests. send builds the ten-element argument
 * array passed to Main.main, and row reads one stored row back by its id.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.sun.net.httpserver.HttpServer;

// Cada prueba carga schema.sql en la base test de MariaDB, llama a Main.main y lee sms_send.
class MainTest {

	static final String APP = "src/main/webapp/";
	/**
	 * LONG is 8 + 200 = 208 characters with an accented ó. The tests expect it stored as CUT: the
	 * same text without the accent, cut to 8 + 152 = 160 characters.
	 */
	static final String LONG = "Canción " + "x".repeat(200);
	static final String CUT = "Cancion " + "x".repeat(152);

	static Process gateway;
	static String url;
	static Connection con;

	@BeforeAll
	static void startGateway() throws Exception {
		int port = freePort();
		url = "http://127.0.0.1:" + port + "/api/http";
		gateway = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
				"stubs/SmsGateway.java", String.valueOf(port), "demo", "secret").redirectErrorStream(true)
				.redirectOutput(new File("target/gateway.log")).start();
		// Polls by connecting every 100 ms until the gateway accepts. At i == 300 the last
		// exception is rethrown, after 301 attempts and about 30 seconds.
		for (int i = 0; ; i++) {
			try (Socket s = new Socket("127.0.0.1", port)) {
				break;
			} catch (Exception e) {
				if (i == 300)
					throw e;
				Thread.sleep(100);
			}
		}
		// allowMultiQueries=true is needed because schema.sql and the setup inserts send several
		// statements in a single execute call.
		con = DriverManager.getConnection("jdbc:mysql://127.0.0.1:3306/test?allowMultiQueries=true", "root", "");
	}

	@AfterAll
	static void stopGateway() throws Exception {
		gateway.destroy();
		con.close();
	}

	@BeforeEach
	void emptyTables() throws Exception {
		// Reset before every test because gatewayAnswerIsKept points sms.url elsewhere.
		System.setProperty("sms.url", url);
		sql(Files.readString(Path.of("src/main/sql/schema.sql")));
		// Gives incident 7 the contact phone 0034600555666, which the tests expect to be stored as
		// 34600555666.
		sql("INSERT INTO incident VALUES (7,1,70); INSERT INTO incident_0001 VALUES (7,'0034600555666')");
	}

	/**
	 * Port 0 makes the OS pick an unused port. The socket is closed on return, so nothing listens
	 * there, and gatewayAnswerIsKept relies on that for its refused connection.
	 */
	static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	static void sql(String sql) throws Exception {
		con.createStatement().execute(sql);
	}

	static void send(String pwd, String id, String dest, String type, String phones, String text, String path) {
		Main.main(new String[] { "demo", "demo", pwd, "SENDER", id, dest, type, phones, text, path });
	}

	// PHONE_LIST, TEXT_SENDED y RESPONSE de la fila ID_SMS_SEND=idSms del incidente 7 enviada ahora
	static List<String> row(int idSms) throws Exception {
		PreparedStatement ps = con.prepareStatement("SELECT PHONE_LIST,TEXT_SENDED,RESPONSE FROM sms_send WHERE ID_SMS_SEND=? AND ID_INCIDENT=7 AND SEND_DATE > NOW() - INTERVAL 1 MINUTE");
		ps.setInt(1, idSms);
		ResultSet rs = ps.executeQuery();
		// Fails the test with the id in the message when no matching row was written within the
		// last minute.
		assertTrue(rs.next(), "no row " + idSms);
		return List.of(rs.getString(1), rs.getString(2), rs.getString(3));
	}

	static int rows() throws Exception {
		ResultSet rs = con.createStatement().executeQuery("SELECT COUNT(*) FROM sms_send");
		rs.next();
		return rs.getInt(1);
	}

	@Test
	void textToGivenPhones() throws Exception {
		// Shows three accepted phone forms: "+34 600111222" and "0034600333444" both become 346…,
		// and a 12-digit number is kept as is. The list is stored space-separated with a trailing
		// space.
		send("secret", "7", "PHONE", "TEXT", "+34 600111222, 0034600333444,612345678901", LONG, APP);
		assertEquals(List.of("34600111222 34600333444 612345678901 ", CUT,
				"OK dest:34600111222\nOK dest:34600333444\nOK dest:612345678901\n"), row(1));
	}

	@Test
	void textToIncidentContact() throws Exception {
		// USER ignores the given phone and sends to the incident's contact.
		send("secret", "7", "USER", "TEXT", "600111222", "Aviso", APP);
		assertEquals(List.of("34600555666 ", "Aviso", "OK dest:34600555666\n"), row(1));

		sql("UPDATE incident_0001 SET PHONE=NULL");
		send("secret", "7", "USER", "TEXT", "600111222", "Aviso", APP);
		// With no contact, the list is empty and the response is the error code followed by its
		// Spanish description.
		assertEquals(List.of("", "Aviso", "ERROR errNum:15-> No hay destinatarios válidos para enviar el mensaje"), row(2));
	}

	@Test
	void bothTakesPhonesThenContactUnderNextId() throws Exception {
		// The new row is expected at id 42, one past the highest existing ID_SMS_SEND. BOTH puts
		// the given phones first and the contact last.
		sql("INSERT INTO sms_send (ID_SMS_SEND) VALUES (41)");
		send("secret", "7", "BOTH", "TEXT", "600111222,600333444", "Aviso", APP);
		assertEquals(List.of("34600111222 34600333444 34600555666 ", "Aviso",
				"OK dest:34600111222\nOK dest:34600333444\nOK dest:34600555666\n"), row(42));
	}

	@Test
	void actionSendsNewestPublicActionOrNothing() throws Exception {
		// Of the three actions, the newest has flag 0, so the middle one (LONG, flag 1) is
		// expected. The text argument is ignored for ACTION.
		sql("INSERT INTO incident_action VALUES (7,'vieja',1,'2026-01-01'),(7,'" + LONG + "',1,'2026-02-01'),(7,'privada',0,'2026-03-01')");
		send("secret", "7", "PHONE", "ACTION", "600111222,600333444", "ignorado", APP);
		assertEquals(List.of("34600111222 34600333444 ", CUT, "OK dest:34600111222\nOK dest:34600333444\n"), row(1));

		sql("DELETE FROM incident_action");
		send("secret", "7", "PHONE", "ACTION", "600111222,600333444", "ignorado", APP);
		assertEquals(List.of("34600111222 34600333444 ", "", "ERROR errNum:17-> Mensaje vacío"), row(2));
	}

	@Test
	void gatewayAnswerIsKept() throws Exception {
		send("wrong", "7", "PHONE", "TEXT", "600111222,600333444", "Hola", APP);
		assertEquals("ERROR errNum:20-> Error en la autentificación", row(1).get(2));

		// An unknown path gets a 404 from the gateway, stored as "Unknown error".
		System.setProperty("sms.url", url.replace("/api/http", "/api/other"));
		send("secret", "7", "PHONE", "TEXT", "600111222,600333444", "Hola", APP);
		assertEquals("Unknown error", row(2).get(2));

		// A fresh free port has no listener, so the connection is refused.
		System.setProperty("sms.url", "http://127.0.0.1:" + freePort() + "/api/http");
		send("secret", "7", "PHONE", "TEXT", "600111222,600333444", "Hola", APP);
		assertTrue(row(3).get(2).startsWith("send_failed: Connection refused"), row(3).get(2));

		// Answers with a trailing newline; the expected response keeps it before the appended
		// description.
		HttpServer lineEnd = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		lineEnd.createContext("/", x -> {
			x.sendResponseHeaders(200, 0);
			x.getResponseBody().write("ERROR errNum:20\n".getBytes());
			x.close();
		});
		lineEnd.start();
		System.setProperty("sms.url", "http://127.0.0.1:" + lineEnd.getAddress().getPort() + "/api/http");
		send("secret", "7", "PHONE", "TEXT", "600111222,600333444", "Hola", APP);
		lineEnd.stop(0);
		assertEquals("ERROR errNum:20\n-> Error en la autentificación", row(4).get(2));
	}

	@Test
	void oracleBranch(@TempDir Path app) throws Exception {
		// Copies the settings file with the Oracle driver name and an Oracle sql_mode on the same
		// MariaDB URL, so Main runs with Oracle settings against this database.
		Path settings = app.resolve("WEB-INF/config/spring/applicationContext.xml");
		Files.createDirectories(settings.getParent());
		Files.writeString(settings, Files.readString(Path.of(APP, "WEB-INF/config/spring/applicationContext.xml"))
				.replace("com.mysql.cj.jdbc.Driver", "oracle.jdbc.driver.OracleDriver")
				.replace("3306/test<", "3306/test?sessionVariables=sql_mode=ORACLE<"));
		send("secret", "7", "BOTH", "TEXT", "600111222,600333444", "Aviso", app + "/");
		assertEquals(List.of("34600111222 34600333444 34600555666 ", "Aviso",
				"OK dest:34600111222\nOK dest:34600333444\nOK dest:34600555666\n"), row(1));
	}

	@Test
	void harmlessMistakes(@TempDir Path empty) throws Exception {
		// Nine arguments (no path) and a folder without settings must both leave sms_send empty.
		Main.main(new String[] { "demo", "demo", "secret", "SENDER", "7", "PHONE", "TEXT", "600111222", "Hola" });
		send("secret", "7", "PHONE", "TEXT", "600111222", "Hola", empty + "/");
		assertEquals(0, rows());

		// An empty phone list still stores a row, with error 15.
		send("secret", "7", "PHONE", "TEXT", "", "Hola", APP);
		assertEquals(List.of("", "Hola", "ERROR errNum:15-> No hay destinatarios válidos para enviar el mensaje"), row(1));
	}
}
