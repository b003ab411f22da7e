package com.syravio.streamline.xmlrpc;

import org.apache.xmlrpc.webserver.XmlRpcServlet;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The dispatcher servlet for XML-RPC. Subclasses supply the handler mapping through
 * newXmlRpcHandlerMapping.
 */
public abstract class XmlDispatcherServlet extends XmlRpcServlet {

	protected Logger logger = LoggerFactory.getLogger(getClass());

}
