/*
 * Stand-in for the app's server (api.videohost.example), which can't be had here; tests and the
 * launcher start it in-process. Payments answer unpaid unless a test's own call marks them paid.
 */
package com.evralix.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.SecureRandom;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public class AppServer {

    private static final String KEY = "videoshare.stub.server";
    private static final String BASE = "http://api.videohost.example";
    private static AppServer current;

    private final HttpServer server;
    private final List<Object[]> received = new CopyOnWriteArrayList<Object[]>();
    private final Map<Integer, Map<String, String>> orders = new HashMap<Integer, Map<String, String>>();
    private final Map<String, Map<String, String>> cards = new HashMap<String, Map<String, String>>();
    private final Map<String, Map<String, String>> paidTransactions = new HashMap<String, Map<String, String>>();
    private final SecureRandom random = new SecureRandom();
    private volatile boolean marketChecked;
    private int nextTradeNo = 1001;
    private int cardSeq = 0;

    public static synchronized AppServer start() {
        if (current != null) {
            current.stop();
        }
        Object old = System.getProperties().get(KEY);
        if (old instanceof HttpServer) {
            stopServer((HttpServer) old);
        }
        // listens where the hosts setting points the app's server name, on the port its URLs imply
        try {
            current = new AppServer(HttpServer.create(new InetSocketAddress("api.videohost.example", 80), 0));
        } catch (IOException e) {
            throw new IllegalStateException("cannot bind api.videohost.example:80", e);
        }
        System.getProperties().put(KEY, current.server);
        return current;
    }

    private AppServer(HttpServer server) {
        this.server = server;
        server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "videoshare-stub");
                t.setDaemon(true);
                return t;
            }
        }));
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange ex) throws IOException {
                try {
                    serve(ex);
                } finally {
                    ex.close();
                }
            }
        });
        server.start();
    }

    public void stop() {
        stopServer(server);
        System.getProperties().remove(KEY, server);
    }

    private static void stopServer(HttpServer s) {
        s.stop(0);
        if (s.getExecutor() instanceof ExecutorService) {
            ((ExecutorService) s.getExecutor()).shutdownNow();
        }
    }

    public void setMarketChecked(boolean checked) {
        marketChecked = checked;
    }

    @SuppressWarnings("unchecked")
    public List<Map<String, String>> requests(String path, String cmd) {
        List<Map<String, String>> out = new CopyOnWriteArrayList<Map<String, String>>();
        for (Object[] r : received) {
            Map<String, String> form = (Map<String, String>) r[1];
            if (r[0].equals(path) && (cmd == null || cmd.equals(form.get("cmd")))) {
                out.add(form);
            }
        }
        return out;
    }

    public synchronized String payPageReferer(int tradeNo) {
        Map<String, String> o = orders.get(tradeNo);
        return o == null ? null : o.get("fetchedReferer");
    }

    public synchronized int lastTradeNo() {
        return nextTradeNo - 1;
    }

    public synchronized String prepayIdOf(int tradeNo) {
        Map<String, String> o = orders.get(tradeNo);
        return o == null ? null : o.get("prepayId");
    }

    public synchronized Map<String, String> markOrderPaid(String prepayId) {
        Map<String, String> o = orderByPrepayId(prepayId);
        if (o == null) {
            throw new IllegalArgumentException("no order with prepayId " + prepayId);
        }
        if (!o.containsKey("myCode")) {
            o.put("myCode", newCard("MC" + o.get("tradeNo")).get("myCode"));
        }
        return new HashMap<String, String>(cards.get(o.get("myCode")));
    }

    public synchronized Map<String, String> markTransactionPaid(String transactionId) {
        if (!paidTransactions.containsKey(transactionId)) {
            paidTransactions.put(transactionId, newCard("MT" + (cardSeq + 1)));
        }
        return new HashMap<String, String>(paidTransactions.get(transactionId));
    }

    private Map<String, String> newCard(String myCode) {
        cardSeq++;
        Map<String, String> card = new LinkedHashMap<String, String>();
        card.put("myCode", myCode);
        card.put("cardWx", String.format("6222%08d", cardSeq));
        card.put("money", "30");
        cards.put(myCode, card);
        return card;
    }

    private Map<String, String> orderByPrepayId(String prepayId) {
        for (Map<String, String> o : orders.values()) {
            if (o.get("prepayId").equals(prepayId)) {
                return o;
            }
        }
        return null;
    }

    private void serve(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        String method = ex.getRequestMethod();
        if ("GET".equals(method) && path.startsWith("/pay/page/")) {
            payPage(ex, path.substring("/pay/page/".length()));
            return;
        }
        if (!"POST".equals(method)) {
            send(ex, 404, "text/plain", "not found");
            return;
        }
        Map<String, String> form = parseForm(ex.getRequestBody());
        received.add(new Object[] {path, form});
        String cmd = form.get("cmd");
        String config = "{\"code\":200,\"data\":{\"market_checked\":" + marketChecked + "}}";
        if (path.equals("/web/app/config") || path.equals("/pay/order/query/outTradeNo")) {
            json(ex, config);
        } else if (path.equals("/web/app/payWXCard")) {
            json(ex, newOrder());
        } else if (path.equals("/web/app") && "submit_device_info".equals(cmd)) {
            json(ex, "{\"code\":200}");
        } else if (path.equals("/web/app") && "getMoney".equals(cmd)) {
            json(ex, getMoney(form.get("myCode")));
        } else if (path.equals("/web/app") && "queryWXCard".equals(cmd)) {
            json(ex, queryCard(form.get("prepayId"), form.get("transactionId")));
        } else {
            send(ex, 404, "text/plain", "not found");
        }
    }

    private synchronized String newOrder() {
        int tradeNo = nextTradeNo++;
        String prepayId = "wx" + Long.toHexString(random.nextLong() & Long.MAX_VALUE);
        Map<String, String> o = new HashMap<String, String>();
        o.put("tradeNo", String.valueOf(tradeNo));
        o.put("prepayId", prepayId);
        o.put("referer", BASE + "/pay/");
        orders.put(tradeNo, o);
        return "{\"tradeNo\":" + tradeNo + ",\"prepayId\":" + quote(prepayId)
                + ",\"url\":" + quote(BASE + "/pay/page/" + tradeNo)
                + ",\"referer\":" + quote(o.get("referer")) + "}";
    }

    private void payPage(HttpExchange ex, String id) throws IOException {
        String referer = ex.getRequestHeaders().getFirst("Referer");
        String page = null;
        synchronized (this) {
            Map<String, String> o = id.matches("\\d{1,9}") ? orders.get(Integer.valueOf(id)) : null;
            if (o != null) {
                o.put("fetchedReferer", referer == null ? "" : referer);
                if (o.get("referer").equals(referer)) {
                    page = "<html><body><a href=\"weixin://wxpay/bizpayurl?pr=" + o.get("prepayId")
                            + "\">打开微信支付</a></body></html>";
                }
            }
        }
        if (page == null) {
            send(ex, 403, "text/html; charset=UTF-8", "<html><body>403 forbidden</body></html>");
        } else {
            send(ex, 200, "text/html; charset=UTF-8", page);
        }
    }

    private synchronized String getMoney(String myCode) {
        Map<String, String> card = myCode == null ? null : cards.get(myCode);
        if (card == null) {
            return "{\"code\":404,\"desc\":\"卡号不存在\"}";
        }
        return "{\"code\":200,\"data\":" + card.get("money") + "}";
    }

    private synchronized String queryCard(String prepayId, String transactionId) {
        Map<String, String> card = null;
        Map<String, String> o = prepayId == null ? null : orderByPrepayId(prepayId);
        if (o != null && o.containsKey("myCode")) {
            card = cards.get(o.get("myCode"));
        } else if (transactionId != null) {
            card = paidTransactions.get(transactionId);
        }
        if (card == null) {
            return "{\"code\":201,\"desc\":\"订单未支付\"}";
        }
        return "{\"code\":200,\"data\":{\"myCode\":" + quote(card.get("myCode")) + ",\"cardWx\":"
                + quote(card.get("cardWx")) + ",\"money\":" + card.get("money") + "}}";
    }

    private static Map<String, String> parseForm(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        byte[] chunk = new byte[4096];
        for (int n; (n = in.read(chunk)) > 0; ) {
            buf.write(chunk, 0, n);
        }
        Map<String, String> form = new LinkedHashMap<String, String>();
        for (String pair : new String(buf.toByteArray(), "UTF-8").split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            form.put(URLDecoder.decode(k, "UTF-8"), URLDecoder.decode(v, "UTF-8"));
        }
        return form;
    }

    private static String quote(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=UTF-8", body);
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length);
        OutputStream out = ex.getResponseBody();
        out.write(bytes);
        out.close();
    }
}
