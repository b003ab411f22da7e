package com.syravio.streamline.services.reflection;

import com.syravio.streamline.services.error.StreamLineException;

import java.util.List;
import java.util.Map;

/**
 * Determines capability to execute the implemented objects.
 */
public interface Invocable {

    /**
     * Returns a boolean value indicating whether the parameter invocation's target 
     * is reckognized in this Invocable.
     *
     * @param invocation invocation data.
     *
     * @return true if the invocation's target is reckognizable from here, false otherwise.
     */
    public boolean isMethodReckognised(Invocation invocation);

    /**
     * Returns true if the target method may return a value.
     *
     * @param invocation invocation data.
     *
     * @return true if the method, if reckognized, may return a value, false otherwise.
     * @throws com.syravio.streamline.services.error.StreamLineException
     *                     thrown if the invocation's target is not reckognizable from here.
     */
    public boolean hasMessageProcessorReturnValue(Invocation invocation) throws StreamLineException;

    /**
     * Returns a list of String objects that represent the names specified by the parameters.
     * The strings may, but not limited to, be used as replacement for parameters in executing the target.
     *
     * @param invocation invocation data.
     *
     * @return list of Strings representing the names of the parameters.
     * @throws com.syravio.streamline.services.error.StreamLineException
     *            thrown if the invocation's target is not reckognizable from here.
     */
    public List<String> getParameterNames(Invocation invocation) throws StreamLineException;

    /**
     * Returns a list of Class objects that represent the types specified by the parameters.
     * The Classes are to represent instances to be created in order to pass the values to
     * passed parameters.
     *
     * @param invocation invocation data.
     *
     * @return List of Class objects representing the types of the parameters. Class may be abstract.
     * @throws com.syravio.streamline.services.error.StreamLineException
     *          thrown if the invocation's target is not reckognizable from here.
     */
    public List<Class> getParameterTypes(Invocation invocation) throws StreamLineException;

    /**
     * Returns a Map of String-Class pairs that represent the names and types specified
     * by the parameters. The Class instances are to represent instances to be created in
     * order to pass the values to passed parameters. The Strings are the names of the
     * parameters. Both the Strings and Classes may, but not limited
     * to, be used as replacement for parameters in executing the target.
     *
     * @param invocation invocation data.
     *
     * @return Map of String-Class pairs representing the names and types of the parameters.
     * @throws StreamLineException
     *           thrown if the invocation's target is not reckognizable from here.
     */
    public Map<String, Class> getParameterMap(Invocation invocation) throws StreamLineException;

    /**
     * Executes the target of the invocation with parameters specified.
     *
     * @param invocation invocation data.
     *
     * @return Return value of the called method. It may be null or the target may
     *         not return any value at all. To determine whether the target may
     *         return a value or not use {@link #hasMessageProcessorReturnValue(Invocation)} method.
     *
     * @throws com.syravio.streamline.services.error.StreamLineException
     *          thrown if the invocation's target is not reckognizable from here.
     */
    public Object execute(Invocation invocation) throws StreamLineException;
}
