// Stand-in for the e-learning server (the server URL's /M/Napp/ML/V2 and /M/NApp/MLX, and the MLX demo pages of PAGES.BASE_URL): answers from the files in stubs/server/data and remembers what the app reports.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Run: java stubs/server/src/stubserver/StubServer.java PORT [DATA_DIR] (0 = any free port; DATA_DIR defaults to
 * stubs/server/data). Listens on 127.0.0.1 only. Data files are read on every request; "{BASE}" in the served
 * XML and in versions.txt becomes http://127.0.0.1:PORT, and "{TODAY}" in the served XML today's date as yyyyMMdd.
 */
public final class StubServer {

    private static final String ML2 = "/m/napp/ml/v2/";
    private static final String MLX = "/m/napp/mlx/";

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final File dataDir;
    private final SecureRandom random = new SecureRandom();

    // what the app reported: request parameters plus "user" and "deviceId" from the identity token
    private final List<Map<String, String>> downloads = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> studyRecords = Collections.synchronizedList(new ArrayList<>());
    // what was handed out: user, token, deviceId, deviceExtId / user, key
    private final List<Map<String, String>> provisions = Collections.synchronizedList(new ArrayList<>());
    private final List<Map<String, String>> streamKeys = Collections.synchronizedList(new ArrayList<>());
    // files served: name, range (the Range header or "")
    private final List<Map<String, String>> fileRequests = Collections.synchronizedList(new ArrayList<>());
    // each user's latest play: user -> {deviceId, when (ms) its check was allowed or its study time last reported}
    private final Map<String, String[]> plays = new ConcurrentHashMap<>();

    private StubServer(int port, File dataDir) throws IOException {
        this.dataDir = dataDir;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    public static StubServer start(int port, File dataDir) throws IOException {
        final StubServer stub = new StubServer(port, dataDir);
        stub.server.start();
        return stub;
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public List<Map<String, String>> downloads() {
        return copy(downloads);
    }

    public List<Map<String, String>> studyRecords() {
        return copy(studyRecords);
    }

    public List<Map<String, String>> provisions() {
        return copy(provisions);
    }

    public List<Map<String, String>> streamKeys() {
        return copy(streamKeys);
    }

    public List<Map<String, String>> fileRequests() {
        return copy(fileRequests);
    }

    public static void main(String[] args) throws IOException {
        final StubServer stub = start(Integer.parseInt(args[0]), new File(args.length > 1 ? args[1] : "stubs/server/data"));
        System.out.println("StubServer " + stub.baseUrl() + " data " + stub.dataDir.getAbsolutePath());
    }

    private static List<Map<String, String>> copy(List<Map<String, String>> list) {
        synchronized (list) {
            return new ArrayList<>(list);
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // Dispatch
    ///////////////////////////////////////////////////////////////////////////

    private static final class Reply {
        int status = 200;
        String type;
        byte[] body;
        final Map<String, String> headers = new LinkedHashMap<>();

        Reply(int status, String type, String body) {
            this.status = status;
            this.type = type;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }
    }

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            final String path = ex.getRequestURI().getPath();
            final String lower = path.toLowerCase(Locale.ROOT);
            final String rawQuery = ex.getRequestURI().getRawQuery();
            final Map<String, String> q = query(rawQuery);
            final String[] dm = identity(rawQuery);
            if (lower.startsWith("/files/")) {
                reply = file(path.substring("/files/".length()), ex.getRequestHeaders().getFirst("Range"));
            } else if (lower.startsWith(ML2)) {
                reply = ml2(lower.substring(ML2.length()), q, dm);
            } else if (lower.startsWith(MLX)) {
                reply = page(lower.substring(MLX.length()), q, ex.getRequestHeaders().getFirst("Cookie"));
            } else {
                reply = page(lower.substring(1), q, ex.getRequestHeaders().getFirst("Cookie"));
            }
        } catch (Exception e) {
            reply = new Reply(500, "text/plain; charset=utf-8", String.valueOf(e));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + reply.status);
        if (reply.type != null) ex.getResponseHeaders().set("Content-Type", reply.type);
        reply.headers.forEach((k, v) -> ex.getResponseHeaders().set(k, v));
        ex.sendResponseHeaders(reply.status, reply.body.length == 0 ? -1 : reply.body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body);
        }
    }

    private Reply ml2(String name, Map<String, String> q, String[] dm) throws Exception {
        final String user = dm[0];
        switch (name) {
            case "loginchkv2.asp": {
                final String[] u = users().get(user);
                return xml("<Login><LoginChk>" + loginCheck(user, q) + "</LoginChk><LoginSite>" + (u == null ? "" : u[2]) + "</LoginSite></Login>");
            }
            case "phoneauth.asp":
                return xml("<PhoneAuth><AuthChk>" + (users().containsKey(user) ? 0 : 999) + "</AuthChk></PhoneAuth>");
            case "devicesupportext.asp":
                return deviceSupport(user, dm[3], q.get("token"));
            case "events.asp":
                return dataXml("events.xml");
            case "sectionlistv2.asp":
            case "getlaststudiedcrsurlv2.asp":
                return dataXml("sections/" + q.get("CrsCode") + ".xml");
            case "crsplayrecord.asp":
                return playRecord(user, dm[3], q);
            case "itauth/zoneauthgate.asp":
                return streamKey(q.get("UID"));
            case "crsdownloadevent.asp":
                downloads.add(record(q, user, dm[3]));
                return xml("<CrsDownloadEvent><ResultCode>0</ResultCode></CrsDownloadEvent>");
            case "version.asp":
                return version(q.get("type"));
            case "getpreviousversion.asp":
                return previousVersion(q.get("deviceType"), Integer.parseInt(q.get("version")));
            default:
                return notFound();
        }
    }

    ///////////////////////////////////////////////////////////////////////////
    // ML2 answers
    ///////////////////////////////////////////////////////////////////////////

    /** 0 = password right, 1 = wrong, 2 = no such user. */
    private int loginCheck(String user, Map<String, String> q) throws Exception {
        final String[] u = users().get(user);
        if (u == null) return 2;
        final HexFormat hex = HexFormat.of();
        final Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(hex.parseHex(q.get("k")), "AES"), new IvParameterSpec(hex.parseHex(q.get("i"))));
        final String password = new String(cipher.doFinal(hex.parseHex(q.get("t"))), StandardCharsets.UTF_8);
        return u[0].equals(password) ? 0 : 1;
    }

