/*
 * Checks long polling through CometServlet. A GET to /comet/board is held open until a POST to the
 * same path notifies the comet context, and the held GET's body then becomes "event " followed by
 * the posted text. Board's handler writes the event attachment and resumes itself, which ends the
 * parked response. doInnerPost passes the request body on as the notification. Comet support is
 * turned on before the service is added and the server started.
 */
package com.syravio.streamline.comet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.syravio.streamline.Http;
import com.syravio.streamline.web.HttpServices;
import com.syravio.streamline.webserver.WebServer;

import java.io.IOException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.grizzly.comet.CometEvent;
import org.glassfish.grizzly.comet.DefaultCometHandler;
import org.glassfish.grizzly.servlet.HttpServletResponseImpl;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class CometServletTest {

    /** Parks each GET until a POST notifies the context, then answers the GET with the posted body. */
    public static class Board extends CometServlet {
        protected DefaultCometHandler getCometHandler(HttpServletResponse resp) {
            // The cast reaches Grizzly's own response object, which DefaultCometHandler takes.
            return new DefaultCometHandler(cometContext, ((HttpServletResponseImpl) resp).getResponse()) {
                public void onEvent(CometEvent event) throws IOException {
                    getResponse().getWriter().write("event " + event.attachment());
                    // Resuming after the write completes the held GET; without it the client would
                    // keep waiting.
                    getCometContext().resumeCometHandler(this);
                }
            };
        }

        protected void doInnerPost(HttpServletRequest req, HttpServletResponse resp) {
            try {
                cometContext.notify(HttpServices.getRequestBody(req));
            } catch (Exception e) {
                // Wrapped because doInnerPost declares no checked exceptions.
                throw new IllegalStateException(e);
            }
        }
    }

    /**
     * A single static instance, so the test can look at its cometContext.
     */
    private static final Board board = new Board();

    @BeforeClass
    public static void start() throws Exception {
        Http.init(18087);
        WebServer.activateComet();
        WebServer.addHttpService("/comet", "board", board, null, "/board");
        WebServer.startServer();
    }

    @AfterClass
    public static void stop() {
        WebServer.stopServer();
    }

    @Test
    public void aWaitingGetReceivesTheEventOfALaterPost() throws Exception {
        // The GET runs on another thread because it blocks until the POST arrives.
        CompletableFuture<String> waiting = CompletableFuture.supplyAsync(() -> {
            try {
                return Http.send("GET", Http.url("/comet/board"), null).body();
            } catch (Exception e) {
                throw new IllegalStateException(e);
            }
        });
        // Polls up to 100 times, 100 ms apart (about 10 s), until a handler is registered, meaning
        // the GET is parked. The extra 200 ms and assertFalse then show that it was not answered
        // before the POST.
        for (int i = 0; i < 100 && board.cometContext.getCometHandlers().isEmpty(); i++)
            Thread.sleep(100);
        Thread.sleep(200);
        assertFalse(waiting.isDone());
        Http.post("/comet/board", "news");
        // The future must complete within 10 seconds of the POST.
        assertEquals("event news", waiting.get(10, TimeUnit.SECONDS));
    }
}
