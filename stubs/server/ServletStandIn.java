package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the servers that the Garvezo runtime calls over HTTP and that are not part of it:
 * the report CGI/servlet (SAVEREPORT, DISPLAYREPORT, DELETEREPORT in applet mode) and the
 * database servlet of GARVEZO_DB (line 12 of the .cvr). It also serves the files of a folder for
 * GET, so CGI, READ and metablock sources given as http addresses have a server too.
 *
 * Use: java server.ServletStandIn PORT FOLDER [DBFOLDER]   (DBFOLDER by default stubs/server/db)
 * It listens on 127.0.0.1 only (port 0: any free port) and prints the address it took.
 *
 * GET /PATH     the file FOLDER/PATH.
 * /report...    the report CGI/servlet, also as /report/GarvezoReport.exe (the CGI= form):
 *   POST op=SAVE&subfolder=S&ext=E&code1=C&...&report=TEXT  stores TEXT as FOLDER/report/S/C/N.E
 *        and answers its id N.E (the runtime keeps code1=C&code2=N.E);
 *   GET  ?op=DELETE&subfolder=S&code1=C&code2=ID or ?deleteReport&...  deletes that report;
 *   GET  /report/S/C/ID (SERVLET=), ?op=DISPLAY&/S/code1=C&code2=ID (CGI=), ?DISP=C/ID  shows it.
 * POST /database  a database command, the text after line 12's "?":  [VALUES|TABLE] NAME VALUE...
 *   NAME names an SQL statement in DBFOLDER/statements.properties (NAME=SQL with ? marks); the
 *   values, split on blanks and each URL-decoded (the runtime URL-encodes [var] values, so a blank
 *   inside a written value is +), are bound to the ? marks in order. The database is H2, in memory,
 *   made at each start by DBFOLDER/schema.sql. The answer is, for each row, for each column:
 *     no word  "[LABEL] value": the GARVEZO_DB command puts it into the variable LABEL names;
 *     VALUES   the value alone on a line: an external source reads the first line, or all of them;
 *     TABLE    after a first line of the column labels, tab-separated, one line of all the values,
 *              each after a tab: a metablock reads its labels, then its rows from that line's
 *              second field on.
 *   A statement that is no query answers "updated COUNT"; a failed one "ERROR: message".
 */
public class ServletStandIn {
  static final int MAX_BODY = 1 << 20;

  final ExecutorService pool = Executors.newFixedThreadPool(4);
  final Properties statements = new Properties();
  final File folder;
  final Connection db;
  final HttpServer http;

