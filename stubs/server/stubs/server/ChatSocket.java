// Replacement of the app's backend (not the real server): one member's connection to the chat socket
// wss://chat.example/wss/?...&website=<website>&userid=<iduser> (ChatPrivateActivity and library.ISNSocket),
// served by OkHttp's mockwebserver. It answers the login frame, relays chat_message frames to the other member's
// connections and keeps the member's page; a member with an open connection is online.
package stubs.server;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers each socket with the shared Store on open and drops it on closing, close or failure. A
 * login frame gets back website plus userid as its connectionId, and a page frame is saved under
 * the Store's lock. A chat_message goes to every socket of its recipient.
 */
final class ChatSocket extends WebSocketListener {

    private final Store store;
    private final String userid, website;

    ChatSocket(Store store, String userid, String website) {
        this.store = store;
        this.userid = userid;
        this.website = website == null ? "" : website;
    }

    @Override
    public void onOpen(WebSocket webSocket, Response response) {
        store.socketOpened(userid, webSocket);
    }

    @Override
    public void onMessage(WebSocket webSocket, String text) {
        try {
            JSONObject frame = new JSONObject(text);
            JSONObject data = frame.optJSONObject("data");
            switch (frame.getString("type")) {
                case "login":
                    webSocket.send(frame("connectionId", new JSONObject().put("connectionId", website + userid)));
                    break;
                case "page":
                    synchronized (store) {
                        store.pages.put(userid, data.optString("page"));
                    }
                    break;
                case "chat_message":
                    String to = data.getString("connectionId");
                    to = to.startsWith(website) ? to.substring(website.length()) : data.optString("OtherUserId");
                    String relayed = frame("chat_message", new JSONObject().put("connectionId", website + userid)
                            .put("message", data.getString("message")));
                    for (WebSocket other : store.socketsOf(to)) other.send(relayed);
                    break;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private static String frame(String type, JSONObject data) throws JSONException {
        return new JSONObject().put("type", type).put("data", data).toString();
    }

    @Override
    public void onClosing(WebSocket webSocket, int code, String reason) {
        store.socketClosed(userid, webSocket);
        webSocket.close(1000, null);
    }

    @Override
    public void onClosed(WebSocket webSocket, int code, String reason) {
        store.socketClosed(userid, webSocket);
    }

    @Override
    public void onFailure(WebSocket webSocket, Throwable t, Response response) {
        store.socketClosed(userid, webSocket);
    }
}
