/*
 * TEST ONLY: a stand-in for the native SandhyaCore library (libSandhyaCore.so). It is NOT the real
 * calendar engine and never ships in the app. The JNI shim in stubs/sandhya-core forwards
 * NativeEngine.nativeRequest's bytes to handle() below; the answers are computed from the request
 * (contract: ENGINE.md) with java.time and org.json only:
 *   - sunrise, solar noon and sunset from the NOAA solar-position formulas;
 *   - the lunar day (tithi 1..30) from the MEAN lunation, at sunrise (at solar noon when the sun
 *     does not rise); a day holds the tithis entered since the previous day's reference instant,
 *     so each tithi falls on exactly one day;
 *   - the amanta lunar month from the sun's sidereal sign at the mean new moon (0 = leap month);
 *   - events from the catalog given to "initialize" (assets/gaurabda-events.json).
 */
package link.gaudiya.sandhya.stub;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import org.json.JSONArray;
import org.json.JSONObject;

public final class SandhyaCoreStandIn {
    private static final int SCHEMA_VERSION = 1;
    private static final int MIN_YEAR = 1800, MAX_YEAR = 2199;
    private static final double DAY_SECONDS = 86_400, MINUTE = 60;
    /** Sun's centre altitude at rising and setting: refraction plus semi-diameter. */
    private static final double HORIZON_ALTITUDE_DEG = -0.833;
    private static final double SYNODIC_MONTH_DAYS = 29.530588853;
    /** A mean new moon: 2000-01-06T18:14Z. */
    private static final double NEW_MOON_EPOCH = 947_182_440;
    private static final int TITHIS_PER_MONTH = 30;
    /** Lahiri ayanamsha at J2000 and its yearly growth, for the sidereal sign of the sun. */
    private static final double AYANAMSHA_J2000_DEG = 23.853, AYANAMSHA_DEG_PER_YEAR = 0.013969;
    /** Each practice window reaches this far before and after the practice time. */
    private static final double PRACTICE_HALF_WINDOW_MINUTES = 24;
    private static final double BRAHMA_START_MINUTES = 96, BRAHMA_END_MINUTES = 48;
    private static final double PARANA_DAYLIGHT_FRACTION = 1.0 / 3;
    private static final String PARANA_FAST_TYPE = "ekadashi";
    private static final int HORIZON_DAYS = 30, PENDING_REQUEST_LIMIT = 60;
    private static final double NOTIFY_BEFORE_MINUTES = 15;
    private static final int PREVIOUS_DAY_REMINDER_HOUR = 18;
    /** Festival reminder title and body prefixes: previous day, brahma muhurta, parana start. */
    private static final String[][] REMINDER_WORDS_RU = {{"Завтра: ", ""},
        {"Сегодня: ", "Брахма-мухурта "}, {"Парана: ", "Выход из поста "}};
    private static final String[][] REMINDER_WORDS_EN = {{"Tomorrow: ", ""},
        {"Today: ", "Brahma muhurta "}, {"Parana: ", "Break the fast "}};
    private static final DateTimeFormatter CLOCK = DateTimeFormatter.ofPattern("HH:mm");
    private static final String[][] PRESETS = {
        // en name, ru name, latitude, longitude, zone
        {"Mayapur", "Маяпур", "23.4231", "88.3884", "Asia/Kolkata"},
        {"Vrindavan", "Вриндаван", "27.5650", "77.6593", "Asia/Kolkata"},
        {"Moscow", "Москва", "55.7558", "37.6173", "Europe/Moscow"},
        {"Saint Petersburg", "Санкт-Петербург", "59.9386", "30.3141", "Europe/Moscow"},
        {"Murmansk", "Мурманск", "68.9707", "33.0749", "Europe/Moscow"},
        {"New York", "Нью-Йорк", "40.7128", "-74.0060", "America/New_York"},
    };

    /** The catalog's definitions, kept by "initialize". */
    private static volatile JSONArray definitions;

    private SandhyaCoreStandIn() {}

    private static final class Failure extends RuntimeException {
        private static final long serialVersionUID = 1L;

