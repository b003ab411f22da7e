package com.syravio.streamline.services.reflection;

import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;

/**
 * Maps reference names, either "method" or "Entity.method", to Java methods. These are resolved
 * once at construction and cached with their parameter names, types and name-to-type maps.
 */
public class ReflectionInvocationManager implements Invocable {

    protected Logger logger;
    protected Map<String, ReflectionReference> references;

    protected Map<String,Method> reflectReferences =
            new HashMap<String, Method>();
    protected Map<String,List<String>> reflectFormalParameterNames =
            new HashMap<String, List<String>>();
    protected Map<String,List<Class>> reflectFormalParameterTypes =
            new HashMap<String, List<Class>>();
    protected Map<String,Map<String,Class>> reflectFormalParameterMaps =
            new HashMap<String, Map<String, Class>>();

    public ReflectionInvocationManager(Logger logger, Map<String, ReflectionReference> references)
            throws StreamLineException {
        this.logger = logger;
        this.references = references;
        collectReflectionReference();
    }

    /**
     * Drops everything up to the first dot: "Calc.add" gives "add", "a.b.c" gives "b.c".
     */
    protected String getMethodName(String reference) {
        return reference.contains(".") ? reference.substring(reference.indexOf(".")+1) : reference;
    }

    /**
     * The caches are filled only here, so keys added to references later have no cached Method,
     * names or types.
     */
    protected void collectReflectionReference() throws StreamLineException { 
        for (String referenceName : references.keySet()) {
            ReflectionReference reference = references.get(referenceName);
            reflectReferences.put(referenceName,
                    ReflectionServices.getMethod(reference.getTypeReference(), getMethodName(referenceName)));
            reflectFormalParameterNames.put(referenceName,
                    ReflectionServices.getFormalParameterNames(reflectReferences.get(referenceName)));
            reflectFormalParameterTypes.put(referenceName,
                    ReflectionServices.getFormalParameterTypes(reflectReferences.get(referenceName)));
            reflectFormalParameterMaps.put(referenceName,
                    ReflectionServices.getFormalParameterMap(reflectReferences.get(referenceName)));
        }
    }

    /**
     * Matching ignores case. A dotted key matches "entity.method" or a method name given whole as
     * "Entity.method"; a plain key matches only the method name. If several keys match, the first
     * in map iteration order wins; null when none does.
     */
    public String getMethodReferenceName(Invocation invocation) {
        for (String s : references.keySet()) {
            if ( //if a call comes in fully qualified manner, use this part, otherwise, the next
                 (s.contains(".") && s.equalsIgnoreCase(invocation.getEntity() + "." + invocation.getMethod())) ||
                 s.equalsIgnoreCase(invocation.getMethod())
               )  {
                return s;
            }
        }
        return null; //reference not found
    }

    @Override
    public boolean isMethodReckognised(Invocation invocation) {
        return getMethodReferenceName(invocation) != null;
    }

    @Override
    public boolean hasMessageProcessorReturnValue(Invocation invocation) throws StreamLineException {
        if (!isMethodReckognised(invocation)) {
            throw new StreamLineException("Invocation's target cannot be identified.");
        }
        Class returnType = reflectReferences.get(getMethodReferenceName(invocation)).getReturnType();
        // Both primitive void and the Void wrapper count as no return value.
        return !returnType.equals(void.class) && !returnType.equals(Void.class);
    }

    @Override
    public List<String> getParameterNames(Invocation invocation) throws StreamLineException {
        if (!isMethodReckognised(invocation)) {
            throw new StreamLineException("Invocation's target cannot be identified.");
        }
        return reflectFormalParameterNames.get(getMethodReferenceName(invocation));
    }

