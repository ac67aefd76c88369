/* Part of the API server stand-in (see ApiServer): the calls of this area of the app. */
package nl.obbetix.stub;

import org.json.JSONArray;
import org.json.JSONObject;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * hexon: the contact form about a car is kept as a mail to the dealer ({@link #hexonMails}).
 * schedule: the availability of a branch per day of a month, worked out from the branch's opening
 * days, its time slots and the slots already booked (stubs/data/hexon/schedule_branches.json).
 */
public class HexonScheduleApi {

    /** The hexon contact mails received, each with the "unit_uid" it was sent for. */
    public static final List<JSONObject> hexonMails = Collections.synchronizedList(new ArrayList<JSONObject>());

    /** Only a test sets it: the availability call then answers an error, as when the server is down. */
    public static volatile boolean availabilityFails = false;

    private static final Pattern EMAIL = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);

    static void register(final ApiServer server) {
        // POST hexon_email/<unit uid>: the car and the sender's details.
        server.route("hexon_email/", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                if (!r.rest.equals(server.readJson("units/hexon.json").getString("uid"))) {
                    throw new ApiServer.ApiException(404, "unknown_unit", "no hexon unit " + r.rest);
                }
                JSONObject mail = r.json();
                for (String field : new String[]{"title", "firstname", "lastname", "phone", "email"}) {
                    if (mail.optString(field).trim().isEmpty()) {
                        throw new ApiServer.ApiException(400, "missing_field", field + " is missing");
                    }
                }
                if (!EMAIL.matcher(mail.getString("email")).matches()) {
                    throw new ApiServer.ApiException(400, "invalid_email", "email is not valid");
                }
                mail.put("unit_uid", r.rest);
                hexonMails.add(mail);
                return new JSONObject().put("success", true);
            }
        });

        // GET schedule/get_availability/<branch uid>/<yyyy>/<month 1-12>:
        // {"yyyy-mm-dd": {"availability": 0|1|2, "timeslots": {"<time>": free}}} for every day.
        server.route("schedule/get_availability/", new ApiServer.Call() {
            public Object handle(ApiServer.Request r) throws Exception {
                if (availabilityFails) {
                    throw new ApiServer.ApiException(503, "unavailable", "availability is not reachable");
                }
                String[] parts = r.rest.split("/");
                JSONObject branches = server.readJson("hexon/schedule_branches.json");
                if (parts.length != 3 || !branches.has(parts[0])) {
                    throw new ApiServer.ApiException(404, "unknown_branch", "no branch " + r.rest);
                }
                LocalDate day;
                try {
                    day = LocalDate.of(Integer.parseInt(parts[1]), Integer.parseInt(parts[2]), 1);
                } catch (RuntimeException e) {
                    throw new ApiServer.ApiException(400, "invalid_month", "no month " + parts[1] + "/" + parts[2]);
                }
                JSONObject branch = branches.getJSONObject(parts[0]);
                Set<Integer> weekdays = new HashSet<Integer>();
                JSONArray open = branch.getJSONArray("weekdays");
                for (int i = 0; i < open.length(); i++) {
                    weekdays.add(open.getInt(i));
                }
                JSONArray slots = branch.getJSONArray("timeslots");
                JSONObject booked = branch.getJSONObject("booked");
                JSONObject month = new JSONObject();
                for (int m = day.getMonthValue(); day.getMonthValue() == m; day = day.plusDays(1)) {
                    JSONArray taken = booked.optJSONArray(day.toString());
                    Set<String> takenSet = new HashSet<String>();
                    for (int i = 0; taken != null && i < taken.length(); i++) {
                        takenSet.add(taken.getString(i));
                    }
                    boolean isOpen = weekdays.contains(day.getDayOfWeek().getValue());
                    JSONObject times = new JSONObject();
                    int free = 0;
                    for (int i = 0; isOpen && i < slots.length(); i++) {
                        boolean isFree = !takenSet.contains(slots.getString(i));
                        times.put(slots.getString(i), isFree);
                        free += isFree ? 1 : 0;
                    }
                    int availability = free == 0 ? 0 : free == slots.length() ? 2 : 1;
                    month.put(day.toString(), new JSONObject().put("availability", availability).put("timeslots", times));
                }
                return month;
            }
        });
    }
}
