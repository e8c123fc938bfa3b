/*
 * Stand-in for Yahoo's YQL web service (https://query.yahooapis.com/v1/public/yql), which
 * LocationLookup and YahooWeather call and which can't be had here. A small HTTP server on
 * loopback (the JDK's com.sun.net.httpserver) answers the two queries the app sends, in the XML
 * shapes their parsers read, looked up from a data file of towns and weather (towns.csv beside
 * this file; it is read again on every request):
 *   select ... from geo.places where text="X" ...     -> every town whose name contains X
 *       (case-insensitive; "X,CC" also filters by country code), one <place> each:
 *       <country code="CC">Country</country><locality1 woeid="..">Town</locality1>
 *   select * from weather.forecast where ... text="X" ...  -> the town named X ("Town" or
 *       "Town,CC", first match): yweather:wind, atmosphere, astronomy, then item/condition
 *       and one yweather:forecast per day from today. Temperatures are always Celsius.
 * An unknown town gives an empty <results/>; any other query gets a YQL-style error (400).
 * Point the app at it with the default SharedPreferences key yql_url = url().
 * Run alone: java stubs/yql/YqlServer.java [port (0 = any free)] [data file]
 */
package yql;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class YqlServer {
    public static final String PATH = "/v1/public/yql";
    private static final Pattern PLACES = Pattern.compile(
            "(?is)\\s*select\\s+.+?\\s+from\\s+geo\\.places\\s+where\\s+text\\s*=\\s*\"([^\"]*)\".*");
    private static final Pattern WEATHER = Pattern.compile(
            "(?is)\\s*select\\s+.+?\\s+from\\s+weather\\.forecast\\s+where\\s.*?\\btext\\s*=\\s*\"([^\"]*)\".*");
    private static final String YAHOO_NS = "http://www.yahooapis.com/v1/base.rng";
    private static final String YWEATHER_NS = "http://xml.weather.yahoo.com/ns/rss/1.0";

    private final HttpServer server;
    private final Path data;

    private YqlServer(HttpServer server, Path data) {
        this.server = server;
        this.data = data;
    }

    /** Starts on 127.0.0.1 at the given port (0: any free port), answering from the data file. */
    public static YqlServer start(int port, Path data) throws IOException {
        HttpServer http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        YqlServer yql = new YqlServer(http, data);
        http.createContext(PATH, yql::handle);
        http.start();
        return yql;
    }

    public int port() { return server.getAddress().getPort(); }

    /** The base address to store under yql_url, e.g. http://127.0.0.1:8765/v1/public/yql. */
    public String url() { return "http://127.0.0.1:" + port() + PATH; }

    public void stop() { server.stop(0); }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/yql/towns.csv");
        if (!Files.isReadable(data)) throw new IOException("no data file " + data.toAbsolutePath());
        System.out.println("YQL stand-in at " + start(port, data).url() + " (data " + data + ")");
    }

    private void handle(HttpExchange ex) throws IOException {
        String q = null;
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            if (pair.startsWith("q=")) q = URLDecoder.decode(pair.substring(2), StandardCharsets.UTF_8);
        }
        int status = 200;
        String body;
        try {
            Matcher m;
            if (q != null && (m = PLACES.matcher(q)).matches()) body = places(m.group(1));
            else if (q != null && (m = WEATHER.matcher(q)).matches()) body = weather(m.group(1));
            else {
                status = 400;
                body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error xmlns:yahoo=\"" + YAHOO_NS
                        + "\" yahoo:lang=\"en-US\"><description>Query syntax error(s): "
                        + esc(String.valueOf(q)) + "</description></error>\n";
            }
        } catch (IOException | RuntimeException e) {
            status = 500;
            body = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<error><description>" + esc(String.valueOf(e))
                    + "</description></error>\n";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=UTF-8");
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(bytes); }
    }

    /** The data file's towns, each a row of columns (see towns.csv's header). */
    private List<String[]> towns() throws IOException {
        List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(data, StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.split(",", -1));
        }
        return rows;
    }

    /** Text "Town" or "Town,CC" -> {town, cc}; cc is "" when absent. */
    private static String[] split(String text) {
        int c = text.lastIndexOf(',');
        return c < 0 ? new String[]{text.trim(), ""} : new String[]{text.substring(0, c).trim(), text.substring(c + 1).trim()};
    }

    private String places(String text) throws IOException {
        String[] tc = split(text);
        StringBuilder sb = new StringBuilder();
        int n = 0;
        for (String[] t : tc[0].isEmpty() ? List.<String[]>of() : towns()) {
            if (!t[0].toLowerCase(Locale.ROOT).contains(tc[0].toLowerCase(Locale.ROOT))) continue;
            if (!tc[1].isEmpty() && !t[1].equalsIgnoreCase(tc[1])) continue;
            n++;
            sb.append("<place xmlns=\"http://where.yahooapis.com/v1/schema.rng\">")
              .append("<country code=\"").append(esc(t[1])).append("\" type=\"Country\">")
              .append(esc(new Locale("", t[1]).getDisplayCountry(Locale.ENGLISH))).append("</country>")
              .append("<locality1 type=\"Town\" woeid=\"").append(esc(t[2])).append("\">")
              .append(esc(t[0])).append("</locality1></place>\n");
        }
        return envelope(n, sb.toString());
    }

    private String weather(String text) throws IOException {
        String[] tc = split(text);
        String[] t = null;
        for (String[] row : towns()) {
            if (row[0].equalsIgnoreCase(tc[0]) && (tc[1].isEmpty() || row[1].equalsIgnoreCase(tc[1]))) { t = row; break; }
        }
        if (t == null) return envelope(0, "");
        String y = "yweather:";
        Calendar day = Calendar.getInstance();
        SimpleDateFormat now = new SimpleDateFormat("EEE, dd MMM yyyy hh:mm a z", Locale.US);
        StringBuilder sb = new StringBuilder("<channel xmlns:yweather=\"" + YWEATHER_NS + "\">\n")
            .append("<").append(y).append("units distance=\"km\" pressure=\"mb\" speed=\"km/h\" temperature=\"C\"/>\n")
            .append("<title>Yahoo! Weather - ").append(esc(t[0])).append(", ").append(esc(t[1])).append("</title>\n")
            .append("<").append(y).append("location city=\"").append(esc(t[0])).append("\" country=\"").append(esc(t[1])).append("\" region=\"\"/>\n")
            .append("<").append(y).append("wind chill=\"").append(esc(t[9])).append("\" direction=\"").append(esc(t[7]))
            .append("\" speed=\"").append(esc(t[8])).append("\"/>\n")
            .append("<").append(y).append("atmosphere humidity=\"").append(esc(t[5])).append("\" pressure=\"").append(esc(t[6]))
            .append("\" rising=\"0\" visibility=\"16.1\"/>\n")
            .append("<").append(y).append("astronomy sunrise=\"").append(esc(t[3])).append("\" sunset=\"").append(esc(t[4])).append("\"/>\n")
            .append("<item>\n<title>Conditions for ").append(esc(t[0])).append(", ").append(esc(t[1])).append("</title>\n")
            .append("<").append(y).append("condition code=\"").append(esc(t[10])).append("\" date=\"").append(esc(now.format(day.getTime())))
            .append("\" temp=\"").append(esc(t[9])).append("\" text=\"").append(esc(t[11])).append("\"/>\n");
        SimpleDateFormat date = new SimpleDateFormat("dd MMM yyyy", Locale.US), dow = new SimpleDateFormat("EEE", Locale.US);
        for (int i = 12; i + 3 < t.length; i += 4, day.add(Calendar.DAY_OF_MONTH, 1)) {
            sb.append("<").append(y).append("forecast code=\"").append(esc(t[i + 2])).append("\" date=\"").append(date.format(day.getTime()))
              .append("\" day=\"").append(dow.format(day.getTime())).append("\" high=\"").append(esc(t[i + 1]))
              .append("\" low=\"").append(esc(t[i])).append("\" text=\"").append(esc(t[i + 3])).append("\"/>\n");
        }
        return envelope(1, sb.append("</item>\n</channel>\n").toString());
    }

    private static String envelope(int count, String results) {
        String created = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'", Locale.US) {{
            setTimeZone(java.util.TimeZone.getTimeZone("UTC")); }}.format(new java.util.Date());
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<query xmlns:yahoo=\"" + YAHOO_NS + "\" yahoo:count=\"" + count
                + "\" yahoo:created=\"" + created + "\" yahoo:lang=\"en-US\">"
                + (results.isEmpty() ? "<results/>" : "<results>\n" + results + "</results>") + "</query>\n";
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
