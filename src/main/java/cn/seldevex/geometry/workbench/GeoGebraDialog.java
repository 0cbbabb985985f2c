/*
 * Runs a modal in-app browser limited to a mirror site and its allowed sign-in pages, lets the
 * user open an activity there, downloads its GGB archive and returns it as JSON. The constructor
 * builds the window, toolbar and first WebView, and show() sizes it and loads the sign-in page.
 * Every page load and subresource passes GeoGebraPolicy checks in the WebView clients. Upstream
 * requests are re-fetched from the mirror by mirrorResponse, and an injected script rewrites
 * addresses inside pages. Downloads run on one background thread and report back through the
 * main-thread Handler. finish() is the only exit: it sets closed, tears everything down, then
 * calls completion at most once.
 */
package cn.seldevex.geometry.workbench;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Color;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Base64;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.PermissionRequest;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONObject;

final class GeoGebraDialog {
    /**
     * The map function rewrites only https URLs that carry no user name, password or explicit
     * port. Mirror URLs are rebuilt on the bare mirror host. The upstream apex and www hosts map
     * to the mirror root, and any other upstream subdomain maps to the mirror path /extdomains/
     * followed by that host name and the original path. The script wraps fetch, XHR open,
     * sendBeacon, window.open and form submission. A MutationObserver also rewrites src, href and
     * action attributes on inserted or changed elements, and patch runs once over the existing
     * document.
     */
    private static final String MIRROR_SCRIPT = """
(()=>{
  const map=value=>{if(value===undefined||value===null||value==='')return value;try{const u=new URL(String(value),document.baseURI);if(u.protocol!=='https:'||u.username||u.password||u.port)return value;const h=u.hostname.toLowerCase();if(h==='ggb123.cn'||h==='www.ggb123.cn')return 'https://ggb123.cn'+u.pathname+u.search+u.hash;if(h==='geogebra.org'||h.endsWith('.geogebra.org'))return 'https://ggb123.cn'+(h==='geogebra.org'||h==='www.geogebra.org'?'':'/extdomains/'+h)+u.pathname+u.search+u.hash;}catch{}return value;};
  const fetch=window.fetch;window.fetch=function(input,options){if(input instanceof Request){const next=map(input.url);if(next!==input.url)input=new Request(next,input);}else input=map(input);return fetch.call(this,input,options);};
  const open=XMLHttpRequest.prototype.open;XMLHttpRequest.prototype.open=function(...args){args[1]=map(args[1]);return open.apply(this,args);};
  if(navigator.sendBeacon){const beacon=navigator.sendBeacon.bind(navigator);navigator.sendBeacon=(url,data)=>beacon(map(url),data);}
  const popup=window.open;window.open=function(url,...args){return popup.call(this,map(url),...args);};
  const form=HTMLFormElement.prototype,submit=form.submit,requestSubmit=form.requestSubmit;
  const fixForm=f=>{const target=map(f.action);if(target!==f.action)f.action=target;};
  form.submit=function(){fixForm(this);return submit.call(this);};
  if(requestSubmit)form.requestSubmit=function(...args){fixForm(this);return requestSubmit.apply(this,args);};
  document.addEventListener('submit',event=>{if(event.target instanceof HTMLFormElement)fixForm(event.target);},true);
  const patch=node=>{if(node.nodeType!==1)return;for(const e of [node,...node.querySelectorAll('[src],[href],[action]')])for(const name of ['src','href','action']){const value=e.getAttribute(name);if(value){const next=map(value);if(next!==value)e.setAttribute(name,next);}}};
  new MutationObserver(records=>{for(const record of records){if(record.type==='attributes')patch(record.target);else for(const node of record.addedNodes)patch(node);}}).observe(document,{subtree:true,childList:true,attributes:true,attributeFilter:['src','href','action']});
  if(document.documentElement)patch(document.documentElement);
})();
""";

