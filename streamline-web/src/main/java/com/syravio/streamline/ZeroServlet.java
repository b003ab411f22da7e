/*
 * Base servlet that decides from init parameters whether API-key and session checks apply, builds
 * the validators for them by reflection, and writes JSON replies. init must run first. It sets
 * apiKeyRequired and ssoRequired and creates only the validators those flags need.
 * checkCallPreconditions later reads the same flags and validators for each request and writes its
 * own error reply when it rejects one. sendError and sendResponse print their failures instead of
 * throwing, so a caller never sees a write failure.
 */
package com.syravio.streamline;

import com.syravio.streamline.apikey.ApiKeyValidator;
import com.syravio.streamline.json.JsonRpcError;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.sso.SessionValidator;
import com.syravio.streamline.structures.collections.InnerMap;
import com.syravio.streamline.web.HttpServices;

import java.util.Calendar;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ZeroServlet extends HttpServlet {

    /**
     * Defaults to true, so subclasses run checkCallPreconditions before their handlers; setting it
     * false skips both the API-key and the session check.
     */
    protected boolean frameBasedValidation = true;
    protected Logger logger = LoggerFactory.getLogger(this.getClass());
    protected boolean ssoRequired;
    protected boolean apiKeyRequired;
    protected ApiKeyValidator apiKeyValidator;
    protected SessionValidator sessionValidator;
    protected String context = "services";
    /**
     * Evaluated on the concrete instance, so it holds the subclass's simple name, not
     * "ZeroServlet".
     */
    protected String serviceName = this.getClass().getSimpleName();

    protected boolean checkApiKeyRequired(){
        // A missing parameter gives false, and Boolean.parseBoolean also gives false for any text
        // other than "true" in any letter case, e.g. "yes" or "1".
        String apiKey = getServletConfig().getInitParameter("apiKeyRequired");
        return (apiKey!=null && Boolean.parseBoolean(apiKey));
    }

    protected boolean checkSsoRequired(){
        String ssoRequired = getServletConfig().getInitParameter("ssoRequired");
        return (ssoRequired!=null && Boolean.parseBoolean(ssoRequired));
    }

    /**
     * The class named by the "apiKeyValidator" init parameter is loaded with this servlet's class
     * loader and built through its no-argument constructor. It is then handed a map of every init
     * parameter name to its value. A missing setting throws at once. A load, cast, construction or
     * init failure is wrapped in a ServletException. The instance is kept in the field, so later
     * calls return the same object.
     */
    protected ApiKeyValidator getApiKeyValidator() throws ServletException {
        if(apiKeyValidator==null){
            String validator=getServletConfig().getInitParameter("apiKeyValidator");
            if(validator==null)
                throw new ServletException("Missing apiKeyValidator provider class setting!");
            try {
                apiKeyValidator = (ApiKeyValidator) getClass().getClassLoader().loadClass(validator).newInstance();
                Map<String,Object> parameters = new InnerMap();
                Enumeration<String> configEnum = getServletConfig().getInitParameterNames();
                while(configEnum.hasMoreElements()){
                    String parameterName = configEnum.nextElement();
                    parameters.put(parameterName,getServletConfig().getInitParameter(parameterName));
                }
                apiKeyValidator.init(parameters);
            } catch (Exception e) {
                throw new ServletException("Process to create an ApiKeyValidator failed!",e);
            }
        }
        return apiKeyValidator;
    }

    /**
     * Same steps as getApiKeyValidator, driven by the "sessionValidator" init parameter and cached
     * in sessionValidator.
     */
    protected SessionValidator getSessionValidator() throws ServletException {
        if(sessionValidator==null){
            String validator=getServletConfig().getInitParameter("sessionValidator");
            if(validator==null)
                throw new ServletException("Missing sessionValidator provider class setting!");
            try {
                sessionValidator = (SessionValidator) getClass().getClassLoader().loadClass(validator).newInstance();
                Map<String,Object> parameters = new InnerMap();
                Enumeration<String> configEnum = getServletConfig().getInitParameterNames();
                while(configEnum.hasMoreElements()){
                    String parameterName = configEnum.nextElement();
                    parameters.put(parameterName,getServletConfig().getInitParameter(parameterName));
                }
                sessionValidator.init(parameters);
            } catch (Exception e) {
                throw new ServletException("Process to create a SessionValidator failed!",e);
            }
        }
        return sessionValidator;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    /**
     * super.init runs first so the servlet config is in place before the flags are read. A
     * validator is built only when its flag is true. Otherwise its field stays null, which
     * checkCallPreconditions tolerates because && skips the validator call when the flag is false.
     */
    public void init() throws ServletException {
        super.init();
        ssoRequired = checkSsoRequired();
        if(ssoRequired)
            sessionValidator = getSessionValidator();
        apiKeyRequired = checkApiKeyRequired();
        if(apiKeyRequired)
            apiKeyValidator = getApiKeyValidator();
    }

    /**
     * Sends servlet log text to the SLF4J logger at debug level.
     */
    public void log(String s) {
        logger.debug(s);
    }

    public boolean isSsoRequired() {
        return ssoRequired;
    }

    /**
     * Turning this on after init does not build a validator; checkCallPreconditions then needs
     * sessionValidator to be set already.
     */
    public void setSsoRequired(boolean ssoRequired) {
        this.ssoRequired = ssoRequired;
    }

    public boolean isApiKeyRequired() {
        return apiKeyRequired;
    }

    /**
     * Like setSsoRequired, this needs apiKeyValidator to be in place before the next checked
     * request.
     */
    public void setApiKeyRequired(boolean apiKeyRequired) {
        this.apiKeyRequired = apiKeyRequired;
    }

    public Logger getLogger() {
        return logger;
    }

    public void setLogger(Logger logger) {
        this.logger = logger;
    }

    /**
     * Wraps the three values in a JsonRpcError and writes it through HttpServices.sendJSONMessage.
     * Any exception is printed and swallowed, so the caller cannot tell whether the reply went
     * out.
     */
    protected void sendError(HttpServletRequest req, HttpServletResponse resp, int errorCode, String errorMessage, Object errorValue) {
        try {
            JsonRpcError error = new JsonRpcError(errorCode,errorMessage,errorValue);
            if(logger!=null)
                logger.debug("Sending error message:"+error);
            HttpServices.sendJSONMessage(req, resp, error);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null response writes nothing at all. Only a StreamLineException from the write is caught.
     */
    protected void sendResponse(HttpServletRequest req, HttpServletResponse resp, Object response) {
        try {
            if(logger!=null)
                logger.debug("Sending response message:"+response);
            if(response!=null)
                HttpServices.sendJSONMessage(req, resp, response);
        } catch (StreamLineException e) {
            e.printStackTrace();
        }
    }

    /**
     * The API key is checked before the session, so a request missing both gets only the API-key
     * error. Example: with apiKeyRequired true and no api_key parameter, the client gets code
     * -32000 "API_KEY is required!" and false is returned. Callers must not write a second reply
     * after false.
     */
    protected boolean checkCallPreconditions(HttpServletRequest req, HttpServletResponse resp) {
        try{
            if(apiKeyRequired && (req.getParameter("api_key")==null || !apiKeyValidator.isValid(req.getParameter("api_key"))))
                    throw new StreamLineException(-32000,"API_KEY is required!");
            if(ssoRequired && (req.getParameter("sessionId")==null || !sessionValidator.isValid(req.getParameter("sessionId"))))
                    throw new StreamLineException(-32000,"Valid session is required!");
            return true;
        } catch (StreamLineException e) {
            sendError(req, resp, e.getErrorCode(), e.getMessage(), e.getPayLoad());
            return false;
        }
    }

    /**
     * Prints the current time, then today at 07:00:00.000, then that time moved to Monday if today
     * is a weekend. Saturday adds 2 days and Sunday adds 1. For example, Saturday 15:30 becomes
     * Saturday 07:00 and then Monday 07:00.
     */
    public static void main(String[] args){
        Calendar calendar = Calendar.getInstance();
        System.out.println(""+calendar.getTime());
        calendar.set(Calendar.HOUR_OF_DAY, 7);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        System.out.println(""+calendar.getTime());
        if(calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY ||calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SUNDAY){
            calendar.add(Calendar.DATE,calendar.get(Calendar.DAY_OF_WEEK)==Calendar.SATURDAY?2:1);
        }
        System.out.println(""+calendar.getTime());
    }

}
