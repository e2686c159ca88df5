package library;

import android.content.Context;

import com.valretra.jtaimerais.R;

import org.json.JSONObject;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;

/**
 * Reports the screen the member is on over the chat server's socket. One socket serves the whole process: the
 * first start() opens it, sending the login frame once it is open, and every start() sends a page frame.
 */
public class ISNSocket {

    /**
     * Static and guarded by the class lock: shared by every instance and written both from start()
     * and from the listener's callbacks.
     */
    private static OkHttpClient client;
    private static WebSocket socket;
    private static boolean open;
    /** The page of the last start(), sent once the socket is open. */
    private static String lastPage;

    private String page;

    public String getPage() {
        return page;
    }

    public void setPage(String page) {
        this.page = page;
    }

    public void start(Context context, String iduser, String uid) {
        try {
            synchronized (ISNSocket.class) {
                // Recorded even while the socket is still opening, so onOpen reports the latest
                // page rather than the first.
                lastPage = page;
                // At most one connection: a start() before onOpen only updates lastPage.
                if (socket == null) {
                    if (client == null) {
                        client = new OkHttpClient();
                    }
                    String websitesocket = context.getString(R.string.websitesocket);
                    Request request = new Request.Builder()
                            .url("wss://" + context.getString(R.string.socket_url) + "/wss/?room=isn_" + websitesocket
                                    + "&website=" + websitesocket + "&userid=" + iduser + "&uid=" + uid)
                            .build();
                    // Connects in the background; onOpen follows once the handshake succeeds.
                    socket = client.newWebSocket(request, new Listener());
                } else if (open) {
                    sendPage(socket);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static void sendPage(WebSocket webSocket) throws Exception {
        webSocket.send(new JSONObject().put("type", "page")
                .put("data", new JSONObject().put("page", lastPage)).toString());
    }

    private static class Listener extends WebSocketListener {
        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            try {
                synchronized (ISNSocket.class) {
                    // The login frame goes first; the page frame only after it.
                    webSocket.send(new JSONObject().put("type", "login").put("data", new JSONObject()
                            .put("hasAudioDevice", true).put("hasVideoDevice", true).put("a", 1)).toString());
                    // Set under the lock, so a start() from now on sends its page directly instead
                    // of waiting.
                    open = true;
                    sendPage(webSocket);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            closed(webSocket);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            closed(webSocket);
        }

        /** Forgets the socket, so the next start() opens a new one. */
        private void closed(WebSocket webSocket) {
            synchronized (ISNSocket.class) {
                // A late callback from an older socket must not clear a newer one.
                if (socket == webSocket) {
                    socket = null;
                    open = false;
                }
            }
        }
    }
}
