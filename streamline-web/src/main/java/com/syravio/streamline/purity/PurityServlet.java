/*
 * Turns an HTTP POST into a subclass call: the request body is read as one string, passed to call,
 * and any non-null result goes back through sendResponse.
 */
package com.syravio.streamline.purity;

import com.syravio.streamline.CommServlet;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.web.HttpServices;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public abstract class PurityServlet extends CommServlet {

	protected abstract Object call(String request) throws StreamLineException;

	@Override
	protected void doInnerPost(final HttpServletRequest req,
			final HttpServletResponse resp) throws StreamLineException {

		final String requestString = HttpServices.getRequestBody(req);
		if (logger != null) {
			logger.debug("Received HTTP-Post body:" + requestString);
		}
		final Object res = call(requestString);
		// When call returns null, nothing is sent from here, so subclasses can signal "no reply"
		// that way.
		if (res != null) {
			sendResponse(req, resp, res);
		}
	}

}
