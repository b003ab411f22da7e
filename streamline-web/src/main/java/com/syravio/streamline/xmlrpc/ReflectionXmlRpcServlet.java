package com.syravio.streamline.xmlrpc;

import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;

public class ReflectionXmlRpcServlet extends XmlDispatcherServlet{

	protected static ReflectionXmlRpcServlet servletInstance=new ReflectionXmlRpcServlet();
	protected List<Class> services=new InnerList<Class>();
	protected ReflectionXmlRpcHandlerMapping mapping;
	
	protected void collectServices(String... paths){
		List<Class> classes=new LinkedList<Class>();
		for(String path:paths){
			if( path!=null )	{
				//	A list separation by ';' is allowed.
				String[] classNames=path.split(";");
				for(String className:classNames)
					try {
						Class c=getClass().getClassLoader().loadClass(className);
						classes.add(c);
					} catch (ClassNotFoundException e) {
						e.printStackTrace();
					}
			}
		}
		if( classes.size()>0 )	addServices(classes.toArray(new Class[classes.size()]));
	}
	
	@Override
	public void init() throws ServletException {
		super.init();
		try{
			//	All service classes will be retrieved of the servlet and context
			//	init parameters and the system properties. It is also possible to have
			//	multiple classes in one parameter entry.
			collectServices(getInitParameter("serviceClasses"), getServletContext().getInitParameter("serviceClasses"), System.getProperty("serviceClasses"));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * XmlRpcServlet hands each init parameter to the public setter of its name and refuses to
	 * start when there is none, so the serviceClasses parameter needs this setter.
	 */
	public void setServiceClasses(String serviceClasses){
		collectServices(serviceClasses);
	}
	
	/**
	 * The ssoRequired parameter needs a setter too; isSsoRequired reads it from the init parameters.
	 */
	public void setSsoRequired(boolean ssoRequired){
	}
	
	/**
	 * A service class can be added via this method, just before the servlet initialization.
	 * @param services_ - the list of service classes, which should be registered as possible xml-rpc invocation classes.
	 */
	public void addServices(Class... services_){
		for(Class c:services_)
			if(!services.contains(c))
				services.add(c);
		//	Notice, the former created mapping is not valid any longer.
		this.mapping=null;
	}
	
	/**
	 * Returns the statically created servlet instance.
	 */
	public static ReflectionXmlRpcServlet getServletInstance(){
		return servletInstance;
	}
	
	/**
	 * This method checks, if the sso methodics related to xml rpc are enabled or not.
	 * @return <code>true</code> if the sso methodics for xml-rpc invocations are enabled - <code>false</code>
	 * otherwise.
	 */
	protected boolean isSsoRequired(){
		String req=getServletConfig().getInitParameter("ssoRequired");
		if( req!=null )	return Boolean.parseBoolean(req);
		return false;
	}

	protected XmlRpcHandlerMapping newXmlRpcHandlerMapping() throws XmlRpcException{
		if( mapping==null )
			//	A new mapping will be created and passed to the caller. 
			//	During this process, the classes will be reflected and
			//	all available reflection informations will be stored in
			//	references.
			try {
				//	The reflection reference mapping, which contains references
				//	for all service methods, will be gathered as needed for method
				//	invocations.
				return new ReflectionXmlRpcHandlerMapping(isSsoRequired(), logger, ReflectionServices.getReferences(services.toArray(new Class[services.size()])));
			} catch (Exception e) {
				//	An exception will be rethrown, if somethings went wrong.
				throw new XmlRpcException(e.getMessage(), e);
			}
		return mapping;
	}
}
