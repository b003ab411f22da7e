/*
 * Servlet that exposes classes and singleton objects as JSON-RPC services through a
 * ReflectionJsonRpcListener. Service classes are read at init from the serviceClasses setting of
 * the servlet, the servlet context and the system properties. More can be added later with
 * addServices or addServiceSingletons. Each addition clears the cached listener, and
 * getJsonRpcListener rebuilds it lazily from both lists the next time it is needed. A static
 * instance is created when the class loads and is returned by getServletInstance.
 */
package com.syravio.streamline.jsonrpc;

import com.syravio.streamline.json.JsonRpcListener;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

public class ReflectionJsonRpcServlet extends JsonRpcDispatcherServlet {

	/**
	 * This object is separate from any instance the servlet container creates, so services added
	 * to it reach only this object.
	 */
	protected static ReflectionJsonRpcServlet servletInstanceJson = new ReflectionJsonRpcServlet();
	
	protected List <Class> services = new InnerList();
	protected List <Object> serviceSingletons = new InnerList();

	/**
	 * Adds to any previously added classes. Each source is a semicolon-separated list of class
	 * names. Null sources are skipped, names are not trimmed, and unloadable names are printed and
	 * skipped.
	 */
	protected void collectServices(String ... ss) {
		List <Class> classes = new LinkedList();
		for (String s:ss)
			if (s!=null) {
				String[] classNames = s.split(";");
				for (String className:classNames)
            try {
                Class c = this.getClass().getClassLoader().loadClass(className);
                classes.add(c);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            }
			}
		
		// Skipped when no class loaded, so an empty or missing setting leaves the existing
		// listener in place.
		if (classes.size() > 0)
			addServices(classes.toArray(new Class[classes.size()]));
	}

	public void init() throws ServletException {
		// super.init builds a listener before the configured classes are loaded; once
		// collectServices adds classes it clears that listener, so the next request rebuilds it
		// with them.
		super.init();
		try {
			// The three sources add to each other rather than override; a class named in more than
			// one source is kept once, because addServices skips duplicates.
			collectServices(getInitParameter("serviceClasses"), 
					getServletContext().getInitParameter("serviceClasses"), 
					System.getProperty("serviceClasses"));
		} catch(Exception e) {
			e.printStackTrace();
		}
	}	
        
	public void addServices(Class ... classes) {
		for (Class c:classes)
			if (!services.contains(c))
				services.add(c);
		// Clearing forces the next getJsonRpcListener call to rebuild the listener from the
		// updated list.
		listener = null;
	}

	public void addServiceSingletons(Object ... singletons) {
		for (Object o:singletons)
			if (!serviceSingletons.contains(o))
				serviceSingletons.add(o);
		listener = null;
	}
        
	public static ReflectionJsonRpcServlet getServletInstance() {
		return servletInstanceJson;
	}
        
	@Override
	protected JsonRpcListener getJsonRpcListener() throws ServletException {

		if (listener == null)
			try {
				// Classes and singletons are turned into references and merged into one map. If
				// building fails, the error is logged and listener stays null, so the next call
				// tries again.
				listener = new ReflectionJsonRpcListener(
						ssoRequired,
						logger, 
						new InnerMap(
							ReflectionServices.getReferences(services.toArray(new Class[services.size()])), 
							ReflectionServices.getReferences(serviceSingletons.toArray(new Object[serviceSingletons.size()]))
						)
					);
			} catch (Exception e) {
				logger.error(e.getMessage(), e);
			}

		return listener;
	}

}