        Failure(String code) { super(code, null, false, false); }
    }

    private record Place(JSONObject json, double latitude, double longitude, ZoneId zone) {}

    /** Epoch seconds; sunrise and sunset are NaN when the sun does not rise or set. */
    private record Sun(double sunrise, double noon, double sunset) {
        boolean available() { return !Double.isNaN(sunrise) && !Double.isNaN(sunset); }
        double reference() { return Double.isNaN(sunrise) ? noon : sunrise; }
        double paranaEnd() { return sunrise + (sunset - sunrise) * PARANA_DAYLIGHT_FRACTION; }
    }

    /** One JSON request in, one JSON reply out; failures are replies with ok false and an error code. */
    public static byte[] handle(byte[] request) {
        String reply;
        try {
            JSONObject input = new JSONObject(new String(request, StandardCharsets.UTF_8));
            JSONObject out = new JSONObject().put("schemaVersion", SCHEMA_VERSION).put("ok", true);
            switch (input.optString("action")) {
                case "initialize" -> initialize(input.optString("catalogPath"));
                case "presets" -> out.put("places", presets());
                case "calculate" -> calculate(input, out);
                case "reminders" -> reminders(input, out);
                default -> throw new Failure("unknown_action");
            }
            reply = out.toString();
        } catch (Exception e) {
            // Error codes are plain identifiers, so they need no JSON escaping.
            String code = e instanceof Failure ? e.getMessage()
                : e instanceof org.json.JSONException ? "invalid_request" : "internal_error";
            reply = "{\"schemaVersion\":" + SCHEMA_VERSION + ",\"ok\":false,\"error\":\"" + code + "\"}";
        }
        return reply.getBytes(StandardCharsets.UTF_8);
    }

    // ---- actions -------------------------------------------------------------------------------

    /** Reads and keeps the catalog; every definition needs id, tithis 1..30 and the texts events copy. */
    private static void initialize(String path) {
        try {
            JSONArray defs = new JSONObject(Files.readString(Paths.get(path))).getJSONArray("definitions");
            for (int i = 0; i < defs.length(); i++) {
                JSONObject d = defs.getJSONObject(i);
                d.getString("id");
                d.getJSONObject("fasting").getString("feast");
                d.getJSONObject("source").getString("reference");
                for (String key : new String[] {"names", "categoryNames", "fastingNames"}) {
                    d.getJSONObject(key).getString("ru");
                    d.getJSONObject(key).getString("en");
                }
                JSONArray tithis = d.getJSONArray("tithis");
                for (int t = 0; t < tithis.length(); t++) {
                    int tithi = tithis.getInt(t);
                    if (tithi < 1 || tithi > TITHIS_PER_MONTH) throw new IllegalArgumentException("tithi " + tithi);
                }
            }
            definitions = defs;
        } catch (Exception e) {
            throw new Failure("catalog_unreadable");
        }
    }

    private static JSONArray presets() throws Exception {
        JSONArray places = new JSONArray();
        for (String[] p : PRESETS) {
            places.put(new JSONObject().put("name", p[0])
                .put("latitude", Double.parseDouble(p[2])).put("longitude", Double.parseDouble(p[3]))
                .put("timeZoneID", p[4]).put("names", text(p[1], p[0])));
        }
        return places;
    }

    private static void calculate(JSONObject input, JSONObject reply) throws Exception {
        LocalDate date;
        try {
            date = LocalDate.parse(input.getString("date"));
        } catch (Exception e) {
            throw new Failure("invalid_date");
        }
        if (date.getYear() < MIN_YEAR || date.getYear() > MAX_YEAR) throw new Failure("invalid_date");
        Place place = place(input.optJSONObject("place"));
        requireCatalog();
        Sun sun = sun(date, place);
        reply.put("date", date.toString()).put("place", place.json()).put("available", sun.available())
            .put("dateText", text(longDate(date, "ru"), longDate(date, "en")));
        JSONArray practices = new JSONArray();
        if (sun.available()) {
            double[] times = {sun.sunrise(), sun.noon(), sun.sunset()};
            for (int kind = 0; kind < times.length; kind++) practices.put(practice(kind, times[kind]));
            reply.put("brahmaMuhurta", window(sun.sunrise() - BRAHMA_START_MINUTES * MINUTE,
                sun.sunrise() - BRAHMA_END_MINUTES * MINUTE));
            if (definitionsOn(date.minusDays(1), place).stream().anyMatch(SandhyaCoreStandIn::paranaFast)) {
                reply.put("parana", window(sun.sunrise(), sun.paranaEnd()));
            }
        }
        reply.put("practices", practices);
        JSONArray events = new JSONArray();
        for (JSONObject definition : definitionsOn(date, place)) events.put(event(date, place, definition, sun));
        reply.put("events", events);
    }