    /** DeviceId and DeviceExtId carry their value in a CDATA node after a line break, as XmlUtils reads them. */
    private Reply deviceSupport(String user, String deviceId, String token) throws Exception {
        if (!users().containsKey(user)) {
            return xml("<DeviceSupport><Error>등록되지 않은 사용자입니다.</Error></DeviceSupport>");
        }
        final String extId = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                .digest((user + "|" + deviceId + "|" + token).getBytes(StandardCharsets.UTF_8)));
        final Map<String, String> p = new LinkedHashMap<>();
        p.put("user", user);
        p.put("token", token);
        p.put("deviceId", deviceId);
        p.put("deviceExtId", extId);
        provisions.add(p);
        return xml("<DeviceSupport><DeviceId>\n<![CDATA[" + deviceId + "]]></DeviceId><DeviceExtId>\n<![CDATA[" + extId + "]]></DeviceExtId></DeviceSupport>");
    }

    /** The player reports study time every study period while it plays (the app sets 600 s). */
    private static final long STUDY_PERIOD_MS = 600_000;

    /**
     * RecordChk 0 = allowed; 13 = no such course; 14 = the user may not play it (unknown user, or a paid/bonus
     * course and the user is not paid); 3 = the course's term (CrsTerm "start ~ end") ended before today; 4 (check
     * only) = the user's latest play is from another device, which was allowed or reported less than a study
     * period ago. uType=check only answers; other uTypes also record the study time when allowed. An allowed
     * request is the user's latest play as of its EndTime, unless a later one is known.
     */
    private Reply playRecord(String user, String deviceId, Map<String, String> q) throws IOException {
        final String[] course = courses().get(q.get("CrsCode"));
        final String[] u = users().get(user);
        final boolean check = "check".equalsIgnoreCase(q.get("uType"));
        final String[] play = plays.get(user);
        final int code;
        if (course == null || !course[0].equals(q.get("OpenCrsCode"))) {
            code = 13;
        } else if (u == null || (!"0".equals(course[2]) && !"1".equals(u[1]))) {
            code = 14;
        } else if (LocalDate.parse(course[4].substring(course[4].indexOf('~') + 1).trim(), DateTimeFormatter.ofPattern("yyyy.MM.dd")).isBefore(LocalDate.now())) {
            code = 3;
        } else if (check && play != null && !play[0].equals(deviceId) && System.currentTimeMillis() - Long.parseLong(play[1]) < STUDY_PERIOD_MS) {
            code = 4;
        } else {
            code = 0;
        }
        if (code == 0) {
            final long at = reportedAt(q);
            plays.merge(user, new String[]{deviceId, String.valueOf(at)}, (known, it) -> Long.parseLong(known[1]) > at ? known : it);
            if (!check) studyRecords.add(record(q, user, deviceId));
        }
        return xml("<CrsPlayRecord><RecordChk>" + code + "</RecordChk></CrsPlayRecord>");
    }

    /** When, by this server's clock, the request's EndTime was: its NowTime (the device's clock) is taken as now. */
    private static long reportedAt(Map<String, String> q) {
        final DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyyMMddHHmmss");
        return System.currentTimeMillis() - Duration.between(LocalDateTime.parse(q.get("EndTime"), f), LocalDateTime.parse(q.get("NowTime"), f)).toMillis();
    }

    /** A stream key query string for a known user; "14" (illegal access) otherwise. */
    private Reply streamKey(String user) throws IOException {
        if (!users().containsKey(user)) return text("14");
        final byte[] bytes = new byte[16];
        random.nextBytes(bytes);
        final String key = HexFormat.of().formatHex(bytes);
        final Map<String, String> k = new LinkedHashMap<>();
        k.put("user", user);
        k.put("key", key);
        streamKeys.add(k);
        return text("authkey=" + key);
    }

    private Reply version(String type) throws IOException {
        if (!"android".equals(type)) return xml("<Version><Error>unknown type</Error></Version>");
        int latest = 0;
        for (String[] v : versions()) latest = Math.max(latest, Integer.parseInt(v[0]));
        return xml("<Version><code>" + latest + "</code></Version>");
    }

    /** URL of the newest version below the given one for the device type; blank when there is none. */
    private Reply previousVersion(String deviceType, int version) throws IOException {
        int best = 0;
        String url = "";
        for (String[] v : versions()) {
            final int code = Integer.parseInt(v[0]);
            if (v[1].equals(deviceType) && code < version && code > best) {
                best = code;
                url = v[2];
            }
        }
        return text(url);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Files
    ///////////////////////////////////////////////////////////////////////////

    private Reply file(String name, String range) throws IOException {
        final File f = new File(dataDir, "files/" + name);
        if (!f.isFile()) return notFound();
        final Map<String, String> r = new LinkedHashMap<>();
        r.put("name", name);
        r.put("range", range == null ? "" : range);
        fileRequests.add(r);

        final byte[] all = Files.readAllBytes(f.toPath());
        final Reply reply = new Reply(200, contentType(name), "");
        reply.headers.put("Accept-Ranges", "bytes");
        if (range == null || !range.startsWith("bytes=")) {
            reply.body = all;
            return reply;
        }
        final String[] se = range.substring("bytes=".length()).split("-", 2);
        final int start = Integer.parseInt(se[0].trim());
        final int end = se[1].isBlank() ? all.length - 1 : Math.min(Integer.parseInt(se[1].trim()), all.length - 1);
        if (start >= all.length) {
            reply.status = 416;
            reply.headers.put("Content-Range", "bytes */" + all.length);
            return reply;
        }
        reply.status = 206;
        reply.headers.put("Content-Range", "bytes " + start + "-" + end + "/" + all.length);
        reply.body = Arrays.copyOfRange(all, start, end + 1);
        return reply;
    }

    private static String contentType(String name) {
        final String n = name.toLowerCase(Locale.ROOT);
        if (n.endsWith(".mp4")) return "video/mp4";
        if (n.endsWith(".pdf")) return "application/pdf";
        if (n.endsWith(".zip")) return "application/zip";
        if (n.endsWith(".html")) return "text/html; charset=utf-8";
        if (n.endsWith(".png")) return "image/png";
        return "application/octet-stream";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Web pages (MLX pages and the PAGES demo pages at the root)
    ///////////////////////////////////////////////////////////////////////////

    /** Answers the bridge's native-to-page calls, and sends the back key back to the app. */
    private static final String PAGE_JS = "window.mlx=window.mlx||{};"
            + "['onResume','onPause','onThemeChanged','onTopBarLeftButtonPressed','onTopBarRightButtonPressed','onDownFChange','onDownVChange','onDownVProgress','updateSection']"
            + ".forEach(function(n){mlx[n]=mlx[n]||function(d){mlxLog(n,d);};});"
            + "function mlxLog(d,m){var l=document.getElementById('log');if(l)l.textContent=JSON.stringify(d)+' '+JSON.stringify(m||'')+'\\n'+l.textContent;}"
            + "window.onBackPressed=function(){if(history.length>1)history.back();else if(window.MLX)MLX.closeWindow();};"
            + "function call(m,p){if(window.MLX)MLX[m](JSON.stringify(p),'mlxLog','{}');}";

    private Reply page(String name, Map<String, String> q, String cookie) throws Exception {
        switch (name) {
            case "lecturelist.asp":
            case "lectures.html":
                return lectureList(q, cookie);
            case "error.html":
                return html("오류", "<p>페이지를 불러오지 못했습니다.</p><button onclick=\"history.back()\">다시 시도</button>");
            case "playguide.asp": {
                final StringBuilder b = new StringBuilder("<p>재생 중 문제가 생겼습니다. 아래 정보로 고객센터(02-555-0100)에 문의해 주세요.</p><ul>");
                q.forEach((k, v) -> b.append("<li>").append(esc(k)).append(": ").append(esc(v)).append("</li>"));
                return html("재생 안내", b.append("</ul>").toString());
            }
            case "customercenter.asp":
                return html("고객센터", "<p>고객센터 <a href=\"tel:02-555-0100\">02-555-0100</a></p>");
            default:
                return notFound();
        }
    }

    /**
     * The user's courses with a play, download and documents button per section. A form logs in with uId/pw
     * (checked against users.txt, kept in the "uId" cookie); without it the page is the anonymous "mltests".
     * lectures.html?lType=N lists only that lecture type.
     */
    private Reply lectureList(Map<String, String> q, String cookie) throws Exception {
        final Map<String, String[]> users = users();
        String user = "";
        for (String c : cookie == null ? new String[0] : cookie.split(";\\s*")) {
            if (c.startsWith("uId=")) user = c.substring("uId=".length());
        }
        String note = "";
        boolean loggedInNow = false;
        if (q.containsKey("pw")) {
            final String[] u = users.get(q.get("uId"));
            loggedInNow = u != null && u[0].equals(q.get("pw"));
            if (loggedInNow) user = q.get("uId");
            else note = "<p>아이디 또는 비밀번호가 맞지 않습니다.</p>";
        }
        if (!users.containsKey(user)) user = "";
        final String uId = user.isEmpty() ? "mltests" : user;

        final StringBuilder data = new StringBuilder("[");
        for (Map.Entry<String, String[]> e : courses().entrySet()) {
            final String[] c = e.getValue();
            if (q.containsKey("lType") && !c[2].equals(q.get("lType"))) continue;
            if (data.length() > 1) data.append(',');
            data.append("{\"lecture\":{\"uId\":").append(js(uId)).append(",\"lType\":").append(c[2])
                    .append(",\"cCode\":").append(js(e.getKey())).append(",\"ocCode\":").append(js(c[0]))
                    .append(",\"aSeq\":").append(c[1]).append(",\"cTerm\":").append(js(c[4]))
                    .append(",\"cLimTime\":").append(c[3]).append(",\"cName\":").append(js(c[7]))
                    .append(",\"profName\":").append(js(c[6])).append(",\"profId\":").append(js(c[5]))
                    .append("},\"sections\":").append(sectionsJson(e.getKey())).append('}');
        }
        data.append(']');

        final String script = "var user=" + js(user) + ",courses=" + data + ";"
                + "function sec(c,s){return courses[c].sections[s];}"
                + "function play(c,s){call('play',{lecture:courses[c].lecture,section:sec(c,s)});}"
                + "function down(c,s){call('downVStart',{lecture:courses[c].lecture,sections:[sec(c,s)]});}"
                + "function docs(c,s){var l=courses[c].lecture,x=sec(c,s);call('downFStart',{cCode:l.cCode,cName:l.cName,sNo:x.sNo,sName:x.sName,files:x.files});}"
                + "function btn(t,f){var b=document.createElement('button');b.textContent=t;b.onclick=f;return b;}"
                + "window.onload=function(){var list=document.getElementById('list');"
                + "courses.forEach(function(c,i){var h=document.createElement('h3');h.textContent=c.lecture.cName+(c.lecture.lType?' (유료)':'');list.appendChild(h);"
                + "c.sections.forEach(function(x,j){var d=document.createElement('div');d.textContent=x.sNo+'강. '+x.sName+' ';"
                + "d.appendChild(btn('재생',function(){play(i,j);}));d.appendChild(btn('다운로드',function(){down(i,j);}));"
                + "if(x.files.length)d.appendChild(btn('자료',function(){docs(i,j);}));list.appendChild(d);});});"
                + "if(!window.MLX)return;"
                + (loggedInNow ? "MLX.authenticateUser(JSON.stringify({uId:user,isOAuthUser:false}),'mlxLog');" : "")
                + "call('initialize',{userId:user,tBar:{title:'내 강의실',lBtnCode:'menu'}});};";
        final String login = user.isEmpty()
                ? "<form><input name=\"uId\" placeholder=\"아이디\"><input name=\"pw\" type=\"password\" placeholder=\"비밀번호\"><button>로그인</button></form>"
                : "<p>" + esc(user) + "님 <button onclick=\"if(window.MLX)MLX.logout('mlxLoggedOut')\">로그아웃</button></p>";
        final Reply reply = html("내 강의실", "<script>" + script + "function mlxLoggedOut(){document.cookie='uId=; Max-Age=0; Path=/';location.reload();}</script>"
                + note + login + "<div id=\"list\"></div>");
        if (loggedInNow) reply.headers.put("Set-Cookie", "uId=" + user + "; Path=/");
        return reply;
    }

    /** [{sNo, sName, urlHD, urlSD, vidLen, files:[{fName, fUrl}]}] read from sections/CRS.xml ([] if absent). */
    private String sectionsJson(String crsCode) throws Exception {
        final File f = new File(dataDir, "sections/" + crsCode + ".xml");
        if (!f.isFile()) return "[]";
        final String xml = Files.readString(f.toPath()).replace("{BASE}", baseUrl());
        final Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new java.io.ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        final StringBuilder b = new StringBuilder("[");
        final NodeList secs = root.getElementsByTagName(SEC_TAG);
        for (int i = 0; i < secs.getLength(); i++) {
            final Element s = (Element) secs.item(i);
            if (b.length() > 1) b.append(',');
            b.append("{\"sNo\":").append(Integer.parseInt(child(s, SEC_NO))).append(",\"sName\":").append(js(child(s, SEC_NAME)))
                    .append(",\"urlHD\":").append(js(child(s, SEC_URL_HD))).append(",\"urlSD\":").append(js(child(s, SEC_URL_SD)))
                    .append(",\"vidLen\":").append(Integer.parseInt(child(s, SEC_LENGTH)))
                    .append(",\"files\":[");
            final NodeList files = s.getElementsByTagName(FILE_TAG);
            for (int j = 0; j < files.getLength(); j++) {
                final Element fe = (Element) files.item(j);
                b.append(j > 0 ? "," : "").append("{\"fName\":").append(js(child(fe, FILE_NAME))).append(",\"fUrl\":").append(js(child(fe, FILE_URL))).append('}');
            }
            b.append("]}");
        }
        return b.append(']').toString();
    }

    // element names of the section-list format (SectionListXmlParser's)
    private static final String SEC_TAG = "Section", SEC_NO = "SecNo", SEC_NAME = "SecName", SEC_LENGTH = "SecLength",
            SEC_URL_HD = "SecUrlHD", SEC_URL_SD = "SecUrlSD", FILE_TAG = "File", FILE_NAME = "Name", FILE_URL = "Url";

    private static String child(Element e, String tag) {
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(tag)) return n.getTextContent().trim();
        }
        return "";
    }

    ///////////////////////////////////////////////////////////////////////////
    // Data files
    ///////////////////////////////////////////////////////////////////////////

    /** users.txt: id password paid(1/0) site, whitespace-separated. Value = [password, paid, site]. */
    private Map<String, String[]> users() throws IOException {
        final Map<String, String[]> users = new TreeMap<>();
        for (String[] u : rows("users.txt", "\\s+")) users.put(u[0], new String[]{u[1], u[2], u[3]});
        return users;
    }

    /**
     * courses.txt, tab-separated: CrsCode OpenCrsCode ApplySeq lType(0 free, 1 paid, 2 bonus) CrsLimitTime CrsTerm
     * ProfId ProfName CrsName. Value = the columns after CrsCode.
     */
    private Map<String, String[]> courses() throws IOException {
        final Map<String, String[]> courses = new LinkedHashMap<>();
        for (String[] c : rows("courses.txt", "\t")) courses.put(c[0], Arrays.copyOfRange(c, 1, c.length));
        return courses;
    }

    /** versions.txt: versionCode deviceType(phone/tablet) url, whitespace-separated. */
    private List<String[]> versions() throws IOException {
        final List<String[]> versions = new ArrayList<>();
        for (String[] v : rows("versions.txt", "\\s+")) {
            v[2] = v[2].replace("{BASE}", baseUrl());
            versions.add(v);
        }
        return versions;
    }

    /** Non-blank lines not starting with '#', split by the pattern. */
    private List<String[]> rows(String name, String split) throws IOException {
        final List<String[]> rows = new ArrayList<>();
        for (String line : Files.readAllLines(new File(dataDir, name).toPath(), StandardCharsets.UTF_8)) {
            if (!line.isBlank() && !line.startsWith("#")) rows.add(line.trim().split(split));
        }
        return rows;
    }

    private Reply dataXml(String name) throws IOException {
        final File f = new File(dataDir, name);
        if (!f.isFile()) return notFound();
        return xml(Files.readString(f.toPath(), StandardCharsets.UTF_8).replace("{BASE}", baseUrl())
                .replace("{TODAY}", LocalDate.now().format(DateTimeFormatter.BASIC_ISO_DATE)));
    }

    ///////////////////////////////////////////////////////////////////////////
    // Request parsing
    ///////////////////////////////////////////////////////////////////////////

    /** name=value pairs, names matched case-insensitively. */
    private static Map<String, String> query(String raw) {
        final Map<String, String> q = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (raw == null) return q;
        for (String part : raw.split("&")) {
            final int eq = part.indexOf('=');
            if (eq > 0 && !part.contains("!$!")) q.put(decode(part.substring(0, eq)), decode(part.substring(eq + 1)));
        }
        return q;
    }

    /**
     * The identity token UrlHelper appends as a bare query part:
     * user!$!~!$!model!$!deviceId!$!~!$!ip!$!time. Missing parts are "".
     */
    private static String[] identity(String raw) {
        final String[] dm = new String[7];
        Arrays.fill(dm, "");
        if (raw == null) return dm;
        for (String part : raw.split("&")) {
            if (!part.contains("!$!")) continue;
            final String[] p = part.split(Pattern.quote("!$!"), -1);
            for (int i = 0; i < p.length && i < dm.length; i++) dm[i] = decode(p[i]);
        }
        return dm;
    }

    private static Map<String, String> record(Map<String, String> q, String user, String deviceId) {
        final Map<String, String> r = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        r.putAll(q);
        r.put("user", user);
        r.put("deviceId", deviceId);
        return r;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    ///////////////////////////////////////////////////////////////////////////
    // Replies
    ///////////////////////////////////////////////////////////////////////////

    private static Reply xml(String body) {
        return new Reply(200, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?>\n" + body.replaceFirst("^<\\?xml[^>]*>\\s*", ""));
    }

    private static Reply text(String body) {
        return new Reply(200, "text/plain; charset=utf-8", body);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "Not Found");
    }

    private static Reply html(String title, String body) {
        return new Reply(200, "text/html; charset=utf-8", "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + esc(title) + "</title>"
                + "<script>" + PAGE_JS + "</script></head><body><h2>" + esc(title) + "</h2>" + body + "<pre id=\"log\"></pre></body></html>");
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** A JSON string literal that is also safe inside a script element. */
    private static String js(String s) {
        final StringBuilder b = new StringBuilder("\"");
        for (char c : s.toCharArray()) {
            if (c == '"' || c == '\\') b.append('\\').append(c);
            else if (c < 0x20 || c == '<') b.append(String.format("\\u%04x", (int) c));
            else b.append(c);
        }
        return b.append('"').toString();
    }
}