    private final Activity owner;
    private final Consumer<JSONObject> completion;
    /**
     * Main-thread handler; background work posts its results here, and finish() clears every
     * pending callback on it.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One thread, so downloads run one at a time in order; shutdownNow in finish() interrupts it.
     */
    private final ExecutorService downloads = Executors.newSingleThreadExecutor();
    /**
     * Connections opened by both WebView request threads and the download thread are tracked here
     * so finish() can disconnect them all; iteration must lock the set itself.
     */
    private final Set<HttpURLConnection> connections = Collections.synchronizedSet(new HashSet<>());
    private final Dialog dialog;
    private final LinearLayout layout;
    private final Button back;
    private final Button importButton;
    private final TextView notice;
    /**
     * Stack of WebViews: the last one is current, popups are pushed on top, and at most four exist
     * at once.
     */
    private final List<WebView> views = new ArrayList<>();
    /**
     * Registered on the activity's decor view so the dialog is resized whenever the activity
     * re-lays out; removed in finish().
     */
    private final View.OnLayoutChangeListener resize = (view, left, top, right, bottom,
            oldLeft, oldTop, oldRight, oldBottom) -> sizeWindow();
    private WebView current;
    /**
     * Active download, touched only on the main thread; while non-null the import button acts as a
     * cancel button.
     */
    private Download job;
    private String pageAddress;
    /**
     * Bumped on every main-frame address change of the current view so that late async results can
     * tell the page has moved on.
     */
    private long navigationSerial;
    /**
     * Volatile because download and WebView request threads read it to stop early after close.
     */
    private volatile boolean closed;

    GeoGebraDialog(Activity owner, Consumer<JSONObject> completion) {
        this.owner = owner;
        this.completion = completion;
        dialog = new Dialog(owner);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        layout = new LinearLayout(owner);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Color.WHITE);
        int padding = dp(8);
        layout.setPadding(padding, padding, padding, padding);
        TextView title = new TextView(owner);
        title.setText("我的 GeoGebra — 镜像站资源");
        title.setTextSize(18);
        title.setTextColor(Color.rgb(25, 40, 65));
        title.setPadding(padding, padding, padding, padding);
        layout.addView(title);
        HorizontalScrollView scroll = new HorizontalScrollView(owner);
        LinearLayout toolbar = new LinearLayout(owner);
        scroll.addView(toolbar);
        layout.addView(scroll);
        // Every toolbar action is routed through button(), so clicks after close do nothing.
        button(toolbar, "关闭", this::cancel);
        back = button(toolbar, "返回", this::goBack);
        // Refresh goes through navigate() rather than reload(), so the current address is checked
        // by policy again; with no view yet it falls back to sign-in.
        button(toolbar, "刷新", () -> navigate(current == null ? GeoGebraPolicy.LOGIN : current.getUrl()));
        button(toolbar, "登录", () -> navigate(GeoGebraPolicy.LOGIN));
        button(toolbar, "我的资源", () -> navigate(GeoGebraPolicy.HOME));
        importButton = button(toolbar, "导入到新页", this::importCurrent);
        notice = new TextView(owner);
        notice.setTextColor(Color.rgb(70, 85, 105));
        notice.setPadding(padding, padding, padding, padding);
        layout.addView(notice);
        current = createWebView();
        views.add(current);
        // Zero height with weight 1 lets the WebView take all vertical space left after the title,
        // toolbar and notice.
        layout.addView(current, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        dialog.setContentView(layout);
        dialog.setCanceledOnTouchOutside(false);
        dialog.setOnCancelListener(ignored -> cancel());
        // finish() dismisses the dialog itself with closed already true; the check keeps that
        // dismiss from re-entering cancel().
        dialog.setOnDismissListener(ignored -> { if (!closed) cancel(); });
        dialog.setOnKeyListener((ignored, key, event) -> {
            // Back is handled on key-up and consumed. The priority is to cancel a running
            // download, then step back in history or pop a popup, and otherwise close the dialog.
            if (key == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                if (job != null) cancelDownload("已取消下载");
                else if (current.canGoBack() || views.size() > 1) goBack();
                else cancel();
                return true;
            }
            return false;
        });
    }

    /**
     * Rounds to the nearest pixel: at density 2.6, 8dp is 20.8 + 0.5 = 21.3, giving 21 px.
     */
    private int dp(int value) {
        return (int) (value * owner.getResources().getDisplayMetrics().density + 0.5f);
    }