    private static void reminders(JSONObject input, JSONObject reply) throws Exception {
        double now = input.getDouble("now");
        JSONObject prefs = input.getJSONObject("preferences");
        JSONArray out = new JSONArray();
        reply.put("horizonDays", HORIZON_DAYS).put("pendingRequestLimit", PENDING_REQUEST_LIMIT).put("reminders", out);
        if (!prefs.optBoolean("notifications") || !prefs.optBoolean("locationConfirmed")) return;
        Place place = place(prefs.optJSONObject("place"));
        requireCatalog();
        String lang = language(prefs.optString("language"));
        boolean before = prefs.optBoolean("notifyBefore"), atTime = prefs.optBoolean("notifyAtTime");
        boolean festivals = prefs.optBoolean("festivalNotifications");
        boolean previousDay = festivals && prefs.optBoolean("notifyFestivalPreviousDay");
        boolean brahma = festivals && prefs.optBoolean("notifyFestivalBrahmaMuhurta");
        boolean parana = festivals && prefs.optBoolean("notifyFestivalParanaStart");
        double horizonEnd = now + HORIZON_DAYS * DAY_SECONDS;
        LocalDate today = Instant.ofEpochSecond((long) Math.floor(now)).atZone(place.zone()).toLocalDate();
        List<JSONObject> practiceEntries = new ArrayList<>(), festivalEntries = new ArrayList<>();
        for (LocalDate d = today.minusDays(1); !d.isAfter(today.plusDays(HORIZON_DAYS + 1)); d = d.plusDays(1)) {
            Sun sun = sun(d, place);
            if (sun.available() && (before || atTime)) {
                double[] times = {sun.sunrise(), sun.noon(), sun.sunset()};
                for (int kind = 0; kind < times.length; kind++) {
                    JSONObject p = practice(kind, times[kind]);
                    double end = p.getDouble("windowEnd");
                    if (before) practiceEntries.add(entry("practice." + d + "." + kind + ".before", "practice",
                        times[kind] - NOTIFY_BEFORE_MINUTES * MINUTE, end, d, p, 0));
                    if (atTime) practiceEntries.add(entry("practice." + d + "." + kind + ".at", "practice",
                        times[kind], end, d, p, 0));
                }
            }
            if (!previousDay && !brahma && !parana) continue;
            Sun next = sun(d.plusDays(1), place);
            for (JSONObject def : definitionsOn(d, place)) {
                String id = "festival." + d + "." + def.getString("id") + ".";
                String name = def.getJSONObject("names").getString(lang);
                if (previousDay) {
                    boolean fast = !def.getJSONObject("fasting").getString("type").equals("none");
                    String body = longDate(d, lang)
                        + (fast ? "\n" + def.getJSONObject("fastingNames").getString(lang) : "");
                    festivalEntries.add(entry(id + "previousDay", "festival",
                        d.minusDays(1).atTime(PREVIOUS_DAY_REMINDER_HOUR, 0).atZone(place.zone()).toEpochSecond(),
                        d.atStartOfDay(place.zone()).toEpochSecond(), d, words(lang, 0, name, body), 1));
                }
                if (brahma && sun.available()) {
                    double start = sun.sunrise() - BRAHMA_START_MINUTES * MINUTE;
                    double end = sun.sunrise() - BRAHMA_END_MINUTES * MINUTE;
                    festivalEntries.add(entry(id + "brahmaMuhurta", "festival", start, end, d,
                        words(lang, 1, name, span(start, end, place)), 1));
                }
                if (parana && next.available() && paranaFast(def)) {
                    festivalEntries.add(entry(id + "paranaStart", "festival", next.sunrise(), next.paranaEnd(),
                        d.plusDays(1), words(lang, 2, name, span(next.sunrise(), next.paranaEnd(), place)), 1));
                }
            }
        }
        // Festivals claim the limited slots first; practices fill what remains, earliest first.
        Comparator<JSONObject> order = Comparator.<JSONObject>comparingDouble(e -> e.optDouble("fireDate"))
            .thenComparing(e -> e.optString("id"));
        List<JSONObject> chosen = new ArrayList<>();
        for (List<JSONObject> group : List.of(festivalEntries, practiceEntries)) {
            group.stream().filter(e -> e.optDouble("fireDate") > now && e.optDouble("fireDate") <= horizonEnd)
                .sorted(order).limit(PENDING_REQUEST_LIMIT - chosen.size()).forEach(chosen::add);
        }
        chosen.stream().sorted(order).forEach(out::put);
    }

