/*
 * Serves REST calls by reflection over registered service classes and singleton objects. At init
 * it gathers class names from semicolon-separated serviceClasses lists, taken from the servlet
 * parameter, the context parameter and the system property. Any call to addServices or
 * addServiceSingletons clears the invocation manager. The next call then rebuilds it from both
 * lists and re-reads ssoRequired.
 */
package com.syravio.streamline.rest;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.services.reflection.Invocation;
import com.syravio.streamline.services.reflection.ReflectionInvocationManager;
import com.syravio.streamline.services.reflection.ReflectionServices;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;

public class ReflectionRestServlet extends RestDispatcherServlet {

  /**
   * Set when the class loads: getServletInstance sees the field still null and creates a new
   * instance.
   */
  protected static ReflectionRestServlet servletInstance = ReflectionRestServlet.getServletInstance();

  protected ReflectionInvocationManager manager;

  protected List<Class> services = new InnerList();
  protected List<Object> serviceSingletons = new InnerList();

  /**
   * Null lists are skipped, and each list is split on ";". For "a.B;c.D" two loads are attempted.
   * A name that fails to load, including an empty one, is printed and skipped. addServices runs
   * only if at least one class loaded.
   */
  protected void collectServices(String... serviceClassLists) {
    List<Class> classes = new LinkedList();
    for (String serviceClassList : serviceClassLists) {
      if (serviceClassList != null) {
        String[] classNames = serviceClassList.split(";");
        for (String className : classNames) {
          Class c;
          try {
            c = getClass().getClassLoader().loadClass(className);
            classes.add(c);
          } catch (ClassNotFoundException e) {
            e.printStackTrace();
          }
        }
      }
    }
    if (classes.size() > 0) {
      addServices(classes.toArray(new Class[classes.size()]));
    }
  }

  @Override
  public void init() throws ServletException {
    // The superclass init runs first, so init parameters and the servlet context are ready before
    // services are read.
    super.init();
    try {
      //init Services
      String servletServices = getInitParameter("serviceClasses");
      String contextServices = getServletContext().getInitParameter("serviceClasses");
      String systemServices = System.getProperty("serviceClasses");
      collectServices(servletServices, contextServices, systemServices);

    } catch (Exception e) {
      // Failures are only printed, so the servlet still starts, possibly with no services.
      e.printStackTrace();
    }
  }

  public static ReflectionRestServlet getServletInstance() {
    if (servletInstance == null) {
      servletInstance = new ReflectionRestServlet();
    }
    return servletInstance;
  }

  public void addServices(Class... newServices) {
    for (Class c : newServices) {
      // contains keeps each class once, so registering the same class from several sources adds it
      // only once.
      if (!services.contains(c)) {
        services.add(c);
      }
    }
    // Clearing the manager makes the next call rebuild it with the enlarged list.
    manager = null;
  }

  public void addServiceSingletons(Object... newSingletons) {
    for (Object o : newSingletons) {
      if (!serviceSingletons.contains(o)) {
        serviceSingletons.add(o);
      }
    }
    manager = null;
  }

  @Override
  protected Object call(Invocation invocation) throws StreamLineException {
    // The manager is built lazily. A missing or non-"true" ssoRequired parameter sets SSO to
    // false.
    if (manager == null) {

      String req = this.getServletConfig().getInitParameter("ssoRequired");
      setSsoRequired(req != null && Boolean.parseBoolean(req));

      // References from the service classes and the singletons are combined into one map for the
      // manager.
      manager = new ReflectionInvocationManager(logger, new InnerMap(ReflectionServices.getReferences(services.toArray(new Class[services.size()])), ReflectionServices.getReferences(serviceSingletons.toArray(new Object[serviceSingletons.size()]))));
    }

    return manager.execute(invocation);
  }

}
