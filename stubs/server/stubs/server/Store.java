// Replacement of the app's backend (not the real server): the in-memory data of the test server, its accounts,
// messages, members' actions, stored files and open sockets. Every answer of Api and ChatSocket is computed from it.
package stubs.server;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import okhttp3.WebSocket;

final class Store {

    static final class Account {
        String iduser, uid, username, email, password, birthday, province, city, lookingfor, mybio, hisbio, livingin,
                status, gender, registered;
        boolean gold, blocked, disabled;
        int notif;
        final Map<String, String> criteria = new LinkedHashMap<>();
    }

    static final class Message {
        int id;
        /** thread is null for a private message, else the id of the member whose support conversation it is. */
        String from, to, thread, text, date;
        int lu;
    }

    /** What a member did to another one: "visit", "like", "ask" (friend request) or "accept". */
    static final class Action {
        int id;
        String kind, from, to, date;
        boolean deleted;
    }

    /** Accounts by iduser; ids are given in order from 1 (account 1 is the administrator). */
    final Map<String, Account> accounts = new LinkedHashMap<>();
    final List<Message> messages = new ArrayList<>();
    final List<Action> actions = new ArrayList<>();
    /** Pairs "a>b": a asked b to be friends, a likes b, a blocked b (-> date), a reported b. */
    final List<String> requests = new ArrayList<>(), friends = new ArrayList<>(), likes = new ArrayList<>(),
            reports = new ArrayList<>();
    final Map<String, String> blocks = new LinkedHashMap<>();
    /** Stored media by path, e.g. "/users/thumbs/3.jpg" or "/users/emails/profiles/3_4_fr_1.jpg". */
    final Map<String, byte[]> files = new HashMap<>();
    /** Open sockets and current page of each member (by iduser). */
    final Map<String, List<WebSocket>> sockets = new HashMap<>();
    final Map<String, String> pages = new HashMap<>();
    private int nextId = 1, nextAccount = 1;

    synchronized void clear() {
        accounts.clear();
        messages.clear();
        actions.clear();
        requests.clear();
        friends.clear();
        likes.clear();
        reports.clear();
        blocks.clear();
        files.clear();
        // Ids start again at 1, so a connection left open by a former member must not make the new one online.
        for (List<WebSocket> l : sockets.values()) {
            for (WebSocket ws : l) ws.close(1000, null);
        }
        sockets.clear();
        pages.clear();
        nextId = 1;
        nextAccount = 1;
    }

    /** Deletes an account and what belongs to it: its messages, actions, friendships, likes, blocks, reports, files. */
    synchronized void removeAccount(String iduser) {
        accounts.remove(iduser);
        messages.removeIf(m -> iduser.equals(m.from) || iduser.equals(m.to) || iduser.equals(m.thread));
        actions.removeIf(a -> a.from.equals(iduser) || a.to.equals(iduser));
        for (List<String> pairs : List.of(requests, friends, likes, reports)) pairs.removeIf(p -> names(p, iduser));
        blocks.keySet().removeIf(p -> names(p, iduser));
        files.keySet().removeIf(path -> path.matches("/users/(thumbs|profiles|profileswaiting)/" + iduser + "\\.jpg")
                || path.startsWith("/users/albums/" + iduser + "/")
                || path.startsWith("/users/emails/profiles/") && names(path.substring(23), iduser));
        pages.remove(iduser);
    }

    /** Whether a pair "a>b", or a chat file's name "a_b_...", names the member as a or b. */
    private static boolean names(String pair, String iduser) {
        String[] ab = pair.split("[>_]");
        return ab[0].equals(iduser) || ab[1].equals(iduser);
    }

    synchronized Account addAccount(String username, String password, String email, String birthday, String province,
            String city, String lookingfor, String mybio, String hisbio, String livingin, String status,
            String gender) {
        Account a = new Account();
        a.iduser = String.valueOf(nextAccount++);
        a.uid = UUID.randomUUID().toString().replace("-", "");
        a.username = username;
        a.password = password;
        a.email = email;
        a.birthday = birthday;
        a.province = province;
        a.city = city;
        a.lookingfor = lookingfor;
        a.mybio = mybio;
        a.hisbio = hisbio;
        a.livingin = livingin;
        a.status = status;
        a.gender = gender;
        a.registered = LocalDate.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        for (String k : new String[] {"e", "m", "w", "s", "i", "p", "amin", "amax"}) a.criteria.put(k, "0");
        a.criteria.put("sc", "");
        accounts.put(a.iduser, a);
        // The support desk (account 1) greets each new member, which opens the member's support conversation.
        if (!a.iduser.equals("1")) addMessage("1", a.iduser, a.iduser, "Bienvenue ! Le support vous répond ici.");
        return a;
    }

    Account byName(String name) {
        for (Account a : accounts.values()) {
            if (a.username.equalsIgnoreCase(name) || a.email.equalsIgnoreCase(name)) return a;
        }
        return null;
    }

    Message addMessage(String from, String to, String thread, String text) {
        Message m = new Message();
        m.id = nextId++;
        m.from = from;
        m.to = to;
        m.thread = thread;
        m.text = text;
        m.date = now();
        messages.add(m);
        return m;
    }

    void addAction(String kind, String from, String to) {
        Action a = new Action();
        a.id = nextId++;
        a.kind = kind;
        a.from = from;
        a.to = to;
        a.date = now();
        actions.add(a);
    }

    /** Profile photo code: "1" a real photo (its thumbnail is stored), else the built-in avatar "2" (woman) or "3". */
    String photo(Account a) {
        if (files.containsKey("/users/thumbs/" + a.iduser + ".jpg")) return "1";
        return "1".equals(a.gender) ? "2" : "3";
    }

    synchronized boolean online(String iduser) {
        List<WebSocket> l = sockets.get(iduser);
        return l != null && !l.isEmpty();
    }

    synchronized void socketOpened(String iduser, WebSocket ws) {
        sockets.computeIfAbsent(iduser, k -> new ArrayList<>()).add(ws);
    }

    synchronized void socketClosed(String iduser, WebSocket ws) {
        List<WebSocket> l = sockets.get(iduser);
        if (l != null) l.remove(ws);
    }

    synchronized List<WebSocket> socketsOf(String iduser) {
        return new ArrayList<>(sockets.getOrDefault(iduser, new ArrayList<>()));
    }

    static LocalDate birth(Account a) {
        String b = a.birthday;
        // Seeded accounts give "dd-MM-yyyy", RegisterActivity sends "yyyy-MM-dd".
        return b.indexOf('-') == 2 ? LocalDate.parse(b, DateTimeFormatter.ofPattern("dd-MM-yyyy")) : LocalDate.parse(b);
    }

    static int age(Account a) {
        return Period.between(birth(a), LocalDate.now()).getYears();
    }

    /** The zodiac sign as Profile numbers them (1 balance, 2 belier, 3 cancer, ... 12 vierge). */
    static int astro(Account a) {
        LocalDate b = birth(a);
        int md = b.getMonthValue() * 100 + b.getDayOfMonth();
        int[][] starts = {{120, 11}, {219, 7}, {321, 2}, {420, 10}, {521, 5}, {621, 3}, {723, 6}, {823, 12},
                {923, 1}, {1023, 9}, {1122, 8}, {1222, 4}};
        int sign = 4;
        for (int[] s : starts) {
            if (md >= s[0]) sign = s[1];
        }
        return sign;
    }

    static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm"));
    }
}
