// Stand-in for the company's web server, which can't be had here: serves on 127.0.0.1 the calls
// that the app's request classes make (see ../shared/PROJECT.md), with users, customers, projects,
// work types, absence types and holidays from seed.txt and the entries and the clock kept in
// memory as they are posted. JDK only; see the README.
//   java stubs/server/ch/ireport/stub/CompanyServer.java [port] [seed file]
package ch.ireport.stub;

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
import java.time.LocalDate;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

public class CompanyServer {
    static final DateTimeFormatter DATE = DateTimeFormatter.ofPattern("dd.MM.yyyy");
    static final String COOKIE = "IREPORTAUTH";
    static final long SESSION_SECONDS = 7 * 24 * 3600;
    // Erfassungsstatus of a clock record, Validierungsstatus of a new entry
    static final String STARTED = "10", STOPPED = "20", PROVISIONAL = "20";

    final HttpServer http;
    /** Seed rows by kind (user, company, customer, project, worktype, absencetype, holiday). */
    final Map<String, List<Map<String, String>>> seed = new HashMap<>();
    /** Session token to the user's e-mail. */
    final Map<String, String> sessions = new HashMap<>();
    /**
     * Entries and clock records as posted; "_kind" is time, absence, vacation or clock, "_user"
     * the owner's e-mail.
     */
    public final List<Map<String, String>> entries = new ArrayList<>();
    int nextId = 1000;

