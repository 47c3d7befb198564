/*
 * Stand-in for the company's dispatch web service (Service.asmx, namespace http://tempuri.org/),
 * which cannot be had here. One file, JDK only, started with
 *
 *     java stubs/server/DispatchServer.java <port> <data file>
 *
 * It keeps companies, drivers, the queue of active drivers and the jobs in memory, seeded from the
 * data file, and answers every SOAP method the way the app reads it: the ...Result element holds a
 * small XML document as text. Status numbers are those of the app's Utils.Status and
 * Utils.JobStatus. The strCode values the app sends are not checked.
 *
 * The dispatcher's side is two plain HTTP requests:
 *     POST /<company>/dispatch/job?addressName=&address1=&comments=&customerType=&telephone1=
 *     POST /<company>/dispatch/cancel?driver=<id>
 */

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;

public class DispatchServer {

    // Utils.Status
    static final int ACTIVE = 1, INACTIVE = 2, BUSY = 3, ASSIGNED = 7, ACCEPTED = 8, POSITIVE = 9;
    // Utils.JobStatus
    static final int ACCEPT = 1, HAND_BACK = 2, JOB_POSITIVE = 3, FINISH = 4;

    static final String ENV = "http://schemas.xmlsoap.org/soap/envelope/";
    static final DateTimeFormatter CREATED = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");

    static class Job {
        String created, status, addressName, address1, comments, customerType, telephone;
        int calls;
    }

    static class Driver {
        int id, status = INACTIVE;
        String user, password, lat, lon;
        Job job;
        List<Job> jobs = new ArrayList<>();
    }

    static class Company {
        String id, name;
        String[] labels;
        Map<Integer, Driver> drivers = new LinkedHashMap<>();
        List<Driver> queue = new ArrayList<>();
        Deque<Job> waiting = new ArrayDeque<>();
    }

    private final Map<String, Company> companies = new LinkedHashMap<>();
    private HttpServer server;

