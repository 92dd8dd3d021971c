package me.samuel.rolemanager;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.StringJoiner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import standin.StandInServer;

/**
 * The stand-in server of stubs/ with the plugin, started in a temporary folder. Its config.yml is
 * the bundled one with the web panel on 127.0.0.1 and a free port, plus the given text edits
 * (pairs of old and new text). Web requests keep the session cookie like a browser.
 */
final class ServerHarness implements AutoCloseable {
    private static final Pattern CSRF = Pattern.compile("name=\"_csrf\" value=\"([^\"]+)\"");
    private static final Pattern FIRST_LOGIN = Pattern.compile("first login: admin / (\\S+) ");
    private final StringBuilder console = new StringBuilder();
    final Path folder;
    final StandInServer host;
    final int port;
    private final HttpClient http = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NEVER).build();
    String cookie = "";

    private ServerHarness(Path folder, int port) {
        this.folder = folder;
        this.port = port;
        this.host = new StandInServer(folder.toFile(), new PrintStream(new OutputStream() {
            @Override
            public void write(int b) {
                System.out.write(b);
                synchronized (console) {
                    console.append((char) b);
                }
            }
        }, true));
    }

    static ServerHarness start(Path folder, String... configEdits) throws Exception {
        int port;
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        String config;
        try (InputStream bundled = ServerHarness.class.getClassLoader().getResourceAsStream("config.yml")) {
            config = new String(bundled.readAllBytes(), StandardCharsets.UTF_8)
                    .replace("bind-address: 0.0.0.0", "bind-address: 127.0.0.1").replace("port: 8867", "port: " + port);
        }
        for (int i = 0; i < configEdits.length; i += 2) {
            config = config.replace(configEdits[i], configEdits[i + 1]);
        }
        Path dataFolder = Files.createDirectories(folder.resolve("plugins/RoleManager"));
        Files.writeString(dataFolder.resolve("config.yml"), config);
        ServerHarness harness = new ServerHarness(folder, port);
        harness.host.start();
        return harness;
    }

    RoleManagerPlugin plugin() {
        return (RoleManagerPlugin) host.plugin();
    }

    String run(String line) {
        return host.run(line);
    }

    Path config() {
        return folder.resolve("plugins/RoleManager/config.yml");
    }

    HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return send(HttpRequest.newBuilder(uri(path)).GET());
    }

    /** Posts the form pairs as they are, with no CSRF token added. */
    HttpResponse<String> post(String path, String... pairs) throws IOException, InterruptedException {
        StringJoiner body = new StringJoiner("&");
        for (int i = 0; i < pairs.length; i += 2) {
            body.add(URLEncoder.encode(pairs[i], StandardCharsets.UTF_8) + "=" + URLEncoder.encode(pairs[i + 1], StandardCharsets.UTF_8));
        }
        return send(HttpRequest.newBuilder(uri(path)).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString())));
    }

    /** Posts the form with the CSRF token of the current session, read from the change-password page. */
    HttpResponse<String> postForm(String path, String... pairs) throws IOException, InterruptedException {
        Matcher matcher = CSRF.matcher(get("/change-password").body());
        String[] withToken = new String[pairs.length + 2];
        withToken[0] = "_csrf";
        withToken[1] = matcher.find() ? matcher.group(1) : "";
        System.arraycopy(pairs, 0, withToken, 2, pairs.length);
        return post(path, withToken);
    }

    /** The random first password that the first start printed to the console. */
    String firstPassword() {
        synchronized (console) {
            Matcher matcher = FIRST_LOGIN.matcher(console);
            return matcher.find() ? matcher.group(1) : "";
        }
    }

    /** Logs in with the first login and makes the forced password change, ending on a usable session. */
    void login() throws IOException, InterruptedException {
        post("/login", "username", "admin", "password", firstPassword());
        postForm("/change-password", "new_password", "s3cret-pass", "confirm_password", "s3cret-pass");
    }

    /** A GET with the given Cookie header instead of the kept session. */
    String http(String path, String cookieHeader) throws IOException, InterruptedException {
        return http.send(HttpRequest.newBuilder(uri(path)).header("Cookie", cookieHeader).build(), HttpResponse.BodyHandlers.ofString()).body();
    }

    private URI uri(String path) {
        return URI.create("http://127.0.0.1:" + port + path);
    }

    private HttpResponse<String> send(HttpRequest.Builder request) throws IOException, InterruptedException {
        if (!cookie.isEmpty()) request.header("Cookie", "RM_SESSION=" + cookie);
        HttpResponse<String> response = http.send(request.build(), HttpResponse.BodyHandlers.ofString());
        response.headers().firstValue("Set-Cookie").ifPresent(value -> cookie = value.substring(value.indexOf('=') + 1, value.indexOf(';')));
        return response;
    }

    @Override
    public void close() {
        host.stop();
    }
}
