package parcelserver;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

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

    public User userByTel(String telephone) {
        for (User u : users) {
            if (u.telephone.equals(telephone)) {
                return u;
            }
        }
        return null;
    }

    public User userById(String id) {
        for (User u : users) {
            if (u.id.equals(id)) {
                return u;
            }
        }
        return null;
    }

    public Locker locker(String lockerCode) {
        for (Locker l : lockers) {
            if (l.lockerCode.equals(lockerCode)) {
                return l;
            }
        }
        return null;
    }

    public Locker lockerById(String lockerID) {
        for (Locker l : lockers) {
            if (l.lockerID.equals(lockerID)) {
                return l;
            }
        }
        return null;
    }

    public Mapping mapping(String lockerID, String userID) {
        for (Mapping m : mappings) {
            if (m.lockerID.equals(lockerID) && m.userID.equals(userID)) {
                return m;
            }
        }
        return null;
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
