package com.syravio.streamline.xmlrpc;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.ReflectionReference;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.server.XmlRpcNoSuchHandlerException;
import org.slf4j.Logger;

/**
 * This is the reflection based xml rpc handler mapping.
 * It gets the reflection references of all streamline service classes.
 * The target of this handler mapping is to create related invocation
 * handlers for requested xml-rpc methods.
 *
 */
public class ReflectionXmlRpcHandlerMapping implements XmlRpcHandlerMapping{

	/**The information, if a sso handling, should be supported or not.*/
	protected boolean ssoRequired;	
	/**The logger instance.*/
	protected Logger logger;	
	/**The reflection information references for all streamline services.*/
	protected Map<String, ReflectionReference> references;	
	
	/**
	 * The constructor of the handler mapping.
	 * @param ssoRequired - The information, if sso should be supported or not.
	 * @param logger - the logger for all events.
	 * @param references - the reflection information references for all services.
	 */
	public ReflectionXmlRpcHandlerMapping(boolean ssoRequired, Logger logger, Map<String, ReflectionReference> references){
		this.ssoRequired=ssoRequired;
		this.logger=logger;
		this.references=references;
	}

	/* (non-Javadoc)
	 * @see org.apache.xmlrpc.server.XmlRpcHandlerMapping#getHandler(java.lang.String)
	 */
	public XmlRpcHandler getHandler(String handlerName) throws XmlRpcNoSuchHandlerException,XmlRpcException{
		//	Create a related handler by the reflection information, stored in a reference.
		try {
			return new ReflectionXmlRpcHandler(ssoRequired, logger, handlerName, references);
		} catch (StreamLineException e) {
			// If an error occurs, it will be rethrown as xml-rpc exception.
			throw new XmlRpcException(e.getMessage());
		}
	}

}
