package com.drabevel.search.gcp;

import com.drabevel.search.util.ConfigUtils;
import com.drabevel.search.util.GcpUtils;
import com.drabevel.search.util.GcpUtilsFactory;
import com.google.cloud.spanner.DatabaseClient;
import com.google.cloud.spanner.ReadContext;
import com.google.cloud.spanner.ResultSet;
import com.google.cloud.spanner.Statement;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;

import java.io.File;
import java.io.FileWriter;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Writes Spanner tables to pretty-printed json files: blank templates, one per table, or the rows
 * for one id, one file per record.
 */
public class TableSchemaExtrator {
	private static final Logger logger = LoggerFactory.getLogger(TableSchemaExtrator.class);

	private GcpUtils gcp;
	private DatabaseClient spanner;
	private JsonObject tableMappings;

	public TableSchemaExtrator(String env) {
		// ConfigUtils holds one environment at a time. It is reloaded only when it differs from
		// env, before the GCP client is built for env.
		if (!ConfigUtils.getEnv().equalsIgnoreCase(env)) {
			// override config file if it's not currently set on the ConfigUtils class
			ConfigUtils.forceReload(env);
		}
		gcp = GcpUtilsFactory.create(env);
		spanner = gcp.createDbClient();

		// load the table mappings
		JsonParser parser = new JsonParser();
		try (InputStreamReader mappings = new InputStreamReader(
				this.getClass().getResourceAsStream("/table_mappings.json"))) {
			// table_mappings.json is read from the classpath and maps table names to arrays of
			// column names to keep. A read failure is only logged.
			tableMappings = parser.parse(mappings).getAsJsonObject();
		} catch (Exception e) {
			logger.error(e.getMessage(), e);
		}

	}

	/**
	 * Extracts all table schemas and write out the schema as json to specified folder
	 * @param targetPath
	 */
	public void extract(String targetPath) {
		extract(targetPath, null);
	}

	/**
	 * Writes json files to the specified folder: the schema of every table, or, when an id is
	 * given, the records of the mapped tables that belong to that id
	 * @param targetPath
	 * @param id
	 */
	public void extract(String targetPath, String id) {
		// A non-null id switches to prefill mode. Tables and columns are then limited to
		// tableMappings, and record data is written instead of blank templates.
		boolean isPrefilling = (null != id) ? true : false;
		File dir = new File(targetPath);
		// Nothing is queried or written unless targetPath is an existing directory.
		if (dir.exists() && dir.isDirectory()) {
			logger.info("Getting tables...");
			String schemaSQL = "select table_name from information_schema.tables where table_catalog = '' AND table_schema = ''";
			List<String> tableNames = new ArrayList<String>();
			try (ReadContext readContext = spanner.singleUse()) {
				ResultSet tables = readContext.executeQuery(Statement.of(schemaSQL));
				while (tables.next()) {
					String tableName = getString(tables, "table_name");
					if (null != tableName) {
						if (isPrefilling) {
							// only process tables that are found in our mappings
							if (tableMappings.has(tableName)) {
								tableNames.add(tableName);
							}
						} else {
							tableNames.add(tableName);
						}
					}
				}
			}

			
			// get the schema for each table
			for (String table : tableNames) {
				logger.info("Extracting schema for '" + table + "'");
				String columnSQL = "select COLUMN_NAME from INFORMATION_SCHEMA.COLUMNS where table_name ='" + table
						+ "'";
				List<String> columnNames = new ArrayList<String>();
				try (ReadContext readContext = spanner.singleUse()) {
					ResultSet columns = readContext.executeQuery(Statement.of(columnSQL));
					while (columns.next()) {
						String col = getString(columns, "COLUMN_NAME");
						if (null != col) {
							if (isPrefilling) {
								JsonArray cols = tableMappings.get(table).getAsJsonArray();
								if (cols.contains(new JsonPrimitive(col))) {
									columnNames.add(col);
								}	
							} else {
								columnNames.add(col);
							}
						}
					}
				}

				logger.info("found " + columnNames.size() + " columns");
				logger.info("Building " + table + " json");

				// sort column names
				columnNames.sort(new Comparator<String>() {
					@Override
					public int compare(String o1, String o2) {
						return o1.compareTo(o2);
					}
				});
				
				
				// write out the schema json file
				JsonObject json = new JsonObject();
				

				// Get the records if we're prefilling the DB, a Uid was supplied and a mapping exists
				if (isPrefilling && null != ConfigUtils.get("mapping." + table)) {

					JsonObject attrs = new JsonObject();
					attrs.addProperty("parentid", id);
					attrs.addProperty("table", table);
					json.add("attributes", attrs);
					String idField = ConfigUtils.get("mapping." + table);
					Statement dataSQL = Statement.newBuilder("select * from `" + table + "` where " + idField + "=@id")
							.bind("id").to(id).build();
					try (ReadContext recordContext = spanner.singleUse()) {
						ResultSet records = recordContext.executeQuery(dataSQL);
						logger.debug("Found records for id '" + id + "' on table '" + table + "'");
						while (records.next()) {
							// Each record file is named table.<Id>.json. A null or blank Id puts
							// "null" in the name.
							String recordId = getString(records, "Id");
							for (String colName : columnNames) {
								// commit_timestamp is left out, and property names are
								// lower-cased.
								if (!colName.equalsIgnoreCase("commit_timestamp")) {
									// getString turns both SQL NULL and blank cells into JSON
									// null.
									json.addProperty(colName.toLowerCase(), getString(records, colName));
								}
							}
							// A failed write is logged, and the loop continues with the next
							// record.
							try {
								writeToFile(json, dir.getAbsolutePath() + File.separator + table + "." + recordId + ".json");
							} catch (Exception e) {
								logger.error(e.getMessage());
							}
						}
					}
					
				} else {
					// this is used just to get a schema
					JsonObject attrs = new JsonObject();
					// In template mode parentid and every column are empty strings.
					attrs.addProperty("parentid", "");
					attrs.addProperty("table", table);
					json.add("attributes", attrs);
					for (String colName : columnNames) {
						json.addProperty(colName.toLowerCase(), "");
					}
					try {
						writeToFile(json, dir.getAbsolutePath() + File.separator + table + ".json");
					} catch (Exception e) {
						logger.error(e.getMessage());
					}
				}
			}

			// Closes the database client once all tables are processed.
			gcp.close(spanner);
		} else {
			logger.error("Provide a valid folder path, this one doesn't exist '" + targetPath + "'");
		}
	}

	/**
	 * Writes json object to file 
	 * @param json
	 * @param path
	 * @throws Exception
	 */
	private void writeToFile(JsonElement json, String path) throws Exception {
		StringWriter sb = new StringWriter();
		// serializeNulls keeps null-valued columns as explicit null entries instead of dropping
		// them.
		Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
		gson.toJson(json, sb);

		// write records to file
		try (FileWriter out = new FileWriter(path)) {
			out.write(sb.toString());
		} 
	}

	/**
	 * Returns null for SQL NULL and for empty or whitespace-only text. Any other value, of any column
	 * type, is returned as its text.
	 */
	public static String getString(ResultSet row, String columnName) {
		if (row.isNull(columnName)) {
			return null;
		} else {
			String s = row.getValue(columnName).getAsString();
			if (null != s && !s.trim().isEmpty()) {
				return s;
			} else {
				return null;
			}
		}
	}
}