  public ServletStandIn(int port, File folder, File dbFolder) throws Exception {
    this.folder = folder.getCanonicalFile();
    db = DriverManager.getConnection("jdbc:h2:mem:");
    String schema = new String(Files.readAllBytes(new File(dbFolder, "schema.sql").toPath()), StandardCharsets.UTF_8);
    for (String sql : schema.split(";"))
      if (sql.trim().length() > 0)
        db.createStatement().execute(sql);
    InputStream in = new FileInputStream(new File(dbFolder, "statements.properties"));
    statements.load(in);
    in.close();
    http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 16);
    http.createContext("/", this::exchange);
    http.setExecutor(pool);
    http.start();
  }

  public int port() {
    return http.getAddress().getPort();
  }

  public void stop() throws SQLException {
    http.stop(0);
    pool.shutdown();
    db.close();
  }

  public static void main(String[] args) throws Exception {
    if (args.length < 2) {
      System.err.println("use: java server.ServletStandIn PORT FOLDER [DBFOLDER]");
      System.exit(2);
    }
    ServletStandIn s = new ServletStandIn(Integer.parseInt(args[0]), new File(args[1]),
        new File(args.length > 2 ? args[2] : "stubs/server/db"));
    System.out.println("Garvezo servers at http://127.0.0.1:" + s.port() + "/  folder " + s.folder);
  }

  void exchange(HttpExchange x) throws IOException {
    String path = x.getRequestURI().getPath();
    int code = 200;
    byte[] out;
    try {
      if (path.equals("/database"))
        out = database(x);
      else if (path.equals("/report") || path.startsWith("/report/"))
        out = report(x);
      else
        out = file(x, path);
      if (out == null) {
        code = 404;
        out = "not found\n".getBytes(StandardCharsets.UTF_8);
      }
    } catch (Exception e) {
      code = 500;
      out = (e + "\n").getBytes(StandardCharsets.UTF_8);
    }
    if (!x.getResponseHeaders().containsKey("Content-Type"))
      x.getResponseHeaders().set("Content-Type", "text/plain; charset=UTF-8");
    x.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
    x.getResponseBody().write(out);
    x.close();
  }

  /** FOLDER/PATH, never a file outside the folder. */
  File under(String path) throws IOException {
    File f = new File(folder, path).getCanonicalFile();
    if (!f.toPath().startsWith(folder.toPath()))
      throw new IOException("not in the folder: " + path);
    return f;
  }

  /** The file at a path under the folder, when it is there. */
  byte[] file(HttpExchange x, String path) throws IOException {
    File f = under(path);
    if (!f.isFile())
      return null;
    String type = URLConnection.guessContentTypeFromName(f.getName());
    x.getResponseHeaders().set("Content-Type", type == null ? "text/plain" : type);
    return Files.readAllBytes(f.toPath());
  }

  byte[] report(HttpExchange x) throws Exception {
    boolean post = x.getRequestMethod().equals("POST");
    Map<String, String> q = params(post ? body(x) : x.getRequestURI().getRawQuery());
    String dir = "/report/" + q.getOrDefault("subfolder", "") + "/" + q.get("code1") + "/";
    if (post) {
      synchronized (this) {
        String ext = q.getOrDefault("ext", "txt");
        int n = 1;
        while (new File(folder, dir + n + "." + ext).exists())
          n++;
        File f = under(dir + n + "." + ext);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), q.getOrDefault("report", "").getBytes(StandardCharsets.UTF_8));
        return (n + "." + ext + "\n").getBytes(StandardCharsets.UTF_8);
      }
    }
    if (q.containsKey("deleteReport") || "DELETE".equalsIgnoreCase(q.get("op"))) {
      File f = under(dir + q.get("code2"));
      if (!f.delete())
        return null;
      f.getParentFile().delete();    // the code1 folder, once empty
      return new byte[0];
    }
    if (q.containsKey("code2"))
      return file(x, dir + q.get("code2"));
    return file(x, x.getRequestURI().getPath() + q.getOrDefault("DISP", ""));
  }

  /** Name=value pairs; DISPLAYREPORT CGI= sends its subfolder as "/S/" before code1. */
  static Map<String, String> params(String s) throws IOException {
    Map<String, String> m = new HashMap<String, String>();
    if (s != null)
      for (String p : s.trim().split("&")) {
        int eq = p.indexOf('=');
        String k = eq < 0 ? p : p.substring(0, eq);
        if (k.lastIndexOf('/') >= 0) {
          m.put("subfolder", k.substring(0, k.lastIndexOf('/')));
          k = k.substring(k.lastIndexOf('/') + 1);
        }
        m.put(k, eq < 0 ? "" : URLDecoder.decode(p.substring(eq + 1), "UTF-8"));
      }
    return m;
  }

  static String body(HttpExchange x) throws IOException {
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    byte[] buf = new byte[8192];
    for (int n; (n = x.getRequestBody().read(buf)) > 0; ) {
      b.write(buf, 0, n);
      if (b.size() > MAX_BODY)
        throw new IOException("request too large");
    }
    return b.toString("UTF-8");
  }

  byte[] database(HttpExchange x) throws Exception {
    String[] w = body(x).trim().split("\\s+");
    String form = w[0].toUpperCase();
    int at = form.equals("VALUES") || form.equals("TABLE") ? 1 : 0;
    String sql = w.length > at ? statements.getProperty(w[at]) : null;
    StringBuilder out = new StringBuilder();
    if (sql == null)
      out.append("ERROR: no such statement\n");
    else
      synchronized (db) {
        try (PreparedStatement ps = db.prepareStatement(sql)) {
          for (int i = at + 1; i < w.length; i++)
            ps.setString(i - at, URLDecoder.decode(w[i], "UTF-8"));
          if (!ps.execute())
            out.append("updated ").append(ps.getUpdateCount()).append('\n');
          else {
            ResultSet rs = ps.getResultSet();
            ResultSetMetaData md = rs.getMetaData();
            for (int c = 1; form.equals("TABLE") && c <= md.getColumnCount(); c++)
              out.append(c > 1 ? "\t" : "").append(md.getColumnLabel(c));
            out.append(form.equals("TABLE") ? "\n" : "");
            while (rs.next())
              for (int c = 1; c <= md.getColumnCount(); c++) {
                String v = rs.getString(c) == null ? "" : rs.getString(c);
                if (form.equals("TABLE"))
                  out.append('\t').append(v);
                else if (form.equals("VALUES"))
                  out.append(v).append('\n');
                else
                  out.append('[').append(md.getColumnLabel(c)).append("] ").append(v).append('\n');
              }
            out.append(form.equals("TABLE") ? "\n" : "");
          }
        } catch (SQLException e) {
          out.append("ERROR: ").append(e.getMessage().replace('\n', ' ')).append('\n');
        }
      }
    return out.toString().getBytes(StandardCharsets.UTF_8);
  }
}