    private Button button(LinearLayout bar, String text, Runnable action) {
        Button item = new Button(owner);
        item.setText(text);
        item.setAllCaps(false);
        item.setOnClickListener(ignored -> {
            if (!closed) action.run();
        });
        bar.addView(item);
        return item;
    }

    void show() {
        if (closed) return;
        dialog.show();
        owner.getWindow().getDecorView().addOnLayoutChangeListener(resize);
        sizeWindow();
        navigate(GeoGebraPolicy.LOGIN);
    }

    /**
     * Width keeps an 8dp margin on each side, clamped between 240dp and 1180dp. At density 2 on an
     * 800 px wide screen, max(480, 768) = 768 and min(768, 2360) = 768. Height leaves 40dp with a
     * floor of 200dp.
     */
    private void sizeWindow() {
        if (closed) return;
        Window window = dialog.getWindow();
        if (window == null) return;
        android.util.DisplayMetrics metrics = owner.getResources().getDisplayMetrics();
        int width = Math.min(Math.max(dp(240), metrics.widthPixels - dp(16)), dp(1180));
        int height = Math.max(dp(200), metrics.heightPixels - dp(40));
        // Skips setLayout when the size is unchanged, because this runs on every activity layout
        // change.
        if (window.getAttributes().width != width || window.getAttributes().height != height) {
            window.setLayout(width, height);
        }
        // Resize mode makes the WebView shrink, rather than be covered, when the keyboard opens on
        // login forms.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    private void showMessage(String message) { if (!closed) notice.setText(message); }

    /**
     * Needs current to be non-null, which holds until finish(); the closed check guards that.
     */
    private void update() {
        if (closed) return;
        back.setEnabled(views.size() > 1 || current.canGoBack());
        importButton.setText(job == null ? "导入到新页" : "取消下载");
        String address = current.getUrl();
        // Import is enabled while downloading, so the user can cancel, or when the current page
        // address maps to the mirror.
        importButton.setEnabled(job != null || GeoGebraPolicy.mirrorURL(address) != null);
    }

    private void navigate(String address) {
        if (closed) return;
        // GeoGebraPolicy.navigation returns the address to load or null when it is not allowed.
        String normalized = GeoGebraPolicy.navigation(address);
        if (normalized == null) {
            showMessage("此页面不在镜像站或支持的登录服务范围内。");
            return;
        }
        // Any download in progress is cancelled silently before the page changes.
        cancelDownload(null);
        current.loadUrl(normalized);
        showMessage("正在加载镜像页面…");
        update();
    }

    private void goBack() {
        if (closed) return;
        cancelDownload(null);
        // In-page history is used first. Only when it is exhausted is the top popup WebView
        // removed, destroyed and the one below shown again.
        if (current.canGoBack()) current.goBack();
        else if (views.size() > 1) {
            WebView removed = current;
            views.remove(views.size() - 1);
            layout.removeView(removed);
            destroy(removed);
            current = views.get(views.size() - 1);
            current.setVisibility(View.VISIBLE);
        }
        update();
    }

    private WebView createWebView() {
        WebView web = new WebView(owner);
        // JavaScript and DOM storage are on for the site, while file, content and geolocation
        // access are off.
        WebSettings settings = web.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setGeolocationEnabled(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // Multiple-window support makes window.open and target links reach onCreateWindow instead
        // of replacing the page; automatic script-opened windows stay off.
        settings.setSupportMultipleWindows(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // When the platform supports it, the rewrite script runs before any page script on the
        // listed origins only; otherwise onPageStarted injects it later.
        if (WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)) {
            WebViewCompat.addDocumentStartJavaScript(web, MIRROR_SCRIPT,
                    new HashSet<>(Arrays.asList("https://ggb123.cn", "https://www.ggb123.cn",
                            "https://geogebra.org", "https://*.geogebra.org")));
        }
        // Third-party cookies are kept for this view so that cookies set by embedded frames from
        // another site survive.
        CookieManager.getInstance().setAcceptThirdPartyCookies(web, true);
        web.setWebChromeClient(new WebChromeClient() {
            // Camera, microphone and other page permission requests are always denied.
            @Override public void onPermissionRequest(PermissionRequest request) { request.deny(); }
            @Override public boolean onShowFileChooser(WebView view, ValueCallback<Uri[]> callback,
                    FileChooserParams params) { callback.onReceiveValue(null); return true; }
            @Override public boolean onCreateWindow(WebView view, boolean isDialog, boolean userGesture,
                    Message message) {
                // Popups are accepted only from a user gesture and only while fewer than four
                // views exist. Returning false lets the page see the open fail.
                if (closed || !userGesture || views.size() >= 4) return false;
                cancelDownload(null);
                WebView popup = createWebView();
                current.setVisibility(View.GONE);
                current = popup;
                views.add(popup);
                layout.addView(popup, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
                ((WebView.WebViewTransport) message.obj).setWebView(popup);
                message.sendToTarget();
                update();
                return true;
            }
            @Override public void onCloseWindow(WebView view) {
                // Only the top view can be closed by its page, and the last remaining view is
                // never removed. Its history is cleared first so that goBack removes the view.
                if (view == current && views.size() > 1) { view.clearHistory(); goBack(); }
            }
        });
        web.setWebViewClient(new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return navigation(view, request.getUrl().toString(), request.isForMainFrame());
            }

            @Override public boolean shouldOverrideUrlLoading(WebView view, String address) {
                // The string overload has no frame information, so it is treated as a main-frame
                // load.
                return navigation(view, address, true);
            }

            // Runs on a WebView background thread, not the UI thread. Document loads must pass the
            // navigation policy, and every request must pass secureRequest. Requests with no
            // mirror mapping, or already on the mirror, go ahead unchanged by returning null.
            // Upstream requests are replaced by a mirror fetch, and only GET is re-fetched because
            // mirrorResponse always issues GET with no body.
            @Override public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                if (closed) return blocked();
                String address = request.getUrl().toString();
                String dest = request.getRequestHeaders().get("Sec-Fetch-Dest");
                // Frames are recognised from the Sec-Fetch-Dest header, since isForMainFrame
                // covers only the top document.
                boolean document = request.isForMainFrame() || "iframe".equalsIgnoreCase(dest)
                        || "frame".equalsIgnoreCase(dest) || "document".equalsIgnoreCase(dest);
                if (document && GeoGebraPolicy.navigation(address) == null) return blocked();
                if (!GeoGebraPolicy.secureRequest(address)) return blocked();
                String mirror = GeoGebraPolicy.mirrorURL(address);
                if (mirror == null || mirror.equals(address)) return null;
                if (!"GET".equalsIgnoreCase(request.getMethod())) {
                    return blocked();
                }
                try {
                    return mirrorResponse(mirror, request.getRequestHeaders());
                } catch (Exception ignored) {
                    return blocked();
                }
            }

            @Override public void onPageStarted(WebView view, String address, android.graphics.Bitmap icon) {
                if (closed) return;
                // New popup views start on about:blank, which would otherwise fail the policy
                // check below.
                if ("about:blank".equals(address) && views.size() > 1 && views.contains(view)) return;
                if (GeoGebraPolicy.navigation(address) == null) {
                    view.stopLoading();
                    showMessage("已阻止无法验证的页面跳转。");
                    return;
                }
                // Only the visible view updates the page serial and message; hidden views below
                // popups can still load.
                if (view == current) {
                    pageAddress = address;
                    navigationSerial++;
                    cancelDownload(null);
                    showMessage("正在加载镜像页面…");
                    update();
                }
                // Fallback injection at page start, used only when document-start scripts are
                // unavailable, so early page requests may run before the rewrite is in place.
                if (!WebViewFeature.isFeatureSupported(WebViewFeature.DOCUMENT_START_SCRIPT)
                        && GeoGebraPolicy.mirrorURL(address) != null)
                    view.evaluateJavascript(MIRROR_SCRIPT, null);
            }

            // Catches address changes that do not start a new page load, such as
            // history.pushState. Comparing with pageAddress avoids counting a load twice, since
            // onPageStarted already set it.
            @Override public void doUpdateVisitedHistory(WebView view, String address, boolean reload) {
                if (closed || view != current || Objects.equals(pageAddress, address)) return;
                pageAddress = address;
                navigationSerial++;
                cancelDownload("资源页面已切换，请在当前活动重新导入。");
                update();
            }

            // The hint depends on whether the finished address is an activity that
            // materialDownload can turn into a direct download.
            @Override public void onPageFinished(WebView view, String address) {
                if (closed || view != current) return;
                if (job == null) {
                    showMessage(GeoGebraPolicy.materialDownload(address) != null
                            ? "活动已打开，可点击“导入到新页”。"
                            : "请在镜像站登录，在“我的资源”中打开活动。");
                }
                // Flushes cookies after each page so the mirror login persists beyond this dialog.
                CookieManager.getInstance().flush();
                update();
            }

            @Override public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Every certificate error cancels the load; there is no way to proceed.
                handler.cancel();
                showMessage("无法验证镜像站证书，已停止连接。请检查网络后重试。");
            }

            @Override public void onReceivedError(WebView view, WebResourceRequest request,
                    WebResourceError error) {
                // Subresource errors are ignored; only main-frame failures reach the notice.
                if (!closed && request.isForMainFrame())
                    showMessage("镜像页面暂时无法连接，请检查网络后点击“刷新”。");
            }
        });
        web.setDownloadListener((address, agent, disposition, mime, size) -> {
            if (closed) return;
            // Only addresses that resourceURL accepts are downloaded; everything else is refused
            // with a message.
            String resource = GeoGebraPolicy.resourceURL(address);
            if (resource == null) {
                showMessage("仅支持导入镜像站的 GGB 活动文件。");
                return;
            }
            startDownload(resource);
        });
        return web;
    }

    /**
     * Returns true when the WebView must not load the address itself. Blocked addresses show a
     * notice. Main-frame resource links become downloads instead of page loads. Addresses the
     * policy rewrote are reloaded in their normalized form, so the hook runs again and then
     * returns false.
     */
    private boolean navigation(WebView web, String address, boolean main) {
        if (closed) return true;
        if ("about:blank".equals(address) && views.size() > 1 && views.contains(web)) return false;
        String normalized = GeoGebraPolicy.navigation(address);
        if (normalized == null) {
            showMessage("此页面不在镜像站或支持的登录服务范围内。");
            return true;
        }
        if (main && GeoGebraPolicy.resourceURL(normalized) != null) {
            startDownload(normalized);
            return true;
        }
        if (!normalized.equals(address)) {
            web.loadUrl(normalized);
            return true;
        }
        return false;
    }

    private static WebResourceResponse blocked() {
        // Empty 403 body used for every refused request.
        return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden",
                Collections.emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * Follows redirects by hand, with at most six requests (hops 0 to 5), so each Location is
     * resolved against the current URL and must map to the mirror. Cookies from every hop are
     * stored. Only a 2xx ends the loop, its body read in full (20 MiB, 30 s) and served as 200.
     * Running out of hops returns 403.
     */
    private WebResourceResponse mirrorResponse(String url, Map<String, String> requestHeaders) throws Exception {
        HttpURLConnection connection = null;
        try {
            for (int redirect = 0; redirect <= 5; redirect++) {
                if (closed) throw new GeoGebraPolicy.Failure("窗口已关闭");
                connection = open(url, 15000);
                String origin = requestHeaders.get("Origin");
                // A page origin that maps to the mirror is sent upstream as the mirror origin.
                if (origin != null && GeoGebraPolicy.mirrorURL(origin) != null)
                    connection.setRequestProperty("Origin", "https://ggb123.cn");
                String referer = requestHeaders.get("Referer");
                String mirrorReferer = GeoGebraPolicy.mirrorURL(referer);
                if (mirrorReferer != null) connection.setRequestProperty("Referer", mirrorReferer);
                int code = connection.getResponseCode();
                receiveCookies(url, connection);
                if (code >= 300 && code < 400) {
                    String location = connection.getHeaderField("Location");
                    String next = location == null ? null : GeoGebraPolicy.mirrorURL(
                            new URL(new URL(url), location).toString());
                    release(connection);
                    // Cleared after release so the finally block does not release the same
                    // connection twice.
                    connection = null;
                    if (next == null) throw new GeoGebraPolicy.Failure("跳转地址无效");
                    url = next;
                    continue;
                }
                if (code < 200 || code >= 300) return blocked();
                byte[] body = read(connection, GeoGebraPolicy.MAX_BYTES, System.currentTimeMillis() + 30000, null);
                String contentType = connection.getContentType();
                String mime = "application/octet-stream";
                String encoding = null;
                if (contentType != null) {
                    // Splits the media type from its parameters: text/html; charset="utf-8" gives
                    // mime text/html and encoding utf-8. Without a charset the encoding stays
                    // null.
                    String[] parts = contentType.split(";");
                    mime = parts[0].trim();
                    for (String part : parts) if (part.trim().toLowerCase().startsWith("charset="))
                        encoding = part.trim().substring(8).replace("\"", "");
                }
                Map<String, String> headers = new HashMap<>();
                for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet()) {
                    String key = entry.getKey();
                    // Set-Cookie was already stored by receiveCookies. Length and transfer framing
                    // are dropped because the body is served again from memory.
                    if (key != null && entry.getValue() != null && !key.equalsIgnoreCase("Set-Cookie")
                            && !key.equalsIgnoreCase("Content-Length")
                            && !key.equalsIgnoreCase("Transfer-Encoding"))
                        headers.put(key, String.join(", ", entry.getValue()));
                }
                // Echoes the page's own origin with credentials allowed, so pages on upstream
                // hosts can read these mirror responses carrying cookies.
                if (origin != null && GeoGebraPolicy.mirrorURL(origin) != null) {
                    headers.put("Access-Control-Allow-Origin", origin);
                    headers.put("Access-Control-Allow-Credentials", "true");
                }
                return new WebResourceResponse(mime, encoding, 200, "OK", headers,
                        new ByteArrayInputStream(body));
            }
            return blocked();
        } finally {
            release(connection);
        }
    }

    /**
     * Only https mirror-host addresses may be opened. Redirects are off so every hop is checked by
     * the caller. identity encoding keeps the body uncompressed, so Content-Length and the byte
     * count agree. The WebView cookies for the address are attached unless they exceed 32768
     * characters. Each connection is registered so finish() can disconnect it.
     */
    private HttpURLConnection open(String address, int timeout) throws Exception {
        GeoGebraPolicy.need(GeoGebraPolicy.mirrorURL(address) != null
                && address.startsWith("https://ggb123.cn/"), "镜像地址无效");
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(timeout);
        connection.setReadTimeout(timeout);
        connection.setUseCaches(false);
        connection.setRequestMethod("GET");
        connection.setRequestProperty("Accept-Encoding", "identity");
        String cookie = CookieManager.getInstance().getCookie(address);
        if (cookie != null && cookie.length() <= 32768) connection.setRequestProperty("Cookie", cookie);
        connections.add(connection);
        return connection;
    }

    /**
     * Every Set-Cookie value is stored against the requested address, so later WebView loads and
     * downloads share the same session.
     */
    private void receiveCookies(String address, HttpURLConnection connection) {
        if (closed) return;
        for (Map.Entry<String, List<String>> entry : connection.getHeaderFields().entrySet())
            if ("Set-Cookie".equalsIgnoreCase(entry.getKey()) && entry.getValue() != null)
                for (String cookie : entry.getValue()) CookieManager.getInstance().setCookie(address, cookie);
    }

    /**
     * Removing before disconnecting keeps finish() from touching a connection already released
     * here.
     */
    private void release(HttpURLConnection connection) {
        if (connection == null) return;
        connections.remove(connection);
        connection.disconnect();
    }

    /**
     * The declared length is checked first; an unknown length of -1 passes. Each 16 KiB block then
     * checks close, cancel and deadline, plus the room left. With 20 MiB minus 8 KiB already
     * stored, a 16 KiB block fails. A stalled read is ended only by the timeout or a disconnect,
     * not by these checks.
     */
    private byte[] read(HttpURLConnection connection, int maxBytes, long deadline, Download download)
            throws Exception {
        GeoGebraPolicy.need(connection.getContentLengthLong() <= maxBytes, "GGB 超过20MiB限制");
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        try (InputStream input = connection.getInputStream()) {
            byte[] block = new byte[16384];
            int count;
            while ((count = input.read(block)) != -1) {
                GeoGebraPolicy.need(!closed && (download == null || !download.canceled)
                        && System.currentTimeMillis() < deadline, "下载已取消或超时");
                GeoGebraPolicy.need(count <= maxBytes - data.size(), "GGB 超过20MiB限制");
                data.write(block, 0, count);
            }
        }
        return data.toByteArray();
    }

    private void importCurrent() {
        // The same button cancels while a download runs.
        if (job != null) { cancelDownload("已取消下载"); return; }
        if (closed) return;
        // Activity pages with a known direct download skip the page scan.
        String direct = GeoGebraPolicy.materialDownload(current.getUrl());
        if (direct != null) { startDownload(direct); return; }
        // Captures the page serial and view so the scan result is dropped if the user navigates or
        // switches views before it returns.
        long serial = navigationSerial;
        WebView source = current;
        // Collects up to 100 data-param-filename values or link hrefs; evaluateJavascript returns
        // them as a JSON array string.
        source.evaluateJavascript("""
(()=>{const a=[];for(const e of document.querySelectorAll('[data-param-filename],a[href]')){const u=e.getAttribute('data-param-filename')||e.href;if(u)a.push(u);if(a.length>=100)break;}return a;})()""",
                encoded -> {
            if (closed || source != current || serial != navigationSerial) return;
            try {
                JSONArray values = new JSONArray(encoded);
                List<String> urls = new ArrayList<>();
                for (int index = 0; index < values.length(); index++) {
                    // Keeps only addresses resourceURL accepts, without duplicates and in page
                    // order.
                    String value = GeoGebraPolicy.resourceURL(values.optString(index));
                    if (value != null && !urls.contains(value)) urls.add(value);
                }
                if (urls.size() == 1) startDownload(urls.get(0));
                else if (urls.size() > 1) new AlertDialog.Builder(owner).setTitle("选择要导入的图形")
                        .setItems(urls.toArray(new String[0]), (picker, position) -> {
                            // The picker checks the serial again because it can stay open while
                            // the page changes.
                            if (!closed && serial == navigationSerial) startDownload(urls.get(position));
                        }).setNegativeButton("取消", null).show();
                else showMessage("请先在“我的资源”中打开具体活动，再点“导入到新页”。");
            } catch (Exception ignored) {
                showMessage("暂时无法读取活动资源，请打开具体活动后重试。");
            }
        });
    }

    /**
     * One download attempt with a fixed 90-second budget. Its flags are volatile because the main
     * thread cancels while the download thread reads them. cancel() also disconnects the in-flight
     * connection so a blocked read ends.
     */
    private final class Download {
        final long deadline = System.currentTimeMillis() + 90000;
        volatile boolean canceled;
        volatile HttpURLConnection connection;
        void cancel() { canceled = true; HttpURLConnection value = connection; if (value != null) value.disconnect(); }
    }

    private void startDownload(String url) {
        if (closed) return;
        // The address is checked again, because it can come from a page scan or a download
        // listener.
        String safeURL = GeoGebraPolicy.resourceURL(url);
        if (safeURL == null) { showMessage("资源地址无效，请返回镜像站的具体活动。"); return; }
        cancelDownload(null);
        Download download = new Download();
        job = download;
        showMessage("正在下载 GGB，完成后将导入工作台新页…");
        update();
        // Main-thread watchdog; it acts only if this job is still the active one when it fires.
        ui.postDelayed(() -> { if (!closed && job == download) cancelDownload("GGB 下载超时，请检查网络后重试。"); }, 90000);
        downloads.execute(() -> {
            try {
                String requestURL = safeURL;
                int redirect = 0;
                String name = null;
                byte[] archive = null;
                while (redirect <= 5) {
                    GeoGebraPolicy.need(!closed && !download.canceled && System.currentTimeMillis() < download.deadline,
                            "下载已取消或超时");
                    // Each hop's timeout is the smaller of 15 s and the time left, never below 1
                    // ms. With 4 s left it is 4000 ms.
                    HttpURLConnection connection = open(requestURL, (int) Math.min(15000,
                            Math.max(1L, download.deadline - System.currentTimeMillis())));
                    download.connection = connection;
                    try {
                        connection.setRequestProperty("Accept",
                                "application/vnd.geogebra.file, application/zip, application/octet-stream");
                        int code = connection.getResponseCode();
                        receiveCookies(requestURL, connection);
                        if (code >= 300 && code < 400) {
                            String location = connection.getHeaderField("Location");
                            String next = location == null ? null : GeoGebraPolicy.mirrorURL(
                                    new URL(new URL(requestURL), location).toString());
                            GeoGebraPolicy.need(next != null, "资源下载跳转无效，请重新登录镜像站后再试");
                            requestURL = next;
                            redirect++;
                            continue;
                        }
                        GeoGebraPolicy.need(code == 200,
                                code == 401 || code == 403 ? "镜像站登录已过期或没有资源权限，请点击“登录”后重试"
                                        : "镜像站未提供 GGB 文件，请打开具体活动后重试");
                        String disposition = connection.getHeaderField("Content-Disposition");
                        if (disposition != null) {
                            // Takes the first filename value, with or without quotes: attachment;
                            // filename="shape.ggb" gives shape.ggb.
                            Matcher match = Pattern.compile("(?i)filename=\"?([^\";]+)").matcher(disposition);
                            if (match.find()) name = match.group(1);
                        }
                        archive = read(connection, GeoGebraPolicy.MAX_BYTES, download.deadline, download);
                        break;
                    } finally { download.connection = null; release(connection); }
                }
                // archive is still null only when six redirects ran out.
                GeoGebraPolicy.need(archive != null, "资源下载跳转次数过多");
                GeoGebraPolicy.validateArchive(archive);
                JSONObject result = new JSONObject();
                result.put("name", GeoGebraPolicy.safeFilename(name));
                // The archive travels as base64 on one line, with no line breaks.
                result.put("data", Base64.encodeToString(archive, Base64.NO_WRAP));
                // The result is delivered only if the dialog is open and this download is still
                // the active, uncancelled job.
                ui.post(() -> { if (!closed && job == download && !download.canceled) finish(result); });
            } catch (Exception error) {
                // Policy failures show their own message; any other exception, including a
                // disconnect caused by cancel, gets a generic one.
                String message = error instanceof GeoGebraPolicy.Failure ? error.getMessage()
                        : "GGB 下载中断，请检查网络或重新登录后重试";
                ui.post(() -> { if (!closed && job == download) { job = null; showMessage(message); update(); } });
            }
        });
    }

    /**
     * job is cleared before the old download is cancelled, so its late callbacks see a different
     * job and do nothing. A null message cancels silently.
     */
    private void cancelDownload(String message) {
        Download value = job;
        job = null;
        if (value != null) value.cancel();
        if (message != null) showMessage(message);
        if (current != null) update();
    }

    /**
     * Closing without an import reports {"canceled": true} through the same finish path.
     */
    void cancel() { try { finish(new JSONObject().put("canceled", true)); } catch (Exception ignored) {} }

    /**
     * closed is set first so every callback and background check stops. Then the job is cancelled,
     * pending handler work including the watchdog is dropped, tracked connections are disconnected
     * under the set's lock, and the download thread is interrupted. WebViews are destroyed before
     * the dialog is dismissed, and completion runs last.
     */
    private void finish(JSONObject result) {
        if (closed) return;
        closed = true;
        Download value = job;
        job = null;
        if (value != null) value.cancel();
        ui.removeCallbacksAndMessages(null);
        owner.getWindow().getDecorView().removeOnLayoutChangeListener(resize);
        synchronized (connections) {
            for (HttpURLConnection connection : connections) connection.disconnect();
            connections.clear();
        }
        downloads.shutdownNow();
        for (WebView web : views) {
            layout.removeView(web);
            destroy(web);
        }
        views.clear();
        current = null;
        dialog.dismiss();
        completion.accept(result);
    }

    /**
     * Both clients are replaced before destroy so late callbacks cannot reach this dialog.
     */
    private static void destroy(WebView web) {
        web.stopLoading();
        web.setWebChromeClient(null);
        web.setWebViewClient(new WebViewClient());
        web.destroy();
    }
}