    /**
     * The returned list should, presumably, returns a number of Class object.
     * This list is to be joined with the list of the parameters given to invocation.
     * Each element of the list corresponds to an element of the parameter list.
     * @param invocation invocation instance to identify the target and the call parameters.
     * @return list of the formal parameter types.
     * @throws StreamLineException
     */
    @Override
    public List<Class> getParameterTypes(Invocation invocation) throws StreamLineException {
        if (!isMethodReckognised(invocation)) {
            throw new StreamLineException("Invocation's target cannot be identified.");
        }
        return reflectFormalParameterTypes.get(getMethodReferenceName(invocation));
    }

    /**
     * Pairs values by position, so the i-th formal name gets the i-th value; extra values are
     * ignored.
     */
    public Map<String,Object> getParameterMap(Invocation invocation, InnerList<Object> parameters)
            throws StreamLineException {
        List<String> parameterNames = getParameterNames(invocation);
        Map<String,Object> res = new HashMap<String, Object>();
        for (int i=0;i<parameterNames.size();i++) {
            String parameterName = parameterNames.get(i);
            res.put(parameterName, parameters.get(i));
        }
        return res;
    }

    /**
     * The returned map should, presumably, maps the formal parameter names to the types expected to be passed to them.
     * This map is to be joined with the list of the parameters given to invocation.
     * Each element of the map key list is expected to pair the element list of the invocation object.
     * @param invocation invocation instance to identify the target and the call parameters.
     * @return the map value for the invocation target and the parameter.
     * @throws StreamLineException
     */
    @Override
    public Map<String, Class> getParameterMap(Invocation invocation) throws StreamLineException {
        if (!isMethodReckognised(invocation)) {
            throw new StreamLineException("Invocation's target cannot be identified.");
        }
        return reflectFormalParameterMaps.get(getMethodReferenceName(invocation));
    }

    /**
     * This populates the parameter values, assigning them to the formal parameter names.
     * @param invocation invocation instance to get the parameters from.
     * @throws StreamLineException
     */
    public Object[] getParameters(Invocation invocation) throws StreamLineException {
        //this returns the formal parameter names as defined in the code, not the name published via message processor.
        List<String> formalParameterNames = getParameterNames(invocation);
        // Values are looked up by formal name and placed in declaration order, as the method
        // expects them.
        Object[] params = new Object[formalParameterNames.size()];
        for (int i=0;i<formalParameterNames.size();i++) {
            //The value properly passed to the formal parameter of the method, allowing the method to make use of the data properly.
            params[i] = invocation.getParameters().get(formalParameterNames.get(i));
        }
        return params;
    }

    @Override
    public Object execute(Invocation invocation) throws StreamLineException {
        try {
            String referenceName = getMethodReferenceName(invocation);
            ReflectionReference ref = references.get(referenceName);

            logger.debug("Calling " + ref + " by: " + invocation);

            // An unrecognised invocation fails here; the debug line above tolerates a null ref.
            boolean hasReturnValue = hasMessageProcessorReturnValue(invocation);
            getParameterNames(invocation);
            Object[] params = getParameters(invocation);

            // Static references pass the Class as target. Otherwise newInstance supplies the
            // singleton or a fresh object per call.
            Object o = ReflectionServices.invokeMethodALike(
                    reflectReferences.get(referenceName),
                    ref.isStaticReference() ? ref.getTypeReference() : ref.newInstance(),
                    params
            );
            // Methods without a return value report the string "Success".
            return hasReturnValue ? o : "Success";
        } catch (Exception e) {
            e.printStackTrace();
            // Every failure is rethrown as StreamLineException carrying only the message; the
            // cause is dropped.
            throw new StreamLineException(e.getMessage());
        }
    }

    @Override
    public String toString() {
        return "ReflectionInvocationManager{" +
               "logger=" + logger +
               ", references=" + references +
               ", reflectReferences=" + reflectReferences +
               ", reflectFormalParameterNames=" + reflectFormalParameterNames +
               ", reflectFormalParameterTypes=" + reflectFormalParameterTypes +
               ", reflectFormalParameterMaps=" + reflectFormalParameterMaps +
               '}';
    }
}
