/*
 * Stand-in for Google Cloud Spanner: a small gRPC server on localhost that the real Spanner
 * client reaches through SPANNER_EMULATOR_HOST. It answers only the calls that this project's
 * client makes and hands the data on to an in-memory H2 database loaded with stubs/spanner-schema.sql.
 */
package com.drabevel.search.stubs;

import com.google.protobuf.ByteString;
import com.google.protobuf.Empty;
import com.google.protobuf.ListValue;
import com.google.protobuf.NullValue;
import com.google.protobuf.Timestamp;
import com.google.protobuf.Value;
import com.google.spanner.admin.instance.v1.InstanceAdminGrpc;
import com.google.spanner.admin.instance.v1.ListInstanceConfigsRequest;
import com.google.spanner.admin.instance.v1.ListInstanceConfigsResponse;
import com.google.spanner.v1.BeginTransactionRequest;
import com.google.spanner.v1.CommitRequest;
import com.google.spanner.v1.CommitResponse;
import com.google.spanner.v1.CreateSessionRequest;
import com.google.spanner.v1.ExecuteSqlRequest;
import com.google.spanner.v1.Mutation;
import com.google.spanner.v1.PartialResultSet;
import com.google.spanner.v1.ReadRequest;
import com.google.spanner.v1.ResultSetMetadata;
import com.google.spanner.v1.RollbackRequest;
import com.google.spanner.v1.Session;
import com.google.spanner.v1.SpannerGrpc;
import com.google.spanner.v1.StructType;
import com.google.spanner.v1.Transaction;
import com.google.spanner.v1.Type;
import com.google.spanner.v1.TypeCode;