    public CompanyServer(int port, Path seedFile) throws IOException {
        for (String line : Files.readAllLines(seedFile, StandardCharsets.UTF_8)) {
            if (line.isBlank() || line.startsWith("#")) {
                continue;
            }
            String[] cells = line.split("\\|");
            Map<String, String> row = new LinkedHashMap<>();
            for (String cell : Arrays.copyOfRange(cells, 1, cells.length)) {
                row.put(cell.substring(0, cell.indexOf('=')), cell.substring(cell.indexOf('=') + 1));
            }
            seed.computeIfAbsent(cells[0], kind -> new ArrayList<>()).add(row);
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
    }

    public static void main(String[] args) throws IOException {
        CompanyServer server = new CompanyServer(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                Paths.get(args.length > 1 ? args[1] : "stubs/server/seed.txt"));
        server.start();
        System.out.println("Company server stand-in listening on " + server.url());
    }

    public void start() {
        http.start();
    }

    public void stop() {
        http.stop(0);
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath().replaceAll("/+$", "");
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        Map<String, String> form = form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        String body = null;
        int status = 200;
        synchronized (this) {
            if (path.equals("/Benutzer/Anmelden")) {
                body = login(exchange, form);
            } else {
                Map<String, String> user = sessionUser(exchange);
                body = user == null ? null : answer(exchange, path, query, form, user);
                status = user == null ? 401 : body == null ? 404 : 200;
            }
        }
        if (status != 200) {
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", (body.startsWith("[") || body.startsWith("{") ? "application/json" : "text/plain") + "; charset=utf-8");
        exchange.getResponseHeaders().set("Cache-Control", "no-cache");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    String login(HttpExchange exchange, Map<String, String> form) {
        Map<String, String> user = find("user", row -> row.get("Email").equalsIgnoreCase(form.getOrDefault("Email", ""))
                && row.get("_password").equals(form.get("Passwort")));
        if (user == null) {
            return "-1";
        }
        if (!"true".equals(company(user).get("_active"))) {
            return "-2";
        }
        if (!"true".equals(user.get("_active"))) {
            return "-3";
        }
        String token = UUID.randomUUID().toString().replace("-", "");
        sessions.put(token, user.get("Email"));
        // Stay logged in: a cookie with an expiry; else a session cookie.
        String expires = "true".equals(form.get("AngemeldetBleiben"))
                ? "; Expires=" + DateTimeFormatter.RFC_1123_DATE_TIME.format(ZonedDateTime.now(ZoneOffset.UTC).plusSeconds(SESSION_SECONDS)) : "";
        exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + token + expires + "; Path=/; HttpOnly");
        return "1";
    }

    Map<String, String> sessionUser(HttpExchange exchange) {
        for (String header : exchange.getRequestHeaders().getOrDefault("Cookie", List.of())) {
            for (String cookie : header.split(";")) {
                String[] pair = cookie.trim().split("=", 2);
                if (pair[0].equals(COOKIE) && pair.length == 2 && sessions.containsKey(pair[1])) {
                    String email = sessions.get(pair[1]);
                    return find("user", row -> row.get("Email").equals(email));
                }
            }
        }
        return null;
    }

    /** The answer to an authenticated call, null for an unknown one. */
    String answer(HttpExchange exchange, String path, Map<String, String> query, Map<String, String> form, Map<String, String> user) {
        String email = user.get("Email");
        String companyId = user.get("_company");
        switch (path) {
            case "/Benutzer/UserInfo":
                Map<String, String> info = new LinkedHashMap<>(user);
                info.put("GpsStandortSpeichern", company(user).get("GpsStandortSpeichern"));
                return json(info);
            case "/Benutzer/Abmelden":
                sessions.values().remove(email);
                exchange.getResponseHeaders().add("Set-Cookie", COOKIE + "=; Expires=Thu, 01 Jan 1970 00:00:00 GMT; Path=/");
                return "1";
            case "/Kunde/MeineKunden":
                return array(rows("customer", row -> row.get("_company").equals(companyId)));
            case "/Projekt/MeineProjekte":
                Map<String, String> customer = find("customer", row -> row.get("_company").equals(companyId)
                        && row.get("KundeId").equals(query.get("kundeId")));
                return array(rows("project", row -> customer != null && row.get("KundeId").equals(customer.get("KundeId"))));
            case "/Leistungsart/MeineLeistungsarten":
                return array(rows("worktype", row -> row.get("ProjektId").equals(query.get("projektId"))
                        && projectOf(companyId, row.get("ProjektId")) != null));
            case "/Abwesenheit/MeineAbwesenheitsarten":
                return array(rows("absencetype", row -> row.get("_company").equals(companyId)));
            case "/Home/TagesansichtAktuellerBenutzer":
                return dayView(user, LocalDate.parse(query.get("datumString"), DATE));
            case "/Zeiterfassung/Hinzufuegen":
                return saveTime(user, form);
            case "/Zeiterfassung/Loeschen":
                return ok("true".equals(user.get("DarfLeistungenLoeschen")) && entries.remove(own(email, "time", "LeistungId", form.get("LeistungId"))));
            case "/Abwesenheit/Hinzufuegen":
                return insert(email, "absence", "AbwesenheitId", form);
            case "/Ferien/Hinzufuegen":
                return insert(email, "vacation", "FerienId", form);
            case "/Abwesenheit/Bearbeiten":
                return update(own(email, "absence", "Hash", form.get("Hash")), form);
            case "/Ferien/Bearbeiten":
                return update(own(email, "vacation", "Hash", form.get("Hash")), form);
            case "/Abwesenheit/Loeschen":
                return ok(entries.remove(own(email, "absence", "Hash", form.get("Hash"))));
            case "/Ferien/Loeschen":
                return ok(entries.remove(own(email, "vacation", "Hash", form.get("Hash"))));
            case "/Zeiterfassung/GetClock":
                return array(clock(email));
            case "/Zeiterfassung/StartClock":
                return startClock(user, form);
            case "/Zeiterfassung/StopClock":
                return stopClock(email, form);
            case "/Zeiterfassung/SaveClock":
                return saveClock(email, form);
            case "/Zeiterfassung/ResumeClock":
                return resumeClock(email, form);
            case "/Zeiterfassung/ListeLoeschen":
                List<Map<String, String>> records = records(email, form.get("LeistungIds"));
                return ok(!records.isEmpty() && entries.removeAll(records));
            default:
                return null;
        }
    }

    String dayView(Map<String, String> user, LocalDate day) {
        String email = user.get("Email");
        return "{\"LeistungList\":" + array(entriesOn(email, "time", day))
                + ",\"AbwesenheitList\":" + array(entriesOn(email, "absence", day))
                + ",\"FerienList\":" + array(entriesOn(email, "vacation", day))
                + ",\"FeiertagList\":" + array(rows("holiday", row -> row.get("_company").equals(user.get("_company"))
                        && LocalDate.parse(row.get("Datum"), DATE).equals(day))) + "}";
    }

    List<Map<String, String>> entriesOn(String email, String kind, LocalDate day) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> entry : entries) {
            if (entry.get("_user").equals(email) && entry.get("_kind").equals(kind)
                    && !LocalDate.parse(entry.get("DatumVon"), DATE).isAfter(day)
                    && !LocalDate.parse(entry.get("DatumBis"), DATE).isBefore(day)) {
                result.add(entry);
            }
        }
        return result;
    }

    /** LeistungId 0 creates a time entry, any other updates that entry; each by the user's right. */
    String saveTime(Map<String, String> user, Map<String, String> form) {
        if (!validDates(form)) {
            return "0";
        }
        if ("0".equals(form.get("LeistungId"))) {
            return "true".equals(user.get("DarfLeistungenManuellErfassen")) ? insert(user.get("Email"), "time", "LeistungId", form) : "0";
        }
        Map<String, String> entry = own(user.get("Email"), "time", "LeistungId", form.get("LeistungId"));
        return "true".equals(user.get("DarfLeistungBearbeiten")) ? update(entry, form) : "0";
    }

    String insert(String email, String kind, String idKey, Map<String, String> form) {
        if (!validDates(form)) {
            return "0";
        }
        Map<String, String> entry = new LinkedHashMap<>(form);
        entry.put("_kind", kind);
        entry.put("_user", email);
        entry.put(idKey, String.valueOf(nextId++));
        entry.put("Hash", "h" + UUID.randomUUID().toString().replace("-", ""));
        entries.add(entry);
        return "1";
    }

    /** Only a provisional entry changes; its ids and hash stay. */
    String update(Map<String, String> entry, Map<String, String> form) {
        if (entry == null || !PROVISIONAL.equals(entry.get("Validierungsstatus")) || !validDates(form)) {
            return "0";
        }
        for (Map.Entry<String, String> field : form.entrySet()) {
            if (!field.getKey().endsWith("Id") && !field.getKey().equals("Hash")) {
                entry.put(field.getKey(), field.getValue());
            }
        }
        return "1";
    }

    static boolean validDates(Map<String, String> form) {
        try {
            return !LocalDate.parse(form.get("DatumBis"), DATE).isBefore(LocalDate.parse(form.get("DatumVon"), DATE));
        } catch (RuntimeException e) {
            return false;
        }
    }

    Map<String, String> own(String email, String kind, String key, String value) {
        for (Map<String, String> entry : entries) {
            if (entry.get("_user").equals(email) && entry.get("_kind").equals(kind) && entry.get(key).equals(value)) {
                return entry;
            }
        }
        return null;
    }

    List<Map<String, String>> clock(String email) {
        List<Map<String, String>> records = new ArrayList<>();
        for (Map<String, String> entry : entries) {
            if (entry.get("_user").equals(email) && entry.get("_kind").equals("clock")) {
                records.add(entry);
            }
        }
        return records;
    }

    List<Map<String, String>> records(String email, String ids) {
        List<String> wanted = Arrays.asList(String.valueOf(ids).split(","));
        List<Map<String, String>> records = new ArrayList<>();
        for (Map<String, String> record : clock(email)) {
            if (wanted.contains(record.get("LeistungId"))) {
                records.add(record);
            }
        }
        return records;
    }

    /** A new clock on the user's work type, unless one is open already. */
    String startClock(Map<String, String> user, Map<String, String> form) {
        Map<String, String> workType = find("worktype", row -> row.get("PmLaId").equals(form.get("PmLaId")));
        Map<String, String> project = workType == null ? null : projectOf(user.get("_company"), workType.get("ProjektId"));
        String[] moment = String.valueOf(form.get("Startdatum")).split(" ");
        if (project == null || !clock(user.get("Email")).isEmpty() || moment.length != 2) {
            return "-1";
        }
        Map<String, String> customer = find("customer", row -> row.get("KundeId").equals(project.get("KundeId")));
        Map<String, String> record = new LinkedHashMap<>();
        record.put("_kind", "clock");
        record.put("_user", user.get("Email"));
        record.put("LeistungId", String.valueOf(nextId++));
        record.put("Datum", moment[0]);
        record.put("ZeitVon", moment[1]);
        record.put("KundeId", customer.get("KundeId"));
        record.put("Kunde", "true".equals(customer.get("IstJuristischePerson")) ? customer.get("Vorname") + " " + customer.get("Name") : customer.get("Name"));
        record.put("ProjektId", project.get("ProjektId"));
        record.put("Projekt", project.get("Name"));
        record.put("PmLaId", workType.get("PmLaId"));
        record.put("PmLa", workType.get("Name"));
        record.put("IstFavorit", form.get("IstFavorit"));
        record.put("Latitude", form.get("Latitude"));
        record.put("Longitude", form.get("Longitude"));
        record.put("Erfassungsstatus", STARTED);
        entries.add(record);
        return record.get("LeistungId");
    }

    /** Stops a running clock; one that ran over midnight is split into a record per day. */
    String stopClock(String email, Map<String, String> form) {
        List<Map<String, String>> records = records(email, form.get("LeistungId"));
        String[] moment = String.valueOf(form.get("Enddatum")).split(" ");
        if (records.isEmpty() || !records.get(0).get("Erfassungsstatus").equals(STARTED) || moment.length != 2) {
            return "-1";
        }
        Map<String, String> record = records.get(0);
        LocalDate start = LocalDate.parse(record.get("Datum"), DATE);
        LocalDate end = LocalDate.parse(moment[0], DATE);
        if (end.isBefore(start)) {
            return "-1";
        }
        record.put("Erfassungsstatus", STOPPED);
        record.put("ZeitBis", end.equals(start) ? moment[1] : "24:00");
        // A record of a later day runs from midnight: it has no start time.
        for (LocalDate day = start.plusDays(1); !day.isAfter(end); day = day.plusDays(1)) {
            Map<String, String> next = new LinkedHashMap<>(record);
            next.put("LeistungId", String.valueOf(nextId++));
            next.put("Datum", day.format(DATE));
            next.remove("ZeitVon");
            next.put("ZeitBis", day.equals(end) ? moment[1] : "24:00");
            entries.add(next);
            records.add(next);
        }
        return array(records);
    }

    /** The records become provisional time entries of their days; the overtime goes to the first. */
    String saveClock(String email, Map<String, String> form) {
        List<Map<String, String>> records = records(email, form.get("LeistungIds"));
        if (records.isEmpty() || !records.get(0).get("Erfassungsstatus").equals(STOPPED)) {
            return "0";
        }
        for (Map<String, String> record : records) {
            record.put("_kind", "time");
            record.put("DatumVon", record.get("Datum"));
            record.put("DatumBis", record.get("Datum"));
            record.put("ProjektmitarbeiterLeistungsartId", record.remove("PmLaId"));
            record.put("Leistungsart", record.remove("PmLa"));
            record.put("Dauer", "00:00");
            record.put("AngeordneteUeberzeit", record == records.get(0) ? form.get("AngeordneteUeberzeit") : "00:00");
            record.put("Bemerkung", form.get("Bemerkung"));
            record.put("Validierungsstatus", PROVISIONAL);
            record.put("Hash", "h" + UUID.randomUUID().toString().replace("-", ""));
            record.remove("Erfassungsstatus");
            record.remove("Datum");
        }
        return "1";
    }

    /** The first record runs again from its start; the record of a later day goes. */
    String resumeClock(String email, Map<String, String> form) {
        List<Map<String, String>> records = records(email, form.get("LeistungIds"));
        if (records.isEmpty() || !records.get(0).get("Erfassungsstatus").equals(STOPPED)) {
            return "0";
        }
        records.get(0).put("Erfassungsstatus", STARTED);
        records.get(0).remove("ZeitBis");
        entries.removeAll(records.subList(1, records.size()));
        return "1";
    }

    Map<String, String> company(Map<String, String> user) {
        return find("company", row -> row.get("_id").equals(user.get("_company")));
    }

    Map<String, String> projectOf(String companyId, String projectId) {
        Map<String, String> project = find("project", row -> row.get("ProjektId").equals(projectId));
        return project != null && find("customer", row -> row.get("KundeId").equals(project.get("KundeId"))
                && row.get("_company").equals(companyId)) != null ? project : null;
    }

    List<Map<String, String>> rows(String kind, Predicate<Map<String, String>> filter) {
        List<Map<String, String>> result = new ArrayList<>();
        for (Map<String, String> row : seed.getOrDefault(kind, List.of())) {
            if (filter.test(row)) {
                result.add(row);
            }
        }
        return result;
    }

    Map<String, String> find(String kind, Predicate<Map<String, String>> filter) {
        List<Map<String, String>> found = rows(kind, filter);
        return found.isEmpty() ? null : found.get(0);
    }

    static String ok(boolean done) {
        return done ? "1" : "0";
    }

    static Map<String, String> form(String encoded) {
        Map<String, String> fields = new LinkedHashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] parts = pair.split("=", 2);
                fields.put(URLDecoder.decode(parts[0], StandardCharsets.UTF_8),
                        parts.length > 1 ? URLDecoder.decode(parts[1], StandardCharsets.UTF_8) : "");
            }
        }
        return fields;
    }

    static String array(List<Map<String, String>> rows) {
        List<String> objects = new ArrayList<>();
        for (Map<String, String> row : rows) {
            objects.add(json(row));
        }
        return "[" + String.join(",", objects) + "]";
    }

    /**
     * A row as the app's models read it: dates as "/Date(ms)/" (noon UTC of the day), times and
     * durations as {"Hours","Minutes","Seconds"}, numbers with a dot, booleans; "_" keys are the
     * stand-in's own.
     */
    static String json(Map<String, String> row) {
        List<String> fields = new ArrayList<>();
        for (Map.Entry<String, String> field : row.entrySet()) {
            String key = field.getKey();
            String value = field.getValue() == null ? "" : field.getValue();
            if (key.startsWith("_") || value.isEmpty() && key.matches("Datum.*|Zeit.*|Dauer|AngeordneteUeberzeit|Projekt(beginn|ende)")) {
                continue;
            }
            String json;
            if (key.matches("Datum.*|Projektbeginn|Projektende")) {
                json = "\"/Date(" + LocalDate.parse(value, DATE).atTime(12, 0).toInstant(ZoneOffset.UTC).toEpochMilli() + ")/\"";
            } else if (key.matches("Zeit(Von|Bis)|Dauer|AngeordneteUeberzeit")) {
                String[] parts = (value + ":0:0").split(":");
                json = "{\"Hours\":" + Integer.parseInt(parts[0]) + ",\"Minutes\":" + Integer.parseInt(parts[1])
                        + ",\"Seconds\":" + Integer.parseInt(parts[2]) + "}";
            } else if (key.matches("Latitude|Longitude") && value.matches("-?\\d+([.,]\\d+)?(E-?\\d+)?")) {
                json = value.replace(',', '.');
            } else if (value.matches("-?(0|[1-9]\\d*)(\\.\\d+)?|true|false")) {
                json = value;
            } else {
                json = "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r") + "\"";
            }
            fields.add("\"" + key + "\":" + json);
        }
        return "{" + String.join(",", fields) + "}";
    }
}
