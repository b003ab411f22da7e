package com.syravio.streamline.xmlrpc;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.Invocation;
import com.syravio.streamline.services.reflection.ReflectionInvocationManager;
import com.syravio.streamline.services.reflection.ReflectionReference;
import com.syravio.streamline.structures.collections.InnerList;

import java.util.Map;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.slf4j.Logger;

/**
 * This is the mapped class for the xml-rpc-mechanism.
 * In the execute method, it invokes the target method through
 * a reflection invocation manager, built from the reference
 * information given at construction, and returns the result 
 * back to the xml-rpc-mechanism.
 *
 */
public class ReflectionXmlRpcHandler implements XmlRpcHandler{

	/**The information, if a sso handling, should be supported or not.*/
	protected boolean ssoRequired;
	/**The logger instance.*/
	protected Logger logger;	
	/**The handler name for execute request.*/
	protected String handlerName;
	/**The Reflection invocation manager for execute services.*/
	protected ReflectionInvocationManager manager;	

	/**
	 * The constructor of the handler, saves all important information and 
	 * instantiates a reflection invocation manager for it.
	 * @param ssoRequired - The information, if sso transparence is required or not for this services.
	 * @param logger - the logger for all output.
	 * @param handlerName - The name of the handler (service mapping).
	 * @param references - the reflection information reference storage for all services.
	 * @throws StreamLineException Will be thrown, if the invocation manager cannot be created.
	 */
	public ReflectionXmlRpcHandler(boolean ssoRequired, Logger logger, String handlerName, Map<String, ReflectionReference> references)
	throws StreamLineException{
		this.ssoRequired=ssoRequired;
		this.logger=logger;
		this.handlerName=handlerName;		
		manager=new ReflectionInvocationManager(logger, references);
	}

	/* (non-Javadoc)
	 * @see org.apache.xmlrpc.XmlRpcHandler#execute(org.apache.xmlrpc.XmlRpcRequest)
	 */
	public Object execute(XmlRpcRequest xmlRpcRequest)throws XmlRpcException{
		//	The overall parameters.
		InnerList parameters=new InnerList();
		/*	If the request is a sso request, than the first parameter contains the session id, 
		 * 	which can be ignored. If it is not a sso request, then just forward all values. */
		for(int i=ssoRequired?1:0;i<xmlRpcRequest.getParameterCount();i++)
			parameters.add(xmlRpcRequest.getParameter(i));

		//	Create the invocation object with parameters, mapped from the xml-rpc call.
		Invocation invocation=new Invocation(null, xmlRpcRequest.getMethodName());
		try {
			invocation.setParameters(manager.getParameterMap(invocation, parameters));
			//	Call the target method by the reflection manager.
			return manager.execute(invocation);
		} catch (StreamLineException e) {
			//	The exception will be rethrown as xml-rpc exception.
			throw new XmlRpcException(500, e.getMessage());
		}
	}

}