    // ---- the day ---------------------------------------------------------------------------------

    /** Catalog definitions whose tithi (and lunar month, when given) falls on this date. */
    private static List<JSONObject> definitionsOn(LocalDate date, Place place) throws Exception {
        double reference = sun(date, place).reference();
        int previous = tithi(sun(date.minusDays(1), place).reference()), current = tithi(reference);
        int month = lunarMonth(reference);
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < definitions.length(); i++) {
            JSONObject def = definitions.getJSONObject(i);
            if (def.has("month") && def.getInt("month") != month) continue;
            JSONArray tithis = def.getJSONArray("tithis");
            for (int t = 0; t < tithis.length(); t++) {
                // Entered since the previous reference: previous < tithi <= current, around the month.
                int sincePrevious = Math.floorMod(current - previous, TITHIS_PER_MONTH);
                int sinceTithi = Math.floorMod(current - tithis.getInt(t), TITHIS_PER_MONTH);
                if (sinceTithi < sincePrevious) {
                    found.add(def);
                    break;
                }
            }
        }
        return found;
    }

    /** A fast broken by parana the next morning (Ekadashi). */
    private static boolean paranaFast(JSONObject def) {
        return PARANA_FAST_TYPE.equals(def.optJSONObject("fasting").optString("type"));
    }

    private static JSONObject event(LocalDate date, Place place, JSONObject def, Sun sun) throws Exception {
        JSONObject definition = new JSONObject().put("names", def.getJSONObject("names"))
            .put("source", def.getJSONObject("source"));
        if (def.has("descriptions")) definition.put("descriptions", def.getJSONObject("descriptions"));
        int tithi = tithi(sun.reference());
        boolean waxing = tithi <= TITHIS_PER_MONTH / 2;
        int inFortnight = waxing ? tithi : tithi - TITHIS_PER_MONTH / 2;
        boolean atSunrise = !Double.isNaN(sun.sunrise());
        JSONArray ru = new JSONArray().put("Лунный день " + inFortnight + (waxing ? ", светлая" : ", тёмная")
            + " половина месяца (" + (atSunrise ? "на восходе" : "в истинный полдень") + ")");
        JSONArray en = new JSONArray().put("Lunar day " + inFortnight + " of the " + (waxing ? "waxing" : "waning")
            + " fortnight (" + (atSunrise ? "at sunrise" : "at solar noon") + ")");
        Sun next = sun(date.plusDays(1), place);
        if (paranaFast(def) && next.available()) {
            String times = span(next.sunrise(), next.paranaEnd(), place);
            ru.put("Выход из поста " + dayMonth(date.plusDays(1), "ru") + ": " + times);
            en.put("Break the fast on " + dayMonth(date.plusDays(1), "en") + ": " + times);
        }
        return new JSONObject().put("id", def.getString("id") + "." + date).put("definitionID", def.getString("id"))
            .put("definition", definition).put("details", new JSONObject().put("ru", ru).put("en", en))
            .put("categoryNames", def.getJSONObject("categoryNames"))
            .put("fastingNames", def.getJSONObject("fastingNames")).put("fasting", def.getJSONObject("fasting"))
            .put("mahadvadashi", JSONObject.NULL);
    }

    private static JSONObject practice(int kind, double time) throws Exception {
        double half = PRACTICE_HALF_WINDOW_MINUTES * MINUTE;
        return new JSONObject().put("kind", kind).put("time", seconds(time))
            .put("windowStart", seconds(time - half)).put("windowEnd", seconds(time + half));
    }

    private static JSONObject entry(String id, String channel, double fire, double expires, LocalDate target,
                                    JSONObject content, int priority) throws Exception {
        JSONObject e = new JSONObject().put("id", id).put("channel", channel).put("fireDate", seconds(fire))
            .put("expiresDate", seconds(expires)).put("targetDate", target.toString()).put("priority", priority);
        for (var keys = content.keys(); keys.hasNext(); ) {
            String key = keys.next();
            e.put(key, content.get(key));
        }
        return e;
    }

    // ---- astronomy -------------------------------------------------------------------------------

    /** The sun on the civil date: the solar noon nearest to 12:00 in the place's zone. */
    private static Sun sun(LocalDate date, Place place) {
        double meanNoon = (720 - 4 * place.longitude()) * MINUTE; // seconds after 0h UTC
        long localNoon = date.atTime(12, 0).atZone(place.zone()).toEpochSecond();
        double midnightUtc = Math.round((localNoon - meanNoon) / DAY_SECONDS) * DAY_SECONDS;
        double noon = midnightUtc + meanNoon;
        for (int i = 0; i < 2; i++) noon = midnightUtc + meanNoon - solar(noon)[1] * MINUTE;
        return new Sun(crossing(noon, place.latitude(), -1), noon, crossing(noon, place.latitude(), 1));
    }

    /** Sunrise (side -1) or sunset (side 1) around this solar noon, refined at the event's own time. */
    private static double crossing(double noon, double latitude, int side) {
        double t = noon, noonEot = solar(noon)[1];
        for (int i = 0; i < 3; i++) {
            double[] s = solar(t);
            double lat = Math.toRadians(latitude), dec = Math.toRadians(s[0]);
            double cosH = (Math.sin(Math.toRadians(HORIZON_ALTITUDE_DEG)) - Math.sin(lat) * Math.sin(dec))
                / (Math.cos(lat) * Math.cos(dec));
            if (cosH < -1 || cosH > 1) return Double.NaN;
            // The equation of time drifts a little between noon and the event.
            t = noon + (noonEot - s[1]) * MINUTE + side * Math.toDegrees(Math.acos(cosH)) * 4 * MINUTE;
        }
        return t;
    }

    /** {declination deg, equation of time min, apparent longitude deg} (NOAA / Meeus, low precision). */
    private static double[] solar(double epochSeconds) {
        double T = (epochSeconds / DAY_SECONDS + 2_440_587.5 - 2_451_545.0) / 36_525;
        double L0 = Math.toRadians(mod(280.46646 + T * (36_000.76983 + T * 0.0003032), 360));
        double M = Math.toRadians(357.52911 + T * (35_999.05029 - 0.0001537 * T));
        double e = 0.016708634 - T * (0.000042037 + 0.0000001267 * T);
        double C = Math.sin(M) * (1.914602 - T * (0.004817 + 0.000014 * T))
            + Math.sin(2 * M) * (0.019993 - 0.000101 * T) + Math.sin(3 * M) * 0.000289;
        double omega = Math.toRadians(125.04 - 1934.136 * T);
        double lambda = Math.toRadians(Math.toDegrees(L0) + C - 0.00569 - 0.00478 * Math.sin(omega));
        double eps0 = 23 + (26 + (21.448 - T * (46.815 + T * (0.00059 - T * 0.001813))) / 60) / 60;
        double eps = Math.toRadians(eps0 + 0.00256 * Math.cos(omega));
        double y = Math.pow(Math.tan(eps / 2), 2);
        double eot = 4 * Math.toDegrees(y * Math.sin(2 * L0) - 2 * e * Math.sin(M)
            + 4 * e * y * Math.sin(M) * Math.cos(2 * L0) - 0.5 * y * y * Math.sin(4 * L0)
            - 1.25 * e * e * Math.sin(2 * M));
        double declination = Math.toDegrees(Math.asin(Math.sin(eps) * Math.sin(lambda)));
        return new double[] {declination, eot, mod(Math.toDegrees(lambda), 360)};
    }

    /** Lunar day 1..30 from the mean lunation. */
    private static int tithi(double epochSeconds) {
        double lunations = (epochSeconds - NEW_MOON_EPOCH) / (SYNODIC_MONTH_DAYS * DAY_SECONDS);
        return Math.min(TITHIS_PER_MONTH, (int) Math.floor((lunations - Math.floor(lunations)) * TITHIS_PER_MONTH) + 1);
    }

    /** Amanta month 1 (Chaitra) .. 12 (Phalguna) of the mean lunation at this instant; 0 for a leap month. */
    private static int lunarMonth(double epochSeconds) {
        double synodic = SYNODIC_MONTH_DAYS * DAY_SECONDS;
        double newMoon = NEW_MOON_EPOCH + Math.floor((epochSeconds - NEW_MOON_EPOCH) / synodic) * synodic;
        int sign = siderealSign(newMoon);
        return sign == siderealSign(newMoon + synodic) ? 0 : (sign + 1) % 12 + 1;
    }

    private static int siderealSign(double epochSeconds) {
        double years = (epochSeconds / DAY_SECONDS - 10_957.5) / 365.25; // since J2000
        return (int) (mod(solar(epochSeconds)[2] - AYANAMSHA_J2000_DEG - AYANAMSHA_DEG_PER_YEAR * years, 360) / 30);
    }

    // ---- small helpers ---------------------------------------------------------------------------

    private static Place place(JSONObject json) {
        try {
            double lat = json.getDouble("latitude"), lon = json.getDouble("longitude");
            if (json.getString("name").isBlank() || !(Math.abs(lat) <= 90) || !(Math.abs(lon) <= 180)) {
                throw new Failure("invalid_place");
            }
            return new Place(json, lat, lon, ZoneId.of(json.getString("timeZoneID")));
        } catch (Exception e) {
            throw new Failure("invalid_place");
        }
    }

    private static void requireCatalog() {
        if (definitions == null) throw new Failure("not_initialized");
    }

    private static String language(String tag) {
        return tag.startsWith("ru") ? "ru" : "en";
    }

    private static JSONObject text(String ru, String en) throws Exception {
        return new JSONObject().put("ru", ru).put("en", en);
    }

    /** Festival reminder wording; kind indexes REMINDER_WORDS_*. */
    private static JSONObject words(String lang, int kind, String name, String detail) throws Exception {
        String[] w = (lang.equals("ru") ? REMINDER_WORDS_RU : REMINDER_WORDS_EN)[kind];
        return new JSONObject().put("title", w[0] + name).put("body", w[1] + detail);
    }

    private static JSONObject window(double start, double end) throws Exception {
        return new JSONObject().put("start", seconds(start)).put("end", seconds(end));
    }

    private static String longDate(LocalDate date, String lang) {
        return date.format(DateTimeFormatter.ofPattern("EEEE, d MMMM yyyy", Locale.forLanguageTag(lang)));
    }

    private static String dayMonth(LocalDate date, String lang) {
        return date.format(DateTimeFormatter.ofPattern("d MMMM", Locale.forLanguageTag(lang)));
    }

    private static String span(double start, double end, Place place) {
        return clock(start, place) + "–" + clock(end, place);
    }

    private static String clock(double epochSeconds, Place place) {
        return Instant.ofEpochSecond(Math.round(epochSeconds)).atZone(place.zone()).format(CLOCK);
    }

    /** Epoch seconds kept to the millisecond. */
    private static double seconds(double value) {
        return Math.round(value * 1000) / 1000.0;
    }

    private static double mod(double value, double modulus) {
        return value - Math.floor(value / modulus) * modulus;
    }
}
