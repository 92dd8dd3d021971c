package me.samuel.rolemanager.web;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.samuel.rolemanager.service.SessionService;
import me.samuel.rolemanager.util.HtmlUtil;

/**
 * One request and its response. Query and form values are URL-decoded; the form body is read once,
 * on first use.
 */
public class WebContext {
    private final HttpExchange exchange;
    private final Map<String, String> query;
    private Map<String, String> form;

    public WebContext(HttpExchange exchange) {
        this.exchange = exchange;
        this.query = parse(exchange.getRequestURI().getRawQuery());
    }

    public String path() {
        return exchange.getRequestURI().getPath();
    }

    public String method() {
        return exchange.getRequestMethod();
    }

    /**
     * Returns "" when the parameter is absent.
     */
    public String query(String name) {
        return query.getOrDefault(name, "");
    }

    /**
     * Returns null when the field is absent.
     */
    public String form(String name) {
        if (form == null) {
            try (InputStream body = exchange.getRequestBody()) {
                form = parse(new String(body.readAllBytes(), StandardCharsets.UTF_8));
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        return form.get(name);
    }

    /**
     * Browsers omit unchecked checkboxes, so an absent field is false. A checked box sends "on".
     */
    public boolean formBool(String name) {
        String value = form(name);
        return "on".equalsIgnoreCase(value) || "true".equalsIgnoreCase(value) || "1".equals(value);
    }

    /**
     * Returns "" when no such cookie was sent.
     */
    public String cookie(String name) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String part : header.split(";")) {
                int equals = part.indexOf('=');
                if (equals > 0 && part.substring(0, equals).trim().equals(name)) {
                    return part.substring(equals + 1).trim();
                }
            }
        }
        return "";
    }

    public boolean hasCookie(String name) {
        return !cookie(name).isEmpty();
    }

    public String remoteIp() {
        return exchange.getRemoteAddress().getAddress().getHostAddress();
    }

    /**
     * The posted _csrf field must equal the session's token.
     */
    public boolean validateCsrf(SessionService.Session session) {
        String token = form("_csrf");
        return session != null && token != null
                && MessageDigest.isEqual(token.getBytes(StandardCharsets.UTF_8), session.getCsrfToken().getBytes(StandardCharsets.UTF_8));
    }

    public void setSessionCookie(String id, int maxAgeSeconds) {
        exchange.getResponseHeaders().add("Set-Cookie", SessionService.COOKIE_NAME + "=" + id + "; Max-Age=" + maxAgeSeconds + "; Path=/; HttpOnly; SameSite=Lax");
    }

    public void clearSessionCookie() {
        exchange.getResponseHeaders().add("Set-Cookie", SessionService.COOKIE_NAME + "=; Max-Age=0; Path=/; HttpOnly; SameSite=Lax");
    }

    public void html(String body) throws IOException {
        send(200, "text/html; charset=utf-8", body);
    }

    public void css(String body) throws IOException {
        send(200, "text/css; charset=utf-8", body);
    }

    public void js(String body) throws IOException {
        send(200, "application/javascript; charset=utf-8", body);
    }

    public void redirect(String location) throws IOException {
        exchange.getResponseHeaders().set("Location", location);
        exchange.sendResponseHeaders(302, -1);
        exchange.close();
    }

    public void notFound(HtmlRenderer renderer, SessionService.Session session) throws IOException {
        send(404, "text/html; charset=utf-8", renderer.layout("Not Found", null, session, renderer.card("Page Not Found", "<p>No page exists at " + HtmlUtil.escape(path()) + ".</p><a class=\"btn\" href=\"/dashboard\">Dashboard</a>")));
    }

    /**
     * The msg query parameter as a success alert and err as a danger alert, escaped.
     */
    public String messageHtml() {
        String html = "";
        if (!query("msg").isBlank()) {
            html += "<div class=\"alert alert-success\">" + HtmlUtil.escape(query("msg")) + "</div>";
        }
        if (!query("err").isBlank()) {
            html += "<div class=\"alert alert-danger\">" + HtmlUtil.escape(query("err")) + "</div>";
        }
        return html;
    }

    private void send(int status, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream output = exchange.getResponseBody()) {
            output.write(bytes);
        }
    }

    private static Map<String, String> parse(String text) {
        Map<String, String> values = new HashMap<>();
        if (text == null || text.isEmpty()) {
            return values;
        }
        for (String pair : text.split("&")) {
            int equals = pair.indexOf('=');
            String key = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), StandardCharsets.UTF_8);
            String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8);
            values.putIfAbsent(key, value);
        }
        return values;
    }
}
