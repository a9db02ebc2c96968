/*
 * A small working stand-in for the app's backend server (the real one can't be had here).
 * It listens on 127.0.0.1 only and keeps users, tokens, jobs, vaccinations, feedback and the
 * newest app version in memory, loaded at start from stubs/server/backend-data.json.
 * Built only on the JDK's com.sun.net.httpserver and org.json; nothing is canned, every
 * answer is computed from the in-memory data.
 */
package backend;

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
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {
    private static final String JSON_TYPE = "application/json; charset=utf-8";
    private static final String HTML_TYPE = "text/html; charset=utf-8";
    private static final String APK_TYPE = "application/vnd.android.package-archive";
    private static final List<String> INFO_KEYS = List.of("group_name", "title", "customer_name",
            "customer_address", "customer_phone", "breed_name", "variety_name", "count", "age", "sex");
    private static final List<String> ROW_KEYS = List.of("group_name", "title", "customer_address",
            "customer_name", "customer_phone", "breed_name");
    private static final List<String> QUERY_KEYS = List.of("title", "customer_name",
            "customer_address", "customer_phone");
    private static final Set<String> TOKEN_CALLS = Set.of("/phone/antitask", "/phone/completesubtask",
            "/phone/remarksubtask", "/phone/changePassword", "/phone/feedback", "/phone/logout");
    private static final Set<String> ID_CALLS = Set.of("/phone/antitask", "/phone/completesubtask",
            "/phone/remarksubtask");

    /** Feedback sent by users; each entry has type, app_type, version, content and username. */
    public final List<Map<String, String>> feedback = Collections.synchronizedList(new ArrayList<>());

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Path dataFile;
    private final String version;
    private final Map<String, User> users = new LinkedHashMap<>();
    private final Map<String, String> tokens = new HashMap<>(); // token -> username
    private final List<Job> jobs = new ArrayList<>();

    private static final class User {
        String password;
        String name;
    }

    private static final class Task {
        String uuid, inocDate, vaccineName, remark, status;

        boolean open() {
            return !"2".equals(status);
        }
    }

    private static final class Job {
        final Map<String, String> fields = new HashMap<>();
        final List<Task> tasks = new ArrayList<>();

        String uuid() {
            return fields.get("uuid");
        }

        Task next() {
            return tasks.stream().filter(Task::open).findFirst().orElse(null);
        }

        String status() {
            return next() == null ? "2" : "1";
        }

        String inocDate() {
            Task next = next();
            if (next != null) return next.inocDate;
            return tasks.isEmpty() ? "" : tasks.get(tasks.size() - 1).inocDate;
        }
    }

    private record Reply(int status, String type, byte[] body) {}

    public static BackendServer start(int port, String dataFile) throws IOException {
        return new BackendServer(port, Path.of(dataFile));
    }

    private BackendServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile.toAbsolutePath();
        try {
            JSONObject data = new JSONObject(Files.readString(this.dataFile));
            version = data.getString("version");
            JSONArray us = data.getJSONArray("users");
            for (int i = 0; i < us.length(); i++) {
                JSONObject o = us.getJSONObject(i);
                User u = new User();
                u.password = o.getString("password");
                u.name = o.getString("name");
                users.put(o.getString("username"), u);
            }
            JSONArray js = data.getJSONArray("jobs");
            for (int i = 0; i < js.length(); i++) {
                JSONObject o = js.getJSONObject(i);
                Job job = new Job();
                job.fields.put("uuid", o.getString("uuid"));
                for (String k : INFO_KEYS) job.fields.put(k, text(o, k));
                JSONArray ts = o.getJSONArray("tasks");
                for (int t = 0; t < ts.length(); t++) {
                    JSONObject to = ts.getJSONObject(t);
                    Task task = new Task();
                    task.uuid = to.getString("uuid");
                    task.inocDate = text(to, "inoc_date");
                    task.vaccineName = text(to, "vaccine_name");
                    task.remark = text(to, "remark");
                    task.status = text(to, "status");
                    job.tasks.add(task);
                }
                jobs.add(job);
            }
        } catch (JSONException e) {
            throw new IOException("Bad data file " + this.dataFile + ": " + e.getMessage(), e);
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        String file = args.length > 1 ? args[1] : "stubs/server/backend-data.json";
        System.out.println("Backend stand-in listening on " + start(port, file).url());
    }

    // ---- HTTP plumbing ----

    private void handle(HttpExchange ex) throws IOException {
        Reply reply;
        try {
            Map<String, String> params = parse(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            params.putAll(parse(ex.getRequestURI().getRawQuery())); // query wins (app_token lives there)
            String path = ex.getRequestURI().getPath();
            reply = path.equals("/app/download") ? download() : null;
            if (reply == null) {
                synchronized (this) {
                    reply = route(path, params);
                }
            }
        } catch (Exception e) {
            reply = envelope("1", "服务器内部错误", JSONObject.NULL);
        }
        ex.getResponseHeaders().set("Content-Type", reply.type());
        ex.sendResponseHeaders(reply.status(), reply.body().length == 0 ? -1 : reply.body().length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(reply.body());
        }
    }

    private static Map<String, String> parse(String raw) {
        Map<String, String> map = new HashMap<>();
        if (raw == null || raw.isEmpty()) return map;
        for (String pair : raw.split("&")) {
            if (pair.isEmpty()) continue;
            int eq = pair.indexOf('=');
            map.put(decode(eq < 0 ? pair : pair.substring(0, eq)), eq < 0 ? "" : decode(pair.substring(eq + 1)));
        }
        return map;
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) { // a stray '%' the client did not encode
            return s;
        }
    }

    private static String text(JSONObject o, String key) throws JSONException {
        return o.isNull(key) ? null : String.valueOf(o.get(key));
    }

    private static Object orNull(String s) {
        return s == null ? JSONObject.NULL : s;
    }

    private static Reply envelope(String code, String msg, Object data) {
        String body;
        try {
            body = new JSONObject().put("errorCode", code).put("errorMsg", msg).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        return new Reply(200, JSON_TYPE, body.getBytes(StandardCharsets.UTF_8));
    }

    private static Reply ok(Object data) {
        return envelope("0", "", data);
    }

    private static Reply fail(String msg) {
        return envelope("1", msg, JSONObject.NULL);
    }

    private static Reply notFound() {
        return new Reply(404, "text/plain; charset=utf-8", "Not Found".getBytes(StandardCharsets.UTF_8));
    }

    // ---- calls ----

    private Reply route(String path, Map<String, String> p) throws JSONException {
        String[] parts = path.substring(1).split("/", 3);
        if (parts.length < 2) return notFound();
        String call = "/" + parts[0] + "/" + parts[1];
        String id = parts.length > 2 ? parts[2] : null;
        if (id != null && !ID_CALLS.contains(call)) return notFound();
        String token = p.getOrDefault("app_token", "");
        switch (call) {
            case "/app/version": return ok(version);
            case "/phone/login": return login(p);
            case "/phone/refreshtoken": return refreshToken(token);
            case "/phone/calendar": return calendar(token);
            default: break;
        }
        if (!TOKEN_CALLS.contains(call)) return notFound();
        String user = tokens.get(token);
        if (user == null) return envelope("200", "登录已过期，请重新登录", JSONObject.NULL);
        switch (call) {
            case "/phone/antitask": return id == null ? list(p) : detail(id);
            case "/phone/completesubtask": return complete(id, p.get("inoc_date"));
            case "/phone/remarksubtask": return remark(id, p.get("remark"));
            case "/phone/changePassword": return changePassword(user, p);
            case "/phone/feedback": return addFeedback(user, p);
            default: // logout
                tokens.remove(token);
                return ok("ok");
        }
    }

    private Reply login(Map<String, String> p) throws JSONException {
        String username = p.getOrDefault("username", "");
        User u = users.get(username);
        if (u == null || !u.password.equals(p.get("password"))) return fail("用户名或密码错误");
        String token = UUID.randomUUID().toString();
        tokens.put(token, username);
        return ok(new JSONObject().put("token", token).put("name", u.name));
    }

    private Reply refreshToken(String token) throws JSONException {
        String user = tokens.remove(token);
        if (user == null) return fail("令牌无效，请重新登录");
        String fresh = UUID.randomUUID().toString();
        tokens.put(fresh, user);
        return ok(new JSONObject().put("token", fresh));
    }

    private Reply list(Map<String, String> p) throws JSONException {
        String status = p.getOrDefault("status", "");
        String start = p.getOrDefault("start", ""), end = p.getOrDefault("end", "");
        String query = p.getOrDefault("query_text", "").trim();
        List<Job> hits = new ArrayList<>();
        for (Job j : jobs) {
            String date = j.inocDate();
            if (!status.isEmpty() && !status.equals(j.status())) continue;
            if (!start.isEmpty() && date.compareTo(start) < 0) continue;
            if (!end.isEmpty() && date.compareTo(end) > 0) continue;
            if (!query.isEmpty() && QUERY_KEYS.stream().noneMatch(k -> contains(j.fields.get(k), query))) continue;
            hits.add(j);
        }
        // only inoc_date is ever sorted on; ties go by uuid so paging is stable
        Comparator<Job> order = Comparator.comparing(Job::inocDate);
        if ("DESC".equalsIgnoreCase(p.getOrDefault("sort_type", ""))) order = order.reversed();
        hits.sort(order.thenComparing(Job::uuid));
        int size = positive(p.get("page_size"), 8), page = positive(p.get("curr_page"), 1);
        long from = Math.min((long) (page - 1) * size, hits.size());
        JSONArray rows = new JSONArray();
        for (Job j : hits.subList((int) from, (int) Math.min(from + size, hits.size()))) {
            JSONObject row = new JSONObject().put("uuid", j.uuid());
            for (String k : ROW_KEYS) row.put(k, orNull(j.fields.get(k)));
            rows.put(row.put("inoc_date", j.inocDate()).put("status", j.status()));
        }
        int totalPage = Math.max(1, (hits.size() + size - 1) / size);
        return ok(new JSONObject().put("total_page", totalPage).put("list", rows));
    }

    private Reply detail(String id) throws JSONException {
        Job job = jobs.stream().filter(j -> j.uuid().equals(id)).findFirst().orElse(null);
        if (job == null) return fail("任务不存在");
        JSONObject info = new JSONObject();
        for (String k : INFO_KEYS) info.put(k, orNull(job.fields.get(k)));
        Task next = job.next();
        info.put("status", Integer.parseInt(job.status())).put("next_task_uuid", next == null ? "" : next.uuid);
        JSONArray tasks = new JSONArray();
        for (Task t : job.tasks) {
            tasks.put(new JSONObject().put("uuid", t.uuid).put("inoc_date", orNull(t.inocDate))
                    .put("vaccine_name", orNull(t.vaccineName)).put("remark", orNull(t.remark)).put("status", t.status));
        }
        return ok(new JSONObject().put("info", info).put("tasks", tasks));
    }

    private Reply complete(String id, String date) {
        Task t = findTask(id);
        if (t == null) return fail("接种任务不存在");
        if (!t.open()) return fail("该接种任务已完成");
        if (date == null || date.isBlank()) return fail("请选择接种日期");
        t.status = "2";
        t.inocDate = date.trim();
        return ok("ok");
    }

    private Reply remark(String id, String remark) {
        Task t = findTask(id);
        if (t == null) return fail("接种任务不存在");
        t.remark = remark == null || remark.isEmpty() ? null : remark;
        return ok("ok");
    }

    private Reply changePassword(String username, Map<String, String> p) {
        User u = users.get(username);
        String fresh = p.getOrDefault("password", "");
        if (!u.password.equals(p.get("old_password"))) return ok("原密码错误");
        if (fresh.isEmpty()) return ok("新密码不能为空");
        u.password = fresh;
        return ok("ok");
    }

    private Reply addFeedback(String username, Map<String, String> p) {
        Map<String, String> entry = new LinkedHashMap<>();
        for (String k : List.of("type", "app_type", "version", "content")) entry.put(k, p.getOrDefault(k, ""));
        entry.put("username", username);
        feedback.add(entry);
        return ok("ok");
    }

    private Reply download() throws IOException {
        Path apk = dataFile.resolveSibling("update.apk");
        if (!Files.isRegularFile(apk)) return notFound();
        return new Reply(200, APK_TYPE, Files.readAllBytes(apk));
    }

    /** Days that have jobs, month by month; a tap calls Android.dayClick('yyyy-MM-dd'). */
    private Reply calendar(String token) {
        StringBuilder html = new StringBuilder("<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>任务日历</title>"
                + "<style>body{font-family:sans-serif;margin:12px}h3{margin:16px 0 8px}"
                + ".day{display:inline-block;margin:4px;padding:8px 12px;border-radius:6px;background:#e3f2e6}"
                + ".day b{display:block;font-size:18px}</style></head><body>");
        if (!tokens.containsKey(token)) {
            html.append("<p>登录已过期，请重新登录。</p>");
        } else {
            Map<String, Map<String, Integer>> months = new TreeMap<>();
            for (Job j : jobs) {
                String d = j.inocDate();
                if (d == null || d.isEmpty()) continue;
                months.computeIfAbsent(d.length() >= 7 ? d.substring(0, 7) : d, m -> new TreeMap<>()).merge(d, 1, Integer::sum);
            }
            if (months.isEmpty()) html.append("<p>暂无任务</p>");
            months.forEach((month, days) -> {
                html.append("<h3>").append(esc(month.replaceFirst("^(\\d{4})-0?(\\d{1,2})$", "$1年$2月"))).append("</h3>");
                days.forEach((d, n) -> html.append("<div class=\"day\" onclick=\"Android.dayClick('").append(esc(d))
                        .append("')\"><b>").append(esc(d.replaceFirst("^\\d{4}-\\d{2}-0?(\\d{1,2})$", "$1日")))
                        .append("</b>").append(n).append("个任务</div>"));
            });
        }
        return new Reply(200, HTML_TYPE, html.append("</body></html>").toString().getBytes(StandardCharsets.UTF_8));
    }

    // ---- helpers ----

    private Task findTask(String id) {
        for (Job j : jobs) {
            for (Task t : j.tasks) if (t.uuid.equals(id)) return t;
        }
        return null;
    }

    private static boolean contains(String value, String query) {
        return value != null && value.contains(query);
    }

    private static int positive(String s, int fallback) {
        try {
            int n = Integer.parseInt(s == null ? "" : s.trim());
            return n > 0 ? n : fallback;
        } catch (NumberFormatException e) {
            return fallback;
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;").replace("'", "&#39;");
    }
}
