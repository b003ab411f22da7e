/*
 * Routes GET and POST through one error-handling path. doGet hands off to doPost. When frame-based
 * validation is off, or the caller passes the API-key and session checks, doPost runs the
 * subclass's doInnerPost and turns any exception into a JSON-RPC error reply. A
 * StreamLineException keeps its own code, message and payload, and any other exception becomes the
 * internal-error code.
 */
package com.syravio.streamline;

import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.json.JsonRpcServices;
import com.syravio.streamline.services.error.StreamLineException;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class CommServlet extends ZeroServlet {

    protected void sendError(HttpServletRequest req, HttpServletResponse resp, JsonRpcError error) {
        sendError(req, resp, error.getCode(), error.getMessage(), error.getData());
    }

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        doPost(req, resp);
    }

    protected abstract void doInnerPost(HttpServletRequest req, HttpServletResponse resp) throws StreamLineException;

    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // A failed checkCallPreconditions has already written its error reply, so nothing more is
        // sent here.
        if (!frameBasedValidation || checkCallPreconditions(req, resp)) {
            try {
                doInnerPost(req, resp);
            } catch (StreamLineException e) {
                sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getPayLoad());
                // The trace is printed after the reply is sent, so a logging failure cannot stop
                // the client from getting an answer.
                e.printStackTrace();
            } catch (Exception e) {
                sendError(req, resp, JsonRpcServices.ERROR_INTERNAL_ERROR);
                e.printStackTrace();
            }
        }
    }
}
