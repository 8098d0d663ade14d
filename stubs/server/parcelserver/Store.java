package parcelserver;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the database behind the app's REST server: the records of stubs/server/seed.json
 * plus all that the app posts, puts or deletes while the server runs. Field names are the seed's
 * keys. The server changes the lists under `synchronized (store)`.
 */
public class Store {

    public static class User {
        public String id, telephone, firstName, lastName, email, uniqueId, createDate, updateDate;
    }

    public static class Locker {
        public String lockerID, lockerCode, lockerName, publicName, lockerTypeCode, registryCode, lockerPassword,
                lockerAddress, zoneID, lockerActive, createdBy, createdDate, updatedBy, updatedDate;
        public int lockerqtybox;
        public double lockerLat, lockerLon;
        public List<Integer> publicBoxes = new ArrayList<>();
    }

    public static class Mapping {
        public int mappingID;
        public String lockerID, userID;
    }

    public static class Condo {
        public int condoID;
        public String condoName, address, adminTelephone;
        public List<String> lockerIDs = new ArrayList<>();
        public List<String> subscribers = new ArrayList<>();
    }

    /** A friend's access to one box (LockerAccess). */
    public static class Access {
        public int accessID, boxID;
        public String lockerCode, guestTelnum, validDate, expireDate, status, createdBy, createdDate;
    }

    /** A box opening (LogDelivery): status "In" puts a parcel in, "Out" takes it out. */
    public static class Delivery {
        public int deliveryID, boxID, accessID;
        public String lockerCode, userID, userType, openDate, customerUserId, status, sentby, transnumDelivery,
                createdDate, createdBy;
    }

    public final List<User> users = new ArrayList<>();
    public final List<Locker> lockers = new ArrayList<>();
    public final List<Mapping> mappings = new ArrayList<>();
    public final List<Condo> condos = new ArrayList<>();
    public final List<Access> accesses = new ArrayList<>();
    public final List<Delivery> deliveries = new ArrayList<>();

    static Store load(String file) throws Exception {
        JSONObject seed = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
        Store s = new Store();
        s.read(seed.getJSONArray("users"), User.class, s.users);
        s.read(seed.getJSONArray("lockers"), Locker.class, s.lockers);
        s.read(seed.getJSONArray("mappings"), Mapping.class, s.mappings);
        s.read(seed.getJSONArray("condos"), Condo.class, s.condos);
        s.read(seed.getJSONArray("accesses"), Access.class, s.accesses);
        s.read(seed.getJSONArray("deliveries"), Delivery.class, s.deliveries);
        return s;
    }

    private <T> void read(JSONArray a, Class<T> type, List<T> into) throws Exception {
        for (int i = 0; i < a.length(); i++) {
            T t = type.getDeclaredConstructor().newInstance();
            fill(t, a.getJSONObject(i));
            into.add(t);
        }
    }

    /**
     * Copies the keys of o that name a field of t (a number that does not parse, such as "", keeps
     * the field's value); a String field without its key becomes "".
     */
    static <T> T fill(T t, JSONObject o) throws Exception {
        for (Field f : t.getClass().getFields()) {
            String k = f.getName();
            if (!o.has(k) || o.isNull(k)) {
                if (f.getType() == String.class && f.get(t) == null) {
                    f.set(t, "");
                }
            } else if (f.getType() == String.class) {
                f.set(t, o.getString(k));
            } else if (f.getType() == int.class) {
                f.setInt(t, o.optInt(k, f.getInt(t)));
            } else if (f.getType() == double.class) {
                f.setDouble(t, o.optDouble(k, f.getDouble(t)));
            } else if (f.getType() == List.class) {
                @SuppressWarnings("unchecked")
                List<Object> list = (List<Object>) f.get(t);
                list.clear();
                JSONArray a = o.getJSONArray(k);
                for (int i = 0; i < a.length(); i++) {
                    list.add(a.get(i));
                }
            }
        }
        return t;
    }

    /** The first record of the list that matches, or null. */
    static <T> T first(List<T> list, Predicate<T> match) {
        for (T t : list) {
            if (match.test(t)) {
                return t;
            }
        }
        return null;
    }

    /** The id a new record of the list gets: one more than the highest there. */
    static <T> int nextId(List<T> list, ToIntFunction<T> id) {
        int max = 0;
        for (T t : list) {
            max = Math.max(max, id.applyAsInt(t));
        }
        return max + 1;
    }

    public User userByTel(String telephone) {
        return first(users, u -> u.telephone.equals(telephone));
    }

    public User userById(String id) {
        return first(users, u -> u.id.equals(id));
    }

    public Locker locker(String lockerCode) {
        return first(lockers, l -> l.lockerCode.equals(lockerCode));
    }

    public Locker lockerById(String lockerID) {
        return first(lockers, l -> l.lockerID.equals(lockerID));
    }

    public Mapping mapping(String lockerID, String userID) {
        return first(mappings, m -> m.lockerID.equals(lockerID) && m.userID.equals(userID));
    }

    /** The delivery that put the parcel now in the box, or null when the box is empty. */
    public Delivery content(String lockerCode, int boxID) {
        Delivery last = null;
        for (Delivery d : deliveries) {
            if (d.lockerCode.equals(lockerCode) && d.boxID == boxID) {
                last = d;
            }
        }
        return last != null && "In".equals(last.status) ? last : null;
    }
}
