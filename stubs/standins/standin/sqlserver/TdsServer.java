/*
 * Stand-in for the shop's Microsoft SQL Server (which cannot run here): a small TDS 7.1 front end on
 * 127.0.0.1 that the real jTDS driver talks to, handing the SQL to an embedded H2 database in SQL
 * Server mode. T-SQL that H2 lacks is rewritten by the general rules in SqlRewriter. Not part of the app.
 */
package standin.sqlserver;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.time.Duration;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeMap;

public final class TdsServer implements AutoCloseable {
    private static final LocalDateTime EPOCH = LocalDateTime.of(1900, 1, 1, 0, 0);
    private static final org.h2.Driver H2 = new org.h2.Driver();
    private static final byte[] COLLATION = {0x09, 0x04, (byte) 0xD0, 0x00, 0x34};

    private final String database;
    private final String user;
    private final String password;
    private final String h2Url;
    private final ServerSocket serverSocket;
    private final Connection keepAlive;

    /** Starts the server on 127.0.0.1:[port] (0 picks a free port) with a fresh database built from [schema]. */
    public TdsServer(int port, String database, String user, String password, Path schema) throws IOException, SQLException {
        this.database = database;
        this.user = user;
        this.password = password;
        this.h2Url = "jdbc:h2:mem:" + database + System.nanoTime()
                + ";MODE=MSSQLServer;DATABASE_TO_UPPER=FALSE;CASE_INSENSITIVE_IDENTIFIERS=TRUE;IGNORECASE=TRUE;DB_CLOSE_DELAY=-1";
        keepAlive = h2();
        try (Statement st = keepAlive.createStatement()) {
            st.execute("CREATE ALIAS TRY_INT FOR \"standin.sqlserver.SqlRewriter.tryInt\"");
        }
        runScript(schema);
        serverSocket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        Thread acceptor = new Thread(this::acceptLoop, "tds-accept");
        acceptor.setDaemon(true);
        acceptor.start();
    }

    public int port() {
        return serverSocket.getLocalPort();
    }

    /** A direct connection to the database behind the server, for loading data and checking it. */
    public Connection h2() throws SQLException {
        return H2.connect(h2Url, new Properties());
    }

    /** Runs a T-SQL script of statements separated by ';' at line ends. */
    public void runScript(Path script) throws IOException, SQLException {
        String text = Files.readString(script, StandardCharsets.UTF_8);
        try (Statement st = keepAlive.createStatement()) {
            for (String sql : text.split(";\\s*(\\r?\\n|$)")) {
                String stripped = sql.replaceAll("(?m)^\\s*--.*$", "").trim();
                if (!stripped.isEmpty()) st.execute(SqlRewriter.rewrite(stripped, database));
            }
        }
    }

    @Override
    public void close() throws IOException, SQLException {
        serverSocket.close();
        keepAlive.close();
    }

    private void acceptLoop() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                Thread t = new Thread(() -> serve(socket), "tds-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---- one client ----

    private void serve(Socket socket) {
        try (socket; Connection conn = h2()) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            OutputStream out = socket.getOutputStream();
            Message login = readMessage(in);
            if (login == null || !login(login, out)) return;
            Message msg;
            while ((msg = readMessage(in)) != null) {
                Response r = new Response();
                // Any other message type, such as a transaction manager request, gets a bare DONE
                // and nothing is carried out, unlike SQL Server, which acts on it.
                if (msg.type == 0x01) {
                    batch(conn, new String(msg.body, StandardCharsets.UTF_16LE), r);
                } else if (msg.type == 0x03) {
                    rpc(conn, msg.body, r);
                } else if (msg.type == 0x06) {
                    r.done(0xFD, 0x20, 0);
                } else {
                    r.done(0xFD, 0, 0);
                }
                send(out, r.toByteArray());
            }
        } catch (IOException | SQLException e) {
            // The client went away.
        }
    }

