package branobex.connector;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import branobex.example.ConnectorHost;

/** The example application (example/app.properties and its rules) over a fresh in-memory sample database. */
final class Sample {

	/**
	 * DATABASE_TO_LOWER gives lower-case column names, as in the discover output.
	 */
	static final String URL = "jdbc:h2:mem:sample;DB_CLOSE_DELAY=-1;DATABASE_TO_LOWER=TRUE";

	/** The connector, with each "key=value" setting put and each bare "key" removed. */
	static JDBCConnector connector(String... settings) throws Exception {
		// Runs on every call, against the one shared database that every test uses.
		execute("RUNSCRIPT FROM 'example/sample.sql'");
		Properties properties = new Properties();
		try (InputStream in = Files.newInputStream(Paths.get("example/app.properties"))) {
			properties.load(in);
		}
		// Set before the settings are applied, so a setting can still override it.
		properties.setProperty("url", URL);
		for (String setting : settings) {
			// Splits at the first '=' only. "additionalConnProperties=password=$dbSecret$" gives
			// the key additionalConnProperties and the value "password=$dbSecret$".
			int eq = setting.indexOf('=');
			if (eq < 0) {
				properties.remove(setting);
			} else {
				properties.setProperty(setting.substring(0, eq), setting.substring(eq + 1));
			}
		}
		return ConnectorHost.connector(properties, Paths.get("example"));
	}

	/** What ConnectorHost prints for the job, a line an element. */
	static List<String> run(JDBCConnector connector, String... args) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ConnectorHost.run(connector, Arrays.asList(args), new PrintStream(out, true));
		// \R matches any line break. Empty output gives a list of one empty string.
		return Arrays.asList(out.toString().split("\\R"));
	}

	/** The second word of each line: the identity of each object printed. */
	static List<String> identities(List<String> lines) {
		List<String> identities = new ArrayList<String>();
		for (String line : lines) {
			// A line with no space throws here.
			identities.add(line.split(" ")[1]);
		}
		return identities;
	}

	static void execute(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", "sa"); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/** The first column of each row of the query. */
	static List<String> query(String sql) throws Exception {
		try (Connection c = DriverManager.getConnection(URL, "sa", "sa")) {
			return query(c, sql);
		}
	}

	static List<String> query(Connection c, String sql) throws Exception {
		List<String> values = new ArrayList<String>();
		try (ResultSet rs = c.createStatement().executeQuery(sql)) {
			while (rs.next()) {
				values.add(rs.getString(1));
			}
		}
		return values;
	}
}