import io.grpc.Server;
import io.grpc.Status;
import io.grpc.netty.shaded.io.grpc.netty.NettyServerBuilder;
import io.grpc.stub.StreamObserver;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SpannerStandIn extends SpannerGrpc.SpannerImplBase {
	public static final String JDBC_URL = "jdbc:h2:mem:spanner;MODE=MySQL;DATABASE_TO_UPPER=FALSE;"
			+ "CASE_INSENSITIVE_IDENTIFIERS=TRUE;DB_CLOSE_DELAY=-1";
	private static final Pattern PARAM = Pattern.compile("@(\\w+)");
	private static final Pattern INFO_SCHEMA = Pattern.compile("(?i)\\binformation_schema\\.");

	private final Connection db;
	private final AtomicLong sessions = new AtomicLong();
	private Server server;

	public SpannerStandIn(Path schema) throws Exception {
		this.db = DriverManager.getConnection(JDBC_URL);
		try (Statement st = this.db.createStatement()) {
			// GoogleSQL's INFORMATION_SCHEMA lists user tables under an empty catalog and schema
			st.execute("CREATE SCHEMA IF NOT EXISTS spanner_info");
			st.execute("CREATE OR REPLACE VIEW spanner_info.tables AS SELECT '' AS table_catalog, '' AS table_schema,"
					+ " TABLE_NAME AS table_name FROM INFORMATION_SCHEMA.tables WHERE table_schema = 'PUBLIC'");
			st.execute("CREATE OR REPLACE VIEW spanner_info.columns AS SELECT '' AS table_catalog, '' AS table_schema,"
					+ " TABLE_NAME AS table_name, COLUMN_NAME AS column_name FROM INFORMATION_SCHEMA.columns"
					+ " WHERE table_schema = 'PUBLIC'");
			for (String ddl : Files.readString(schema).replaceAll("(?m)^--.*$", "").split(";")) {
				if (!ddl.isBlank()) {
					st.execute(ddl);
				}
			}
		}
	}

	public SpannerStandIn start(int port) throws Exception {
		InstanceAdminGrpc.InstanceAdminImplBase admin = new InstanceAdminGrpc.InstanceAdminImplBase() {
			@Override
			public void listInstanceConfigs(ListInstanceConfigsRequest request,
					StreamObserver<ListInstanceConfigsResponse> response) {
				response.onNext(ListInstanceConfigsResponse.getDefaultInstance());
				response.onCompleted();
			}
		};
		this.server = NettyServerBuilder.forAddress(new InetSocketAddress("localhost", port)).addService(this)
				.addService(admin).build().start();
		return this;
	}

	public void stop() throws Exception {
		this.server.shutdownNow();
		this.db.close();
	}

	@Override
	public void createSession(CreateSessionRequest request, StreamObserver<Session> response) {
		// Any database name gets a session here; Spanner answers NOT_FOUND when the database does
		// not exist.
		response.onNext(Session.newBuilder().mergeFrom(request.getSession())
				.setName(request.getDatabase() + "/sessions/" + this.sessions.incrementAndGet()).build());
		response.onCompleted();
	}

	@Override
	public void beginTransaction(BeginTransactionRequest request, StreamObserver<Transaction> response) {
		// Transaction ids are never checked: commit ignores the transaction it names, unlike
		// Spanner, which rejects an unknown or finished transaction.
		response.onNext(Transaction.newBuilder().setId(ByteString.copyFromUtf8(UUID.randomUUID().toString())).build());
		response.onCompleted();
	}

	@Override
	public void rollback(RollbackRequest request, StreamObserver<Empty> response) {
		response.onNext(Empty.getDefaultInstance());
		response.onCompleted();
	}

	@Override
	public synchronized void commit(CommitRequest request, StreamObserver<CommitResponse> response) {
		try {
			this.db.setAutoCommit(false);
			for (Mutation m : request.getMutationsList()) {
				if (m.hasInsertOrUpdate()) {
					Mutation.Write w = m.getInsertOrUpdate();
					String sql = "MERGE INTO `" + w.getTable() + "` (`" + String.join("`, `", w.getColumnsList())
							+ "`) VALUES (" + "?, ".repeat(w.getColumnsCount() - 1) + "?)";
					for (ListValue row : w.getValuesList()) {
						execute(sql, row.getValuesList());
					}
				} else if (m.hasDelete()) {
					Mutation.Delete d = m.getDelete();
					if (d.getKeySet().getAll()) {
						execute("DELETE FROM `" + d.getTable() + "`", List.of());
					}
					// Key ranges in the delete's key set are ignored here, whereas Spanner also
					// deletes the rows inside them.
					if (d.getKeySet().getKeysCount() > 0) {
						String sql = "DELETE FROM `" + d.getTable() + "` WHERE " + keyCondition(d.getTable());
						for (ListValue key : d.getKeySet().getKeysList()) {
							execute(sql, key.getValuesList());
						}
					}
				} else {
					// Insert, update and replace mutations fail the whole commit here, while
					// Spanner applies them.
					throw new SQLException("Unsupported mutation: " + m.getOperationCase());
				}
			}
			this.db.commit();
			Instant now = Instant.now();
			response.onNext(CommitResponse.newBuilder()
					.setCommitTimestamp(Timestamp.newBuilder().setSeconds(now.getEpochSecond()).setNanos(now.getNano()))
					.build());
			response.onCompleted();
		} catch (SQLException e) {
			try {
				this.db.rollback();
			} catch (SQLException ignored) {
			}
			fail(response, e);
		} finally {
			try {
				this.db.setAutoCommit(true);
			} catch (SQLException ignored) {
			}
		}
	}

	@Override
	public synchronized void executeStreamingSql(ExecuteSqlRequest request, StreamObserver<PartialResultSet> response) {
		String sql = INFO_SCHEMA.matcher(request.getSql()).replaceAll("spanner_info.");
		List<Value> params = new ArrayList<>();
		Matcher m = PARAM.matcher(sql);
		while (m.find()) {
			params.add(request.getParams().getFieldsOrThrow(m.group(1)));
		}
		String selectList = sql.split("(?i)\\bfrom\\b")[0];
		try (PreparedStatement ps = prepare(m.replaceAll("?"), params); ResultSet rs = ps.executeQuery()) {
			ResultSetMetaData md = rs.getMetaData();
			List<String> names = new ArrayList<>();
			for (int i = 1; i <= md.getColumnCount(); i++) {
				// named as the select list spells the column, or as the table does for "*"
				Matcher spelled = Pattern.compile("(?i)\\b" + Pattern.quote(md.getColumnLabel(i)) + "\\b")
						.matcher(selectList);
				names.add(spelled.find() ? spelled.group() : md.getColumnLabel(i));
			}
			PartialResultSet.Builder result = PartialResultSet.newBuilder().setMetadata(metadata(names, md));
			addRows(result, rs);
			response.onNext(result.build());
			response.onCompleted();
		} catch (Exception e) {
			fail(response, e);
		}
	}

	@Override
	public synchronized void streamingRead(ReadRequest request, StreamObserver<PartialResultSet> response) {
		String sql = "SELECT `" + String.join("`, `", request.getColumnsList()) + "` FROM `" + request.getTable() + "`";
		try {
			List<List<Value>> keys = new ArrayList<>();
			// Key ranges, a secondary index and a row limit in the read request are ignored here,
			// while Spanner honours each of them.
			if (request.getKeySet().getAll()) {
				keys.add(List.of());
			} else {
				sql += " WHERE " + keyCondition(request.getTable());
				request.getKeySet().getKeysList().forEach(k -> keys.add(k.getValuesList()));
			}
			PartialResultSet.Builder result = PartialResultSet.newBuilder();
			try (PreparedStatement shape = this.db.prepareStatement(sql)) {
				result.setMetadata(metadata(request.getColumnsList(), shape.getMetaData()));
			}
			for (List<Value> key : keys) {
				try (PreparedStatement ps = prepare(sql, key); ResultSet rs = ps.executeQuery()) {
					addRows(result, rs);
				}
			}
			response.onNext(result.build());
			response.onCompleted();
		} catch (Exception e) {
			fail(response, e);
		}
	}

	/** Adds the rows' values, flattened row by row */
	private static void addRows(PartialResultSet.Builder result, ResultSet rs) throws SQLException {
		int columns = rs.getMetaData().getColumnCount();
		while (rs.next()) {
			for (int i = 1; i <= columns; i++) {
				Object value = rs.getObject(i);
				if (value instanceof Boolean) {
					result.addValues(Value.newBuilder().setBoolValue((Boolean) value));
				} else if (value instanceof Double) {
					result.addValues(Value.newBuilder().setNumberValue((Double) value));
				} else {
					result.addValues(toValue(rs.getString(i)));
				}
			}
		}
	}

	/** The columns' Spanner types: BIGINT is INT64, DOUBLE is FLOAT64, BOOLEAN is BOOL, and the rest STRING */
	private static ResultSetMetadata metadata(List<String> names, ResultSetMetaData md) throws SQLException {
		StructType.Builder row = StructType.newBuilder();
		for (int i = 0; i < names.size(); i++) {
			int type = md.getColumnType(i + 1);
			// Columns of any other type, such as dates, timestamps or bytes, are reported as
			// STRING here, whereas Spanner reports each column's own type.
			TypeCode code = (Types.BIGINT == type) ? TypeCode.INT64
					: (Types.DOUBLE == type) ? TypeCode.FLOAT64 : (Types.BOOLEAN == type) ? TypeCode.BOOL : TypeCode.STRING;
			row.addFields(StructType.Field.newBuilder().setName(names.get(i)).setType(Type.newBuilder().setCode(code)));
		}
		return ResultSetMetadata.newBuilder().setRowType(row).build();
	}

	private static Value toValue(String s) {
		return (null == s) ? Value.newBuilder().setNullValue(NullValue.NULL_VALUE).build()
				: Value.newBuilder().setStringValue(s).build();
	}

	private String keyCondition(String table) throws SQLException {
		List<String> columns = new ArrayList<>();
		try (PreparedStatement ps = prepare("SELECT k.column_name FROM INFORMATION_SCHEMA.key_column_usage k"
				+ " JOIN INFORMATION_SCHEMA.table_constraints c ON c.constraint_name = k.constraint_name"
				+ " AND c.constraint_schema = k.constraint_schema WHERE c.constraint_type = 'PRIMARY KEY'"
				+ " AND k.table_schema = 'PUBLIC' AND LOWER(k.table_name) = LOWER(?) ORDER BY k.ordinal_position",
				List.of(toValue(table))); ResultSet rs = ps.executeQuery()) {
			while (rs.next()) {
				columns.add("`" + rs.getString(1) + "` = ?");
			}
		}
		if (columns.isEmpty()) {
			throw new SQLException("Table not found: " + table);
		}
		return String.join(" AND ", columns);
	}

	private void execute(String sql, List<Value> values) throws SQLException {
		try (PreparedStatement ps = prepare(sql, values)) {
			ps.executeUpdate();
		}
	}

	private PreparedStatement prepare(String sql, List<Value> values) throws SQLException {
		PreparedStatement ps = this.db.prepareStatement(sql);
		for (int i = 0; i < values.size(); i++) {
			Value v = values.get(i);
			switch (v.getKindCase()) {
			case STRING_VALUE:
				ps.setString(i + 1, v.getStringValue());
				break;
			case NUMBER_VALUE:
				ps.setDouble(i + 1, v.getNumberValue());
				break;
			case BOOL_VALUE:
				ps.setBoolean(i + 1, v.getBoolValue());
				break;
			default:
				ps.setObject(i + 1, null);
			}
		}
		return ps;
	}

	private static void fail(StreamObserver<?> response, Exception e) {
		response.onError(Status.INVALID_ARGUMENT.withDescription(e.getMessage()).asRuntimeException());
	}
}