    private record Message(int type, byte[] body) {
    }

    private static Message readMessage(DataInputStream in) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        int type;
        while (true) {
            byte[] header = new byte[8];
            try {
                in.readFully(header);
            } catch (IOException eof) {
                return null;
            }
            type = header[0] & 0xFF;
            int length = ((header[2] & 0xFF) << 8) | (header[3] & 0xFF);
            byte[] data = new byte[length - 8];
            in.readFully(data);
            body.write(data);
            if ((header[1] & 0x01) != 0) break;
        }
        return new Message(type, body.toByteArray());
    }

    private static void send(OutputStream out, byte[] payload) throws IOException {
        // Reply packets are always at most 4096 bytes here, whatever packet size the login asks
        // for, where SQL Server uses the negotiated size.
        int max = 4096 - 8;
        int offset = 0;
        int packet = 1;
        do {
            int n = Math.min(max, payload.length - offset);
            boolean last = offset + n >= payload.length;
            out.write(new byte[]{0x04, (byte) (last ? 1 : 0), (byte) ((n + 8) >> 8), (byte) (n + 8), 0, 0, (byte) packet++, 0});
            out.write(payload, offset, n);
            offset += n;
        } while (offset < payload.length);
        out.flush();
    }

    private boolean login(Message msg, OutputStream out) throws IOException {
        ByteBuffer b = ByteBuffer.wrap(msg.body).order(ByteOrder.LITTLE_ENDIAN);
        String loginUser = loginField(b, 40, false);
        String loginPassword = loginField(b, 44, true);
        String loginDb = loginField(b, 68, false);
        Response r = new Response();
        // Only the user name, ignoring case, and the exact password are checked. The other fields
        // of the login record are read by SQL Server but ignored here.
        if (!user.equalsIgnoreCase(loginUser) || !password.equals(loginPassword)) {
            r.error(18456, "Login failed for user '" + loginUser + "'.", 14);
            r.done(0xFD, 0x02, 0);
            send(out, r.toByteArray());
            return false;
        }
        if (!loginDb.isEmpty() && !database.equalsIgnoreCase(loginDb)) {
            r.error(4060, "Cannot open database \"" + loginDb + "\" requested by the login. The login failed.", 11);
            r.done(0xFD, 0x02, 0);
            send(out, r.toByteArray());
            return false;
        }
        Buf env = new Buf();
        env.u8(1).bvarchar(database).bvarchar("master");
        r.u8(0xE3).u16(env.size()).bytes(env.toByteArray());
        Buf ack = new Buf();
        ack.u8(1).bytes(new byte[]{0x71, 0x00, 0x00, 0x01}).bvarchar("Microsoft SQL Server").bytes(new byte[]{10, 0, 0, 0});
        r.u8(0xAD).u16(ack.size()).bytes(ack.toByteArray());
        r.done(0xFD, 0, 0);
        send(out, r.toByteArray());
        return true;
    }

    private static String loginField(ByteBuffer b, int at, boolean scrambled) {
        int offset = b.getShort(at) & 0xFFFF;
        int chars = b.getShort(at + 2) & 0xFFFF;
        byte[] raw = new byte[chars * 2];
        for (int i = 0; i < raw.length; i++) {
            int v = b.get(offset + i) & 0xFF;
            if (scrambled) {
                v ^= 0xA5;
                v = ((v & 0x0F) << 4) | (v >> 4);
            }
            raw[i] = (byte) v;
        }
        return new String(raw, StandardCharsets.UTF_16LE);
    }

    // ---- SQL batches ----

    private void batch(Connection conn, String text, Response r) {
        List<String> statements = SqlRewriter.split(text);
        for (int i = 0; i < statements.size(); i++) {
            int more = i < statements.size() - 1 ? 0x01 : 0;
            try {
                execute(conn, statements.get(i), new TreeMap<>(), r, 0xFD, more);
            } catch (SQLException e) {
                // Every H2 failure is reported as error 50000 with severity 16, and the batch
                // stops at it. SQL Server reports its own error number and severity for each
                // failure.
                r.error(50000, e.getMessage(), 16);
                r.done(0xFD, 0x02, 0);
                return;
            }
        }
        if (statements.isEmpty()) r.done(0xFD, 0, 0);
    }

    /** Runs one statement; the statement's end is reported with [doneToken] and the [more] bit. */
    private void execute(Connection conn, String sql, TreeMap<Integer, Object> params, Response r, int doneToken, int more)
            throws SQLException {
        String control = sql.trim().toUpperCase();
        // Every SELECT @@ variable answers with one int: 38 for MAX_PRECISION, and for any other
        // name 1 inside a manual transaction or 0 otherwise. SQL Server returns each variable's
        // own value and type.
        if (control.startsWith("SELECT @@")) {
            r.columns(List.of(new Column("", ColType.INT, 0, 0)));
            r.row(List.of(new Column("", ColType.INT, 0, 0)), new Object[]{control.contains("MAX_PRECISION") ? 38 : (conn.getAutoCommit() ? 0 : 1)});
            r.done(doneToken, 0x10 | more, 1);
            return;
        }
        // SET statements other than IMPLICIT_TRANSACTIONS are acknowledged and ignored. An IF
        // @@TRANCOUNT line commits or rolls back whenever autocommit is off, without evaluating
        // its condition; SQL Server applies each option and evaluates the IF.
        if (control.startsWith("SET ") || control.startsWith("IF @@TRANCOUNT")) {
            if (control.startsWith("SET IMPLICIT_TRANSACTIONS")) conn.setAutoCommit(!control.endsWith("ON"));
            else if (control.contains("COMMIT")) {
                if (!conn.getAutoCommit()) conn.commit();
            } else if (control.contains("ROLLBACK")) {
                if (!conn.getAutoCommit()) conn.rollback();
            }
            r.done(doneToken, more, 0);
            return;
        }
        List<Integer> order = new ArrayList<>();
        String h2Sql = SqlRewriter.parameters(SqlRewriter.rewrite(sql, database), order);
        try (PreparedStatement ps = conn.prepareStatement(h2Sql)) {
            for (int i = 0; i < order.size(); i++) {
                Object v = params.get(order.get(i));
                if (v == null) ps.setNull(i + 1, Types.NULL);
                else ps.setObject(i + 1, v);
            }
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    int rows = writeResultSet(rs, r);
                    r.done(doneToken, 0x10 | more, rows);
                }
            } else {
                r.done(doneToken, 0x10 | more, ps.getUpdateCount());
            }
        }
    }

    // ---- RPC: sp_executesql / sp_prepare / sp_execute ----

    private void rpc(Connection conn, byte[] body, Response r) {
        ByteBuffer b = ByteBuffer.wrap(body).order(ByteOrder.LITTLE_ENDIAN);
        while (b.hasRemaining()) {
            int nameLen = b.getShort() & 0xFFFF;
            int procId = -1;
            if (nameLen == 0xFFFF) procId = b.getShort() & 0xFFFF;
            else b.position(b.position() + nameLen * 2);
            b.getShort(); // option flags
            List<Object> values = new ArrayList<>();
            List<String> names = new ArrayList<>();
            while (b.hasRemaining() && (b.get(b.position()) & 0xFF) != 0x80) {
                int len = b.get() & 0xFF;
                byte[] nm = new byte[len * 2];
                b.get(nm);
                names.add(new String(nm, StandardCharsets.UTF_16LE));
                b.get(); // status
                values.add(readValue(b));
            }
            if (b.hasRemaining()) b.get(); // 0x80 between calls
            try {
                if (procId == 11) {
                    // sp_prepare: no handle is returned, so the driver falls back to sp_executesql.
                    r.done(0xFE, 0, 0);
                    continue;
                }
                // Only sp_executesql is carried out here; sp_execute, other procedure IDs and
                // calls by procedure name get an error, whereas SQL Server runs them.
                if (procId != 10) throw new SQLException("Unsupported RPC " + procId);
                String sql = (String) values.get(0);
                TreeMap<Integer, Object> params = new TreeMap<>();
                for (int i = 2; i < values.size(); i++) {
                    String digits = names.get(i).replaceAll("\\D", "");
                    params.put(digits.isEmpty() ? i - 2 : Integer.parseInt(digits), values.get(i));
                }
                List<String> statements = SqlRewriter.split(sql);
                for (String statement : statements) execute(conn, statement, params, r, 0xFF, 0x01);
                r.done(0xFE, 0, 0);
            } catch (SQLException | RuntimeException e) {
                r.error(50000, String.valueOf(e.getMessage()), 16);
                r.done(0xFE, 0x02, 0);
            }
        }
    }

    private static Object readValue(ByteBuffer b) {
        int type = b.get() & 0xFF;
        switch (type) {
            // Only these parameter types are decoded. Any other type throws before the error
            // handling in rpc, so the connection closes with no reply, while SQL Server accepts
            // every TDS parameter type.
            case 0x26, 0x6D, 0x6F, 0x68 -> { // INTN, FLTN, DATETIMN, BITN
                b.get();
                int len = b.get() & 0xFF;
                if (len == 0) return null;
                if (type == 0x26) return len == 8 ? b.getLong() : len == 4 ? b.getInt() : len == 2 ? (int) b.getShort() : (int) b.get();
                if (type == 0x68) return b.get() != 0;
                if (type == 0x6D) return len == 8 ? b.getDouble() : (double) b.getFloat();
                int days = b.getInt();
                long ticks = b.getInt() & 0xFFFFFFFFL;
                return Timestamp.valueOf(EPOCH.plusDays(days).plus(Duration.ofMillis(Math.round(ticks * 10 / 3.0))));
            }
            case 0xE7, 0xA5, 0xE8 -> { // NVARCHAR, BIGVARBINARY, NCHAR
                b.getShort();
                if (type != 0xA5) b.position(b.position() + 5);
                int len = b.getShort() & 0xFFFF;
                if (len == 0xFFFF) return null;
                byte[] data = new byte[len];
                b.get(data);
                return type == 0xA5 ? data : new String(data, StandardCharsets.UTF_16LE);
            }
            case 0x63, 0x22 -> { // NTEXT, IMAGE
                b.getInt();
                if (type == 0x63) b.position(b.position() + 5);
                int ptr = b.get() & 0xFF;
                if (ptr == 0) return null;
                b.position(b.position() + ptr + 8);
                int len = b.getInt();
                byte[] data = new byte[len];
                b.get(data);
                return type == 0x22 ? data : new String(data, StandardCharsets.UTF_16LE);
            }
            case 0x6A, 0x6C -> { // DECIMALN, NUMERICN
                b.get();
                b.get();
                int scale = b.get() & 0xFF;
                int len = b.get() & 0xFF;
                if (len == 0) return null;
                int sign = b.get();
                byte[] mag = new byte[len - 1];
                b.get(mag);
                byte[] be = new byte[mag.length];
                for (int i = 0; i < mag.length; i++) be[i] = mag[mag.length - 1 - i];
                BigDecimal v = new BigDecimal(new BigInteger(1, be), scale);
                return sign == 1 ? v : v.negate();
            }
            default -> throw new IllegalArgumentException("Unsupported parameter type 0x" + Integer.toHexString(type));
        }
    }

    // ---- results ----

    private enum ColType { INT, BIGINT, BIT, FLOAT, DECIMAL, NVARCHAR, NTEXT, DATETIME, VARBINARY, IMAGE }

    private record Column(String name, ColType type, int precision, int scale) {
    }

    private static int writeResultSet(ResultSet rs, Response r) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        List<Object[]> rows = new ArrayList<>();
        while (rs.next()) {
            Object[] row = new Object[n];
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1);
                if (v instanceof java.sql.Clob c) v = c.getSubString(1, (int) c.length());
                if (v instanceof java.sql.Blob bl) v = bl.getBytes(1, (int) bl.length());
                row[i] = v;
            }
            rows.add(row);
        }
        List<Column> cols = new ArrayList<>();
        for (int i = 0; i < n; i++) {
            final int col = i;
            ColType t = switch (md.getColumnType(i + 1)) {
                case Types.INTEGER, Types.SMALLINT, Types.TINYINT -> ColType.INT;
                case Types.BIGINT -> ColType.BIGINT;
                case Types.BOOLEAN, Types.BIT -> ColType.BIT;
                case Types.DOUBLE, Types.FLOAT, Types.REAL -> ColType.FLOAT;
                case Types.DECIMAL, Types.NUMERIC -> ColType.DECIMAL;
                case Types.TIMESTAMP, Types.DATE, Types.TIME, Types.TIMESTAMP_WITH_TIMEZONE -> ColType.DATETIME;
                case Types.BINARY, Types.VARBINARY, Types.LONGVARBINARY, Types.BLOB ->
                        rows.stream().anyMatch(row -> row[col] instanceof byte[] bytes && bytes.length > 8000) ? ColType.IMAGE : ColType.VARBINARY;
                // A text column becomes NTEXT only when some value in this result exceeds 4000
                // characters; otherwise it is announced as NVARCHAR of 8000 bytes. SQL Server
                // derives both from the declared column type.
                default -> rows.stream().anyMatch(row -> row[col] != null && row[col].toString().length() > 4000) ? ColType.NTEXT : ColType.NVARCHAR;
            };
            // Every DECIMAL column is announced with precision 38 and a scale clipped to 0–20, and
            // values are rounded half up to that scale. SQL Server reports each column's declared
            // precision and scale.
            int scale = Math.max(0, Math.min(md.getScale(i + 1), 20));
            cols.add(new Column(md.getColumnLabel(i + 1), t, 38, scale));
        }
        r.columns(cols);
        for (Object[] row : rows) r.row(cols, row);
        return rows.size();
    }

    /** Tokens of one reply. */
    private static final class Response extends Buf {
        void done(int token, int status, long count) {
            u8(token).u16(status).u16(0).u32((int) count);
        }

        void error(int number, String text, int severity) {
            Buf e = new Buf();
            e.u32(number).u8(1).u8(severity).usvarchar(text).bvarchar("standin").bvarchar("").u16(1);
            u8(0xAA).u16(e.size()).bytes(e.toByteArray());
        }

        void columns(List<Column> cols) {
            u8(0x81).u16(cols.size());
            for (Column c : cols) {
                u16(0).u16(0x0001);
                switch (c.type) {
                    case INT -> u8(0x26).u8(4);
                    case BIGINT -> u8(0x26).u8(8);
                    case BIT -> u8(0x68).u8(1);
                    case FLOAT -> u8(0x6D).u8(8);
                    case DECIMAL -> u8(0x6A).u8(17).u8(c.precision).u8(c.scale);
                    case DATETIME -> u8(0x6F).u8(8);
                    case NVARCHAR -> u8(0xE7).u16(8000).bytes(COLLATION);
                    case VARBINARY -> u8(0xA5).u16(8000);
                    case NTEXT -> u8(0x63).u32(0x7FFFFFFE).bytes(COLLATION).usvarchar("t");
                    case IMAGE -> u8(0x22).u32(0x7FFFFFFF).usvarchar("t");
                }
                bvarchar(c.name);
            }
        }

        void row(List<Column> cols, Object[] values) {
            u8(0xD1);
            for (int i = 0; i < cols.size(); i++) {
                Object v = values[i];
                switch (cols.get(i).type) {
                    case INT -> {
                        if (v == null) u8(0);
                        else u8(4).u32(((Number) v).intValue());
                    }
                    case BIGINT -> {
                        if (v == null) u8(0);
                        else u8(8).u64(((Number) v).longValue());
                    }
                    case BIT -> {
                        if (v == null) u8(0);
                        else u8(1).u8(Boolean.TRUE.equals(v) || (v instanceof Number num && num.intValue() != 0) ? 1 : 0);
                    }
                    case FLOAT -> {
                        if (v == null) u8(0);
                        else u8(8).u64(Double.doubleToLongBits(((Number) v).doubleValue()));
                    }
                    case DECIMAL -> {
                        if (v == null) {
                            u8(0);
                        } else {
                            BigDecimal d = new BigDecimal(v.toString()).setScale(cols.get(i).scale, RoundingMode.HALF_UP);
                            byte[] be = d.unscaledValue().abs().toByteArray();
                            byte[] le = new byte[16];
                            for (int k = 0; k < be.length && k < 16; k++) le[k] = be[be.length - 1 - k];
                            u8(17).u8(d.signum() < 0 ? 0 : 1).bytes(le);
                        }
                    }
                    case DATETIME -> {
                        if (v == null) {
                            u8(0);
                        } else {
                            LocalDateTime t = v instanceof Timestamp ts ? ts.toLocalDateTime()
                                    : v instanceof LocalDateTime ldt ? ldt : Timestamp.valueOf(v.toString()).toLocalDateTime();
                            long days = Duration.between(EPOCH, t.toLocalDate().atStartOfDay()).toDays();
                            long ms = Duration.between(t.toLocalDate().atStartOfDay(), t).toMillis();
                            u8(8).u32((int) days).u32((int) Math.round(ms * 3 / 10.0));
                        }
                    }
                    case NVARCHAR -> {
                        if (v == null) u16(0xFFFF);
                        else {
                            byte[] s = v.toString().getBytes(StandardCharsets.UTF_16LE);
                            u16(s.length).bytes(s);
                        }
                    }
                    case VARBINARY -> {
                        if (v == null) u16(0xFFFF);
                        else u16(((byte[]) v).length).bytes((byte[]) v);
                    }
                    case NTEXT, IMAGE -> {
                        if (v == null) {
                            u8(0);
                        } else {
                            byte[] data = v instanceof byte[] bytes ? bytes : v.toString().getBytes(StandardCharsets.UTF_16LE);
                            u8(16).bytes(new byte[16]).bytes(new byte[8]).u32(data.length).bytes(data);
                        }
                    }
                }
            }
        }
    }

    /** Little-endian byte writer. */
    private static class Buf extends ByteArrayOutputStream {
        Buf u8(int v) {
            write(v);
            return this;
        }

        Buf u16(int v) {
            write(v);
            write(v >> 8);
            return this;
        }

        Buf u32(int v) {
            return u16(v).u16(v >> 16);
        }

        Buf u64(long v) {
            return u32((int) v).u32((int) (v >> 32));
        }

        Buf bytes(byte[] b) {
            write(b, 0, b.length);
            return this;
        }

        Buf bvarchar(String s) {
            return u8(s.length()).bytes(s.getBytes(StandardCharsets.UTF_16LE));
        }

        Buf usvarchar(String s) {
            return u16(s.length()).bytes(s.getBytes(StandardCharsets.UTF_16LE));
        }
    }

    /** Runs the stand-in alone: TdsServer PORT DATABASE USER PASSWORD SCHEMA [DATA...]. */
    public static void main(String[] args) throws Exception {
        TdsServer server = new TdsServer(Integer.parseInt(args[0]), args[1], args[2], args[3], Path.of(args[4]));
        for (int i = 5; i < args.length; i++) server.runScript(Path.of(args[i]));
        System.out.println("SQL Server stand-in on 127.0.0.1," + server.port());
        Thread.currentThread().join();
    }
}
