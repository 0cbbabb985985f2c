/*
 * Stand-in for the GeoGebra mirror site (ggb123.cn), which can't be had here. /user/signin signs
 * in (with ?name=…, by a session cookie), /u lists the signed-in user's activities, /m/<id> shows
 * one, and /material/download/format/file/id/<id> answers a real .ggb archive made on the fly (a
 * zip with one geogebra.xml naming the id), 403 without a session and 404 for an unknown id. The
 * activity "large-lesson" answers its download after 10 s, as a large file on a slow line would,
 * so a download can be cancelled in flight.
 */
package cn.seldevex.geometry.workbench.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class MirrorStandIn implements HttpHandler {
    static final List<String> ACTIVITIES = Arrays.asList("abcd1234", "pythagoras", "large-lesson");
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();

    @Override
    public void handle(HttpExchange exchange) throws java.io.IOException {
        String path = exchange.getRequestURI().getPath();
        String name = PlatformStandIn.query(exchange.getRequestURI(), "name");
        if (path.equals("/user/signin") && name != null) {
            String session = UUID.randomUUID().toString();
            sessions.add(session);
            exchange.getResponseHeaders().add("Set-Cookie", "ggb_session=" + session + "; Path=/; Secure");
            page(exchange, 200, "已登录镜像站：" + name, "<a href=\"/u\">我的资源</a>");
        } else if (path.equals("/user/signin")) {
            page(exchange, 200, "登录镜像站", "<form action=\"/user/signin\"><input name=\"name\"><button>登录</button></form>");
        } else if (path.equals("/u")) {
            StringBuilder links = new StringBuilder();
            for (String id : ACTIVITIES) links.append("<a href=\"/m/").append(id).append("\">").append(id).append("</a> ");
            page(exchange, signedIn(exchange) ? 200 : 403, "我的资源", links.toString());
        } else if (path.matches("/m/[A-Za-z0-9_-]+")) {
            String id = path.substring(3);
            page(exchange, ACTIVITIES.contains(id) ? 200 : 404, "活动 " + id, "");
        } else if (path.startsWith("/material/download/format/file/id/")) {
            String id = path.substring("/material/download/format/file/id/".length()).replaceAll("/$", "");
            if (!signedIn(exchange)) {
                StandInServer.send(exchange, 403, "text/plain", "请先登录");
            } else if (!ACTIVITIES.contains(id)) {
                StandInServer.send(exchange, 404, "text/plain", "没有这个资源");
            } else {
                if (id.equals("large-lesson")) {
                    try {
                        Thread.sleep(10000);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                    }
                }
                exchange.getResponseHeaders().add("Content-Disposition", "attachment; filename=\"" + id + ".ggb\"");
                StandInServer.send(exchange, 200, "application/vnd.geogebra.file", archive(id));
            }
        } else {
            page(exchange, 404, "页面不存在", "");
        }
    }

    private boolean signedIn(HttpExchange exchange) {
        String cookie = String.valueOf(exchange.getRequestHeaders().getFirst("Cookie"));
        for (String pair : cookie.split(";\\s*")) {
            if (pair.startsWith("ggb_session=") && sessions.contains(pair.substring(12))) return true;
        }
        return false;
    }

    /**
     * The archive holds only geogebra.xml with an empty construction, while a file saved by
     * GeoGebra usually also carries other entries, such as a thumbnail image.
     */
    static byte[] archive(String id) throws java.io.IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("geogebra.xml"));
            zip.write(("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<geogebra format=\"5.0\" id=\"" + id
                + "\"><construction title=\"" + id + "\"/></geogebra>\n").getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }

    private static void page(HttpExchange exchange, int status, String title, String body) throws java.io.IOException {
        StandInServer.send(exchange, status, "text/html; charset=utf-8",
            "<!doctype html><meta charset=utf-8><h1>" + title + "</h1>" + body);
    }
}
