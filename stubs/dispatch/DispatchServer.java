// A stand-in for the taxi dispatch server and the list of taxi services, which can't be had here.
// It keeps services, drivers, free queries and each driver's own query in memory, seeded from
// stubs/dispatch.txt, and answers the app's calls (windows-1251 text) from that state.
// Start it on its own: java stubs/dispatch/DispatchServer.java PORT [DATA_FILE]
package dispatch;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

public class DispatchServer
{
    public static class Query
    {
        public int id, channel, sum, status, arrival_time;
        public String address, text, tariff;
        public boolean hourly, cashless, discount;
    }

    public static class Driver
    {
        public String service, code, hash, street = "", coords = "";
        public int min_km, min_price, km_price, wait_price, debt, channel;
        public boolean on_shift, on_break;
        public Query own;
        public List<String> messages = new ArrayList<>();
        public List<String> sent = new ArrayList<>();
        public List<Query> done = new ArrayList<>();
    }

    public final Map<String, String> services = new LinkedHashMap<>();
    public final List<Driver> drivers = new ArrayList<>();
    public final Map<String, List<Query>> free_queries = new HashMap<>();
    private final HttpServer server;

    public DispatchServer(int port, String data_file) throws IOException
    {
        for (String line : Files.readAllLines(Paths.get(data_file), StandardCharsets.UTF_8))
        {
            String[] f = line.split("\\|");
            if (f[0].equals("service"))
            {
                services.put(f[1], f[2]);
                free_queries.put(f[1], new ArrayList<>());
            }
            else if (f[0].equals("driver"))
            {
                Driver d = new Driver();
                d.service = f[1];
                d.code = f[2];
                d.hash = f[3];
                d.min_km = Integer.parseInt(f[4]);
                d.min_price = Integer.parseInt(f[5]);
                d.km_price = Integer.parseInt(f[6]);
                d.wait_price = Integer.parseInt(f[7]);
                d.debt = Integer.parseInt(f[8]);
                d.channel = Integer.parseInt(f[9]);
                d.on_shift = f[10].equals("1");
                drivers.add(d);
            }
            else if (f[0].equals("query"))
            {
                add_free_query(f[1], Integer.parseInt(f[2]), Integer.parseInt(f[3]), f[4], f[5], Integer.parseInt(f[6]), f[7], f[8].equals("1"));
            }
        }
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException
    {
        DispatchServer s = new DispatchServer(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/dispatch.txt");
        System.out.println("Dispatch stand-in on " + s.address());
    }

    public String address()
    {
        return server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop()
    {
        server.stop(0);
    }

    // the dispatcher's side
    public synchronized Query add_free_query(String service, int id, int channel, String address, String text, int sum, String tariff, boolean hourly)
    {
        Query q = new Query();
        q.id = id;
        q.channel = channel;
        q.address = address;
        q.text = text;
        q.sum = sum;
        q.tariff = tariff;
        q.hourly = hourly;
        free_queries.get(service).add(q);
        return q;
    }

    public synchronized void queue_message(String code, String message)
    {
        driver_by_code(code).messages.add(message);
    }

    public synchronized Driver driver_by_code(String code)
    {
        for (Driver d : drivers)
        {
            if (d.code.equals(code))
            {
                return d;
            }
        }
        return null;
    }

    private synchronized void handle(HttpExchange ex) throws IOException
    {
        String path = ex.getRequestURI().getPath();
        Map<String, String> p = new HashMap<>();
        String raw = ex.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&"))
        {
            int eq = pair.indexOf('=');
            p.put(eq < 0 ? pair : pair.substring(0, eq), eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        String answer;
        if (path.equals("/_list_clients.php"))
        {
            StringBuilder sb = new StringBuilder();
            services.forEach((id, name) -> sb.append(name).append("_____").append(address()).append('/').append(id).append("#####"));
            answer = sb.toString();
        }
        else
        {
            String[] parts = path.split("/");
            String service = parts.length > 1 ? parts[1] : "";
            answer = parts.length > 2 && parts[2].equals("gethash") ? get_hash(service, p.get("code")) : answer(service, p);
        }
        byte[] body = answer.getBytes("windows-1251");
        ex.sendResponseHeaders(200, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody())
        {
            out.write(body);
        }
    }

    private String get_hash(String service, String code)
    {
        Driver d = driver(service, x -> x.code.equals(code));
        return d == null ? "" : d.hash;
    }

    private Driver driver(String service, Predicate<Driver> match)
    {
        for (Driver d : drivers)
        {
            if (d.service.equals(service) && match.test(d))
            {
                return d;
            }
        }
        return null;
    }

    private String answer(String service, Map<String, String> p)
    {
        String hash = p.getOrDefault("inet_hash", "");
        Driver d = driver(service, x -> x.hash.equals(hash));
        if (d == null)
        {
            return p.containsKey("getparamall") ? "ERROR: not found driver" : "";
        }
        if (p.containsKey("getparamall"))
        {
            return d.min_km + "###" + d.min_price + "###" + d.km_price + "###" + d.wait_price;
        }
        if (p.containsKey("getbalance"))
        {
            return Integer.toString(d.debt);
        }
        if (p.containsKey("getbreak"))
        {
            return d.on_break ? "1" : "0";
        }
        if (p.containsKey("info2"))
        {
            return info(d, p);
        }
        if (p.containsKey("infoquery2"))
        {
            Query q = free_query(d.service, p.get("id_query"));
            return q == null ? "" : (d.on_shift ? "1" : "0") + query_text(q);
        }
        if (p.containsKey("set_status"))
        {
            return set_status(d, p) ? "OK" : "";
        }
        return "";
    }

    private String info(Driver d, Map<String, String> p)
    {
        d.coords = p.getOrDefault("coords", "");
        StringBuilder sb = new StringBuilder();
        sb.append(d.own == null ? '0' : '1').append(d.on_shift ? '1' : '0');
        if (d.own == null)
        {
            for (Query q : free_queries.get(d.service))
            {
                if (!p.containsKey("mychannel") || q.channel == d.channel)
                {
                    sb.append(q.id).append('|').append(q.address).append('|').append(q.text).append("###");
                }
            }
        }
        else
        {
            sb.append(d.own.status).append(query_text(d.own)).append(d.own.tariff.isEmpty() ? "" : " {" + d.own.tariff + "}").append("\nСтатус: ").append(status_name(d.own.status)).append('\n');
        }
        if (!d.messages.isEmpty())
        {
            // the app drops the last character before '>'
            sb.append('<').append(d.messages.remove(0)).append("\n>");
        }
        return sb.toString();
    }

    private static String query_text(Query q)
    {
        return q.address + " - " + q.text + (q.hourly ? " (почасовая)" : "") + "\nСумма - " + q.sum + " руб.";
    }

    private static String status_name(int status)
    {
        switch (status)
        {
            case 12: return "Назначена";
            case 27: return "Подтверждена";
            case 10: return "На месте";
            case 13: return "Повторный звонок";
            default: return "С клиентом";
        }
    }

    private Query free_query(String service, String id)
    {
        for (Query q : free_queries.get(service))
        {
            if (Integer.toString(q.id).equals(id))
            {
                return q;
            }
        }
        return null;
    }

    private boolean set_status(Driver d, Map<String, String> p)
    {
        int status = Integer.parseInt(p.get("set_status"));
        Query own = d.own;
        switch (status)
        {
            case 1000:
                d.on_shift = true;
                return true;
            case 100:
                Query q = free_query(d.service, p.get("id_query"));
                if (q == null || own != null || !d.on_shift)
                {
                    return false;
                }
                free_queries.get(d.service).remove(q);
                q.status = 12;
                d.own = q;
                return true;
            case 104:
                return move(own, 27, 12);
            case 2004:
                if (own == null || (own.status != 12 && own.status != 27))
                {
                    return false;
                }
                own.arrival_time = Integer.parseInt(p.get("time"));
                return true;
            case 6:
                return move(own, 10, 12, 27);
            case 102:
                return move(own, 13, 10, 13);
            case 5:
                return move(own, 14, 10, 13);
            case 103:
                if (own == null || own.status == 14)
                {
                    return false;
                }
                d.own = null;
                return true;
            case 101:
                if (own == null || own.status != 14)
                {
                    return false;
                }
                own.sum = Integer.parseInt(p.get("summ"));
                own.cashless = p.containsKey("id_type");
                own.discount = p.containsKey("id_discount");
                d.done.add(own);
                d.own = null;
                return true;
            case 1002:
                if (own != null)
                {
                    return false;
                }
                d.own = new Query();
                d.own.address = "Свой заказ";
                d.own.text = d.street;
                d.own.status = 14;
                d.own.tariff = d.min_km + "." + d.min_price + "." + d.km_price + "." + d.wait_price + ".0.0.0";
                return true;
            case 1001:
            case 1003:
                d.sent.add(status == 1003 ? "Помощь" : p.get("strname"));
                return true;
            case 2003:
                d.street = p.get("strname");
                return true;
            case 2001:
            case 2002:
                d.on_break = status == 2001;
                return true;
            default:
                return false;
        }
    }

    private static boolean move(Query own, int to, int... from)
    {
        for (int status : from)
        {
            if (own != null && own.status == status)
            {
                own.status = to;
                return true;
            }
        }
        return false;
    }
}
