/*
 * Long-polling variant of CommServlet built on Grizzly Comet. init registers a CometContext keyed
 * by the context path plus the servlet name. Each GET that passes the checks adds a
 * subclass-supplied handler for that response to the context instead of answering at once. POST
 * still goes through CommServlet's doInnerPost path.
 */
package com.syravio.streamline.comet;

import com.syravio.streamline.CommServlet;

import java.io.IOException;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.glassfish.grizzly.comet.CometContext;
import org.glassfish.grizzly.comet.CometEngine;
import org.glassfish.grizzly.comet.DefaultCometHandler;

public abstract class CometServlet extends CommServlet {

    protected String contextPath;
    protected CometEngine engine;
    protected CometContext cometContext;

    @Override
    public void init(ServletConfig config) throws ServletException {
        // This runs ZeroServlet.init, so the check flags and validators exist before any GET is
        // handled.
        super.init(config);
        contextPath = config.getServletContext().getContextPath() + getServletName();
        engine = CometEngine.getEngine();
        cometContext = engine.register(contextPath);
        // 150 * 1000 ms is a 150-second delay.
        cometContext.setExpirationDelay(150 * 1000);
    }

    protected abstract DefaultCometHandler getCometHandler(HttpServletResponse resp);

    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        if (!frameBasedValidation || checkCallPreconditions(req, resp)) {
            cometContext.addCometHandler(getCometHandler(resp));
        }
    }
}