    public static void main(String[] args) throws IOException {
        DispatchServer dispatch = new DispatchServer();
        dispatch.load(args[1]);
        dispatch.server = HttpServer.create(
                new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        dispatch.server.createContext("/", dispatch::handle);
        dispatch.server.start();
        System.out.println("Dispatch stand-in listening on port " + dispatch.server.getAddress().getPort());
    }

    /*
     * Seed lines, "|" between fields, # for comments:
     * company|id|name|Active|Problems|Recess|Busy labels; driver|company|id|user name|password;
     * job|company|driver|created yyyy-MM-dd HH:mm|Completed, Negative or Cancelled|address name|
     * address|comments|customer type
     */
    void load(String file) throws IOException {
        for (String line : Files.readAllLines(Paths.get(file), StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] f = line.split("\\|", -1);
            if (f[0].equals("company")) {
                Company c = new Company();
                c.id = f[1];
                c.name = f[2];
                c.labels = new String[] { f[3], f[4], f[5], f[6] };
                companies.put(c.id, c);
            } else if (f[0].equals("driver")) {
                Driver d = new Driver();
                d.id = Integer.parseInt(f[2]);
                d.user = f[3];
                d.password = f[4];
                companies.get(f[1]).drivers.put(d.id, d);
            } else if (f[0].equals("job")) {
                Job j = new Job();
                j.created = f[3];
                j.status = f[4];
                j.addressName = f[5];
                j.address1 = f[6];
                j.comments = f[7];
                j.customerType = f[8];
                companies.get(f[1]).drivers.get(Integer.parseInt(f[2])).jobs.add(j);
            }
        }
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String[] parts = path.split("/");
        boolean soap = !path.contains("/dispatch/");
        String reply;
        int code = 200;
        try {
            if (soap) {
                Element request = soapRequest(exchange.getRequestBody());
                String method = request.getLocalName();
                String result = method.equals("GetCompanyList")
                        ? companyList(exchange) : answer(company(parts), method, params(request));
                reply = envelope("<" + method + "Response xmlns=\"http://tempuri.org/\"><" + method
                        + "Result>" + esc(result) + "</" + method + "Result></" + method + "Response>");
            } else {
                reply = dispatcher(company(parts), parts[3], query(exchange.getRequestURI().getRawQuery()));
            }
        } catch (Exception e) {
            code = 500;
            reply = soap ? envelope("<soap:Fault><faultcode>soap:Server</faultcode><faultstring>"
                    + esc(String.valueOf(e.getMessage())) + "</faultstring></soap:Fault>")
                    : String.valueOf(e.getMessage());
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type",
                (soap ? "text/xml" : "text/plain") + "; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String answer(Company c, String method, Map<String, String> p) {
        offerJobs(c);
        Driver d = p.containsKey("intDriver") ? c.drivers.get(Integer.parseInt(p.get("intDriver"))) : null;
        if (d == null && p.containsKey("intDriver") && !method.equals("UpdateDriverStatus")) {
            throw new IllegalArgumentException("Unknown driver " + p.get("intDriver"));
        }
        switch (method) {
            case "Login":
                for (Driver driver : c.drivers.values()) {
                    if (driver.user.equals(p.get("username")) && driver.password.equals(p.get("password"))) {
                        setStatus(c, driver, ACTIVE);
                        return table(el("intDriver", "" + driver.id));
                    }
                }
                return table(el("intDriver", "0"));
            case "GetDriverStatusCodes":
                return table(el("Active", c.labels[0]) + el("Problems", c.labels[1])
                        + el("Recess", c.labels[2]) + el("Busy", c.labels[3]));
            case "UpdateDriverStatus":
                if (d == null) {
                    return el("Result", "Unknown Driver");
                }
                setStatus(c, d, Integer.parseInt(p.get("intDriverStatus")));
                return el("Result", "Status Updated");
            case "AutoUpdate":
                d.lat = p.get("latitude");
                d.lon = p.get("longitude");
                String today = LocalDateTime.now().format(CREATED).substring(0, 10);
                long completed = d.jobs.stream()
                        .filter(j -> j.created.startsWith(today) && j.status.equals("Completed")).count();
                return table(el("fkDriverStatus", "" + d.status)
                        + el("queuePossition", "" + (c.queue.indexOf(d) + 1))
                        + el("queueTotal", "" + c.queue.size()) + el("completedJobs", "" + completed));
            case "UpdateJobStatus":
                return jobStatus(c, d, Integer.parseInt(p.get("intJobStatus")));
            case "CallCustomer":
                if (d.job == null) {
                    return table(el("intDriver", "0"));
                }
                d.job.calls++;
                return table(el("intDriver", "" + d.id));
            case "GetJobsReport":
                StringBuilder jobs = new StringBuilder("<NewDataSet>");
                for (Job j : d.jobs) {
                    if (j.created.startsWith(p.get("strDate"))) {
                        jobs.append("<Jobs>").append(el("AddressName", j.addressName))
                                .append(el("Address1", j.address1)).append(el("Comments", j.comments))
                                .append(el("JobStatus", j.status)).append(el("Created", j.created))
                                .append(el("CustomerType", j.customerType)).append("</Jobs>");
                    }
                }
                return jobs.append("</NewDataSet>").toString();
            case "Logout":
                setStatus(c, d, INACTIVE);
                return el("Result", "Logged Out");
            default:
                throw new IllegalArgumentException("Unknown method " + method);
        }
    }

    /*
     * A job status from the driver. Accepting answers the job's details and no driver status.
     */
    String jobStatus(Company c, Driver d, int jobStatus) {
        Job j = d.job;
        if (j == null) {
            return table(el("fkDriverStatus", "" + d.status));
        }
        switch (jobStatus) {
            case ACCEPT:
                d.status = ACCEPTED;
                return table(el("addressName", j.addressName) + el("address1", j.address1)
                        + el("comments", j.comments) + el("customerType", j.customerType)
                        + el("telephone1", j.telephone));
            case HAND_BACK:
                d.job = null;
                c.waiting.addFirst(j);
                d.status = BUSY;
                break;
            case JOB_POSITIVE:
                d.status = POSITIVE;
                break;
            case FINISH:
                close(c, d, "Completed");
                break;
            default:
                throw new IllegalArgumentException("Unknown job status " + jobStatus);
        }
        return table(el("fkDriverStatus", "" + d.status));
    }

    String dispatcher(Company c, String action, Map<String, String> q) {
        if (action.equals("job")) {
            Job j = new Job();
            j.addressName = q.getOrDefault("addressName", "");
            j.address1 = q.getOrDefault("address1", "");
            j.comments = q.getOrDefault("comments", "");
            j.customerType = q.getOrDefault("customerType", "");
            j.telephone = q.getOrDefault("telephone1", "");
            c.waiting.add(j);
            offerJobs(c);
            return c.waiting.contains(j) ? "Job waiting" : "Job offered";
        }
        Driver d = c.drivers.get(Integer.parseInt(q.get("driver")));
        if (action.equals("cancel") && d != null && d.job != null) {
            close(c, d, "Cancelled");
            return "Job cancelled";
        }
        throw new IllegalArgumentException("Nothing to do");
    }

    // The first active driver in the queue is offered the first waiting job.
    void offerJobs(Company c) {
        while (!c.waiting.isEmpty() && !c.queue.isEmpty()) {
            Driver d = c.queue.remove(0);
            d.job = c.waiting.poll();
            d.status = ASSIGNED;
        }
    }

    void close(Company c, Driver d, String outcome) {
        d.job.status = outcome;
        d.job.created = LocalDateTime.now().format(CREATED);
        d.jobs.add(d.job);
        d.job = null;
        setStatus(c, d, ACTIVE);
    }

    // Becoming active puts the driver at the end of the queue; any other status takes them out.
    void setStatus(Company c, Driver d, int status) {
        d.status = status;
        c.queue.remove(d);
        if (status == ACTIVE) {
            c.queue.add(d);
        }
    }

    String companyList(HttpExchange exchange) {
        StringBuilder list = new StringBuilder("<NewDataSet>");
        for (Company c : companies.values()) {
            list.append("<Table>").append(el("companyName", c.name)).append(el("WebServiceURL",
                    "http://localhost:" + server.getAddress().getPort() + "/" + c.id + "/Service.asmx"))
                    .append("</Table>");
        }
        return list.append("</NewDataSet>").toString();
    }

    Company company(String[] parts) {
        Company c = parts.length > 1 ? companies.get(parts[1]) : null;
        if (c == null) {
            throw new IllegalArgumentException("Unknown company");
        }
        return c;
    }

    static Element soapRequest(InputStream in) throws Exception {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Node body = factory.newDocumentBuilder().parse(in).getElementsByTagNameNS(ENV, "Body").item(0);
        for (Node n = body.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Empty SOAP body");
    }

    static Map<String, String> params(Element request) {
        Map<String, String> params = new HashMap<>();
        for (Node n = request.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                params.put(n.getLocalName(), n.getTextContent());
            }
        }
        return params;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> query = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static String envelope(String body) {
        return "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"" + ENV
                + "\"><soap:Body>" + body + "</soap:Body></soap:Envelope>";
    }

    static String table(String fields) {
        return "<NewDataSet><Table>" + fields + "</Table></NewDataSet>";
    }

    // An empty value is written as an empty element.
    static String el(String name, String value) {
        return value == null || value.isEmpty() ? "<" + name + " />" : "<" + name + ">" + esc(value) + "</" + name + ">";
    }

    static String esc(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
