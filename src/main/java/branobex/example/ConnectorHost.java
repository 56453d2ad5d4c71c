package branobex.example;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import branobex.connector.JDBCConnector;
import branobex.object.Application;
import branobex.object.AttributeDefinition;
import branobex.object.Filter;
import branobex.object.Partition;
import branobex.object.ProvisioningPlan;
import branobex.object.ResourceObject;
import branobex.object.Schema;
import branobex.tools.CloseableIterator;

/**
 * Example host: plays the part of the identity-governance server, which is
 * not rebuilt here. It builds the Application from a properties file, keeps
 * the rules (the name.bsh files beside it), creates the connector and runs one
 * job, printing what came back or the error's message.
 *
 * ConnectorHost application.properties job [args]
 */
public class ConnectorHost {

	private static final String USAGE = "ConnectorHost <application.properties> test | iterate <type> [<property> <op> [<value>]] [delta]"
			+ " | partitions <type> | get <type> <identity>"
			+ " | provision <type> <Create|Modify|Delete|Enable|Disable|Unlock> <identity> [name=value ...]"
			+ " | discover <type> | attributes";

	public static void main(String[] args) {
		if (args.length < 2) {
			System.out.println(USAGE);
			System.exit(2);
		}
		try {
			Path file = Paths.get(args[0]);
			Properties properties = new Properties();
			try (InputStream in = Files.newInputStream(file)) {
				properties.load(in);
			}
			run(connector(properties, file.toAbsolutePath().getParent()), Arrays.asList(args).subList(1, args.length),
					System.out);
		} catch (Exception e) {
			System.out.println("Error: " + e.getMessage());
			System.exit(1);
		}
	}

	/**
	 * The connector of the application that the properties describe: name, type,
	 * schema.type.(nativeObjectType|identityAttribute|attributes|multiValued|includePermissions),
	 * and every other key as a connector attribute. The rules are the .bsh files of ruleDir.
	 */
	public static JDBCConnector connector(Properties properties, Path ruleDir) throws IOException {
		Application application = new Application(properties.getProperty("name"), properties.getProperty("type"));
		Map<String, Schema> schemas = new HashMap<String, Schema>();
		for (String key : properties.stringPropertyNames()) {
			String value = properties.getProperty(key).trim();
			String[] parts = key.split("\\.", 3);
			if (!"schema".equals(parts[0]) || parts.length < 3) {
				application.getAttributes().put(key, value);
				continue;
			}
			String type = parts[1];
			Schema schema = schemas.get(type);
			if (schema == null) {
				schema = new Schema(type, properties.getProperty("schema." + type + ".nativeObjectType", type));
				schemas.put(type, schema);
				application.getSchemas().add(schema);
				schema.setIdentityAttribute(properties.getProperty("schema." + type + ".identityAttribute"));
				schema.setIncludePermissions(Boolean.parseBoolean(properties.getProperty("schema." + type + ".includePermissions")));
				List<String> multiValued = Arrays.asList(properties.getProperty("schema." + type + ".multiValued", "").split("\\s*,\\s*"));
				for (String name : properties.getProperty("schema." + type + ".attributes", "").split("\\s*,\\s*")) {
					if (!name.isEmpty()) {
						AttributeDefinition definition = new AttributeDefinition(name, "string", null);
						definition.setMultiValued(multiValued.contains(name));
						schema.getAttributes().add(definition);
					}
				}
			}
		}
		JDBCConnector connector = new JDBCConnector(application);
		Map<String, String> rules = new HashMap<String, String>();
		if (ruleDir != null) {
			try (DirectoryStream<Path> files = Files.newDirectoryStream(ruleDir, "*.bsh")) {
				for (Path rule : files) {
					String name = rule.getFileName().toString();
					rules.put(name.substring(0, name.length() - ".bsh".length()), new String(Files.readAllBytes(rule), "UTF-8"));
				}
			}
		}
		connector.setRules(rules);
		return connector;
	}

	/** Runs one job (the arguments after the properties file) and prints what came back. */
	public static void run(JDBCConnector connector, List<String> args, PrintStream out) throws Exception {
		String job = args.get(0);
		switch (job) {
		case "test":
			connector.testConfiguration();
			out.println("Test connection succeeded");
			break;
		case "iterate": {
			List<String> rest = args.subList(2, args.size());
			Map<String, Object> options = new HashMap<String, Object>();
			if (!rest.isEmpty() && "delta".equals(rest.get(rest.size() - 1))) {
				options.put("deltaAggregation", Boolean.TRUE);
				rest = rest.subList(0, rest.size() - 1);
			}
			Filter filter = null;
			if (rest.size() >= 2) {
				Filter.Operation op = Filter.Operation.valueOf(rest.get(1).toUpperCase());
				Object value = rest.size() > 2 ? rest.get(2) : null;
				if (op == Filter.Operation.IN) {
					value = Arrays.asList(rest.get(2).split(","));
				}
				filter = new Filter.LeafFilter(op, rest.get(0), value, Filter.MatchMode.ANYWHERE, false);
			}
			print(connector.iterateObjects(args.get(1), filter, options), out);
			break;
		}
		case "partitions": {
			List<Partition> partitions = connector.getIteratorPartitions(args.get(1), 0, null, null);
			if (partitions == null) {
				out.println("No partitions");
				break;
			}
			for (Partition partition : partitions) {
				out.println(partition.getName());
				print(connector.iterateObjects(partition), out);
			}
			break;
		}
		case "get":
			out.println(connector.getObject(args.get(1), args.get(2), null));
			break;
		case "provision": {
			ProvisioningPlan.AbstractRequest request = new ProvisioningPlan.AbstractRequest(args.get(1),
					ProvisioningPlan.ObjectOperation.valueOf(args.get(2)), args.get(3));
			for (String assignment : args.subList(4, args.size())) {
				int eq = assignment.indexOf('=');
				request.getAttributes().put(assignment.substring(0, eq), assignment.substring(eq + 1));
			}
			ProvisioningPlan plan = new ProvisioningPlan();
			plan.add(request);
			out.println(connector.provision(plan));
			break;
		}
		case "discover": {
			Schema schema = connector.discoverSchema(args.get(1), null);
			out.println(schema == null ? "Nothing discovered" : schema.getAttributeInternalOrNames());
			break;
		}
		case "attributes":
			for (AttributeDefinition definition : connector.getDefaultAttributes()) {
				out.println(definition);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown job " + job + ". " + USAGE);
		}
	}

	private static void print(CloseableIterator<ResourceObject> objects, PrintStream out) {
		try {
			while (objects.hasNext()) {
				out.println(objects.next());
			}
		} finally {
			objects.close();
		}
	}
}
