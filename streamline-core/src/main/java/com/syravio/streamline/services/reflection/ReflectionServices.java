package com.syravio.streamline.services.reflection;

import com.syravio.streamline.services.OperationServices;
import com.syravio.streamline.services.RegularServices;
import com.syravio.streamline.services.StringServices;
import com.syravio.streamline.services.ThreadServices;
import com.syravio.streamline.services.TypeServices;
import com.syravio.streamline.services.error.StreamLineException;
import com.syravio.streamline.structures.collections.InnerList;
import com.syravio.streamline.structures.collections.InnerMap;

import java.io.Serializable;
import java.lang.annotation.Annotation;
import java.lang.reflect.AnnotatedElement;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;

import org.svenson.JSONTypeHint;

public class ReflectionServices {

    /**
     * Builds an array of the component type, choosing the TypeServices method "convertTo" + the
     * capitalised simple component name that takes the first element's class. For example,
     * component int selects convertToInt. An empty list gives an empty array. When no such method
     * matches, elements are stored as they are, and Array.set unwraps wrappers into a primitive array.
     */
    private static Object convertToArray(List l, Class arrayType) throws InvocationTargetException, IllegalAccessException {
        String resultTypeName = arrayType.getComponentType().getSimpleName();
        Method converter = null;
        try {
            converter = l.isEmpty() ? null : getMethod(TypeServices.class, "convertTo" + resultTypeName.substring(0, 1).toUpperCase() + resultTypeName.substring(1), l.get(0).getClass());
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        }
        Object array = Array.newInstance(arrayType.getComponentType(), l.size());
        for (int i = 0; i < l.size(); i++) {
            // The receiver passed to invoke is ignored for a static converter.
            Array.set(array, i, converter == null ? l.get(i) : converter.invoke(TypeServices.class, l.get(i)));
        }
        return array;
    }
    /** The prefix of a environmental reference is $ i.e. $SYSTEM_DATE. Environmental references are special predefined references. */
    public static final String ENVIRONMENTAL_REFERENCE = "$";



    /**
     * This method looks for the occurrences the given annotation in the specified items.
     * @param annotationType the type of annotation one looks for
     * @param elements the annotated element one wants to select out
     * @param <T> the type of annotated element.
     * @param <P> the type of annotation one looks for. (Implies that the next parameter should be subclass.)
     * @return a <T> type variable containing items.
     */
    public static <T extends AnnotatedElement, P extends Annotation> Collection<T> getAnnotatedElements(Class<P> annotationType, T... elements) {
        ArrayList<T> list = new ArrayList<T>();
        for (AnnotatedElement ae : elements) for (Annotation a : ae.getAnnotations()) if (annotationType.isInstance(a)) list.add((T) ae);
        return list;

    }

    /**
     * This method removed those fields from the specified collection are related to the super class of
     * the specified class. If the subclass contains a field with the same name, which hides the field in the super class,
     * the hiding field will be reuturned, but the reference on the field in super class will be omitted!
     * @param declaredFields the collection which will be evaluated
     * @param relatedClass the class to which the field are belonged
     * @return a collection containing just those fields which are related to the given class.
     */
    public static Collection<Field> removeHidedFields(Collection<Field> declaredFields, Class relatedClass) {
        InnerList<Field> result = new InnerList<Field>();
        for (Field field : declaredFields) {
            if (field.getDeclaringClass().equals(relatedClass)) result.add(field);
            else {
                boolean needed = true;
                for (Field iField : declaredFields) {
                    // A field from another class is dropped when a field of the same name is
                    // declared in a subclass of its declaring class. Example: with B extends A and
                    // C extends B, for relatedClass C, A.x is dropped because B.x hides it, while
                    // B.x is kept unless C.x exists. Fields of relatedClass are always kept. Cost
                    // is quadratic in the collection size.
                    if (!iField.equals(field) && iField.getName().equals(field.getName()) && field.getDeclaringClass().isAssignableFrom(iField.getDeclaringClass())) {
                        needed = false;
                        break;
                    }
                }
                if (needed) result.add(field);
            }
        }
        return result;
    }

    /**
     * This is the same functionality as the  <pre>getAnnotatedElements</pre> just the providing method
     * is diffetent; it is <pre>getFields</pre> instead of getFields.
     * This method looks for the occurrences the given annotation in the specified items.
     * @param annotationType the type of annotation one looks for
     * @param clz the class which contains the fields
     * @param <T> the type of annotated element.
     * @param <P> the type of annotation one looks for. (Implies that the next parameter should be subclass.)
     * @return a <T> type variable containing items.
     * @see #getAnnotatedElements(Class, AnnotatedElement[])
     */
    public static <T extends AnnotatedElement, P extends Annotation> Collection<T> getAnnotatedFields(Class<P> annotationType, Class clz) {
        // Covers public fields only, inherited ones included.
        return getAnnotatedElements(annotationType, (T[]) clz.getFields());
    }

    /**
     * This is the same functionality as the  <pre>getAnnotatedElements</pre> just the providing method
     * is different; it is <pre>getDeclaredFields</pre> instead of getFields. It searches in all kind of
     * fields i.e. private fields to.
     * This method looks for the occurrences the given annotation in the specified items.
     * @param annotationType the type of annotation one looks for
     * @param clz the class which contains the fields
     * @param <T> the type of annotated element.
     * @param <P> the type of annotation one looks for. (Implies that the next parameter should be subclass.)
     * @return a <T> type variable containing items.
     * @see #getAnnotatedElements(Class, AnnotatedElement[])
     */
    public static <T extends AnnotatedElement, P extends Annotation> Collection<T> getAnnotatedDeclaredFields(Class<P> annotationType, Class clz) {
        // Covers fields of this class of any access, but no inherited ones.
        return getAnnotatedElements(annotationType, (T[]) clz.getDeclaredFields());
    }

    /**
     * This method looks for the occurrences the given annotation in the specified items.
     * @param annotationType the type of annotation one looks for
     * @param clz the class which contains the fields
     * @param <T> the type of annotated element.
     * @param <P> the type of annotation one looks for. (Implies that the next parameter should be subclass.)
     * @return a <T> type variable containing items.
     * @see #getAnnotatedElements(Class, AnnotatedElement[])
     */
    public static <T extends AnnotatedElement, P extends Annotation> Collection<T> getAnnotatedMethods(Class<P> annotationType, Class clz) {
        // getDeclaredMethods covers methods of this class of any access, but no inherited ones.
        return getAnnotatedElements(annotationType, (T[]) clz.getDeclaredMethods());
    }

    /**
     * This method returns all public fields of the specified class.
     *
     * @param clz the class which contains the fields
     * @param <T> the type of annotated element.
     * @return the public fields
     */
    public static <T extends AnnotatedElement> Collection<T> getFields(Class clz) {
        return new InnerList(clz.getFields());
    }

    /**
     * This method returns all fields (no matter their access specifier) of the specified class.
     *
     * @param clz the class which contains the fields
     * @param <T> the type of annotated element.
     * @return the fields
     */
    public static <T extends AnnotatedElement> Collection<T> getDeclaredFields(Class clz) {
        return new InnerList(clz.getDeclaredFields());
    }

    /**
     * Returns true if there is a method with the given name in the specified class;
     * otherwise false.
     * @param c
     * @param name
     * @return
     */
    public static boolean isMethodExist(Class c, String name) {
        InnerList<Method> list = new InnerList<Method>(c.getDeclaredMethods(), c.getMethods());
        for (Method m : list) {
            if (m.getName().equals(name))
                return true;
        }

        return false;
    }

    /**
     * This method return the classes of the input objects.
     * @param types
     * @return
     */
    public static Class[] getTypes(Serializable... types) {
        Class[] classes = new Class[types.length];
        for (int i = 0; i < types.length; i++)
            classes[i] = types[i] == null ? Object.class : types[i].getClass();
        return classes;
    }

    /**
     * This function returns those fields which can be considered as wrapped bean property.
     *
     * @param c the abstract description of the class
     * @return returns a List for String containing the names of those fields which has a pair of get- and set- method.
     */
    public static List<String> getBeanProperties(Class c) {
        InnerList<String> res = new InnerList<String>();
        InnerList<Field> list = new InnerList<Field>(c.getDeclaredFields(), c.getFields());

        for (Field field : list) {
            field.setAccessible(true);
            // For example, "name" is checked against setName, getName and isName.
            String fieldName = Character.toUpperCase(field.getName().charAt(0)) + field.getName().substring(1);
            Method sm = getMethod(c, "set" + fieldName);
            Method gm = getMethod(c, "get" + fieldName);
            Method im = getMethod(c, "is" + fieldName);

            // The setter is matched by name only, whatever its arity. A public field declared in c
            // is listed in both arrays, so its name may be added twice.
            if (sm != null && (gm != null || im != null))
                res.add(field.getName());
        }

        return res;
    }

    /**
     * This function searches a field with the specified name on the specified class including all
     * declared member of course.
     * @param name the name of the field
     * @return if there is a field in the class with the specified name then that item will return otherwise it returns null.
     * @throws NoSuchMethodException
     */
    public static Field getField(Class c, String name) throws NoSuchMethodException {
        InnerList<Field> list = new InnerList<Field>(c.getDeclaredFields(), c.getFields());
        for (Field field : list) {
            if (field.getName().equals(name)) {
                field.setAccessible(true);
                return field;
            }
        }

        return null;
    }

    /**
     * This function searches a method with the specified name on the specified class including all
     * declared member of course.
     * @param name the name of the method
     * @return if there is a method in the class with the specified name then that item will return otherwise it returns null.
     */
    public static Method getMethod(Class c, String name) {
        // Only the name is compared, and getDeclaredMethods order is unspecified, so with
        // overloads the method returned is not fixed. The returned method is left accessible.
        InnerList<Method> list = new InnerList<Method>(c.getDeclaredMethods(), c.getMethods());
        for (Method m : list) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                return m;
            }
        }

        return null;
    }

    private static boolean isConvenientMethod(String methodName, Method m, boolean convertingEnabled, Class... parameters) {
        if (m.getName().equals(methodName)) {
            Class[] parameterTypes = m.getParameterTypes();
            if (parameters.length == parameterTypes.length) {
                boolean equals = true;
                // Matching stops at the first mismatch. A primitive parameter never matches its
                // wrapper class: int.class is not assignable from Integer.class. The List-to-array
                // allowance applies only when convertingEnabled is true, which getMethod below
                // never passes.
                for (int i = 0; equals && i < parameters.length; i++)
                    equals = m.getParameterTypes()[i].isAssignableFrom(parameters[i]) || convertingEnabled && List.class.isAssignableFrom(parameters[i]) && parameterTypes[i].isArray();

                if (equals) {
                    return true;
                }
            }
        }

        return false;

    }

    /**
     * Fetches the method with the given parameter and name from the specified class.
     * @param c the class where the method is located
     * @param name the name of the method
     * @param parameters the parameters of the method.
     * @return return the reflection of the method, or null if there is no such method
     * @throws NoSuchMethodException
     */
    public static Method getMethod(Class c, String name, Class... parameters) throws NoSuchMethodException {
        InnerList<Method> list = new InnerList<Method>(c.getDeclaredMethods(), c.getMethods());
        for (Method m : list) {
            if (isConvenientMethod(name, m, false, parameters)) {
                m.setAccessible(true);
                return m;
            }
        }

        return null;
    }

    /**
     * Returns the constructors of the specified class.
     * @param c the class
     * @return the constructor list
     */
    public static <T> List<Constructor<T>> getConstructors(Class<T> c) {
        // Public constructors also appear among the declared ones, so the list may contain each of
        // them twice.
        return new InnerList<Constructor<T>>((Constructor<T>[]) c.getConstructors(), (Constructor<T>[]) c.getDeclaredConstructors());
    }


    /**
     * This method straightly creates a new instance but it is less safe if the class is an inner class.
     * @param tc the class of the object which will be created.
     * @return the new instance
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException
     */
    public static <T> T newInstance(Class<T> tc) throws InvocationTargetException, IllegalAccessException, InstantiationException {
        // A non-static member class needs its outer instance as the hidden first constructor
        // argument, so the no-argument path cannot build it. Local and anonymous classes are not
        // member classes and are not caught here.
        if (tc.isMemberClass() && !Modifier.isStatic(tc.getModifiers())) {
            throw new InstantiationException("To instantiate an inner class, an instance of the outer class is needed!");
        }

        return tc.newInstance();
    }

    /**
     * This method is the extended version of the <pre>newInstance</pre> method previously mentioned.
     * This function tires to find the proper constructor which gets out an object of the outer class.
     * @param tc
     * @param outerClassInstance
     * @return the new instance
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws InstantiationException if something goes wrong during the instantiation
     */
    public static <T> T newInstance(Class<T> tc, Object outerClassInstance) throws InvocationTargetException, IllegalAccessException, InstantiationException {
        // With a null outer instance, or a class that is not an inner member class, this takes the
        // no-argument path, which rejects inner member classes. Only constructors whose single
        // parameter accepts the outer instance are tried.
        if (tc.isMemberClass() && !Modifier.isStatic(tc.getModifiers()) && outerClassInstance != null) {
            List<Constructor<T>> constructors = getConstructors(tc);
            for (Constructor<T> c : constructors)
                if (c.getParameterTypes().length == 1 && c.getParameterTypes()[0].isAssignableFrom(outerClassInstance.getClass())) {
                    return c.newInstance(outerClassInstance);
                }

            throw new InstantiationException("No proper constructor found!");
        } else
            return newInstance(tc);
    }

    public static boolean isVarargs(Class[] types) {
        // Any trailing array parameter counts as varargs, whether or not the method was declared
        // with "...".
        return (types != null && types.length > 0 && types[types.length - 1].isArray());
    }

    /**
     * Packs the trailing arguments into an array of the last parameter's component type. Example:
     * types [String, Object[]] with ("a", 1, 2) gives ["a", Object[]{1, 2}]. At least types.length
     * - 1 arguments are required, or the array size goes negative. A primitive component type such
     * as int[] cannot be cast to Object[].
     */
    public static Object[] conformiseParameters(Class[] types, Object... parameters) {
        // A list or an array passed alone as the last argument is taken as the array itself.
        if (!isVarargs(types) || parameters.length == types.length && (parameters[types.length - 1] instanceof List || parameters[types.length - 1] != null && parameters[types.length - 1].getClass().isArray())) return parameters;
        Object[] converted = new Object[types.length];
        for (int i = 0; i < types.length - 1; i++)
            converted[i] = parameters[i];

        Object[] array = (Object[]) Array.newInstance(types[types.length - 1].getComponentType(), parameters.length - types.length + 1);

        for (int i = 0; i < array.length; i++)
            array[i] = parameters[types.length - 1 + i];

        converted[types.length - 1] = array;

        return converted;
    }

    /**
     * Invokes the given method on the specified owner instance with the specified parameter objects without checking and conversion.
     * @param m the method which should be executed
     * @param owner the object on which one executes the operation
     * @param parameters the parameter of the method
     * @param <T> the type that the return value can be converted into
     * @return on success it returns an object which is the result of the operation.
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    public static <T> T simpleInvokeMethod(Method m, Object owner, Object[] parameters) throws InvocationTargetException, IllegalAccessException {
        m.setAccessible(true);
        return (T) m.invoke(owner, parameters);
    }

    /**
     * Invokes the given method (referred with a explicit name) on the specified owner instance with the specified parameter objects after check and
     * conversion have been completed.
     * @param methodName the name of the method
     * @param owner the object on which one executes the operation
     * @param parameters the parameter of the method
     * @return on success it returns an object which is the result of the operation.
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException if the operation is failed because of lack of appropriate operation
     */
    public static <T> T invokeMethodALike(String methodName, Object owner, Object... parameters) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, StreamLineException {
        // Passing a Class as owner selects its static methods. Lookup is by name only, so the
        // first overload found is used.
        Class c = owner instanceof Class ? (Class) owner : owner.getClass();
        Method m = ReflectionServices.getMethod(c, methodName);
        if (m == null) throw new NoSuchMethodException("No matching found:" + methodName);
        return invokeMethodALike(m, owner, parameters);
    }

    /**
     * Invokes the given method on the specified owner instance with the specified parameter objects after check and
     * conversion have been completed.
     * @param m the method which should be executed
     * @param owner the object on which one executes the operation
     * @param parameters the parameter of the method
     * @return on success it returns an object which is the result of the operation.
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException if the operation is failed because of lack of appropriate operation
     */
    public static <T> T invokeMethodALike(Method m, Object owner, Object... parameters) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, StreamLineException {

        if (m == null)
            throw new IllegalArgumentException("Method reference is null!");

        m.setAccessible(true);
        // Packing must come before conversion, so that index i lines up with parameter type i.
        // Without varargs, at least as many arguments as parameters are needed, and extra ones are
        // ignored.
        parameters = conformiseParameters(m.getParameterTypes(), parameters);

        Object[] realParameters = new Object[m.getParameterTypes().length];

        for (int i = 0; i < realParameters.length; i++) {
            realParameters[i] = parameters[i] instanceof List && m.getParameterTypes()[i].isArray() ? convertToArray((List) parameters[i], m.getParameterTypes()[i]) : TypeServices.convert(parameters[i], m.getParameterTypes()[i]);
        }

        // Type convert
        if (isParameterListAnnotated(m)) {
            // Every parameter is known to carry P at this point, so this lookup cannot fail on a
            // missing annotation, and index i matches parameter i.
            List<com.syravio.streamline.annotation.P> annotations = getFormalParameterAnnotations(m);
            for (int i = 0; i < realParameters.length; i++)
                if (realParameters[i] != null) {
                    // A map arriving for a parameter whose type lies outside the java.* packages
                    // is filled into an instance of that type.
                    if (HashMap.class.isAssignableFrom(realParameters[i].getClass()) && !m.getParameterTypes()[i].getPackage().getName().startsWith("java.")) {
                        realParameters[i] = TypeServices.fillObject((HashMap) realParameters[i], m.getParameterTypes()[i]);
                    } else if (List.class.isAssignableFrom(realParameters[i].getClass()) && !annotations.get(i).collectedType().equals(Object.class)) {
                        List l = (List) realParameters[i];
                        List res = new LinkedList();
                        for (Object o : l)
                            if (o instanceof HashMap) {
                                res.add(TypeServices.fillObject((HashMap) o, annotations.get(i).collectedType()));
                            } else res.add(o);
                        // The parameter always receives a new LinkedList, whatever list type the
                        // conversion produced.
                        realParameters[i] = res;
                    }
                    else if (HashMap.class.isAssignableFrom(realParameters[i].getClass()) && (!annotations.get(i).collectedType().equals(Object.class) || !annotations.get(i).keyType().equals(Object.class))) {
                        HashMap h = (HashMap) realParameters[i];
                        boolean customKey = !annotations.get(i).keyType().equals(Object.class);
                        boolean customValue = !annotations.get(i).collectedType().equals(Object.class);
                        // iterate over a copy of the keys because the map is modified inside the loop
                        for (Object o : new ArrayList(h.keySet())) {
                            Object key = o;
                            Object value = h.get(o);
                            // The old key is removed before the converted key is put, because the
                            // converted key is a different object and would otherwise sit next to
                            // the original. The map is changed in place.
                            h.remove(key);
                            if (customKey && key instanceof HashMap) {
                                key = TypeServices.fillObject((HashMap) key, annotations.get(i).keyType());
                            }

                            if (customValue && value instanceof HashMap) {
                                value = TypeServices.fillObject((HashMap) value, annotations.get(i).collectedType());
                            }

                            h.put(key, value);
                        }
                    }
                }
        }

        return invokeMethod(m, owner, realParameters);
    }

    /**
     * Invokes the given method (referred with a explicit name) on the specified owner instance with the specified parameter objects without checking and conversion.
     * @param methodName the name of the method
     * @param owner the object on which one executes the operation
     * @param parameters the parameter of the method
     * @param <T> the type that the return value can be converted into
     * @return on success it returns an object which is the result of the operation.
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     * @throws NoSuchMethodException if the operation is failed because of lack of appropriate operation
     */
    public static <T> T invokeMethod(String methodName, Object owner, Object... parameters) throws InvocationTargetException, IllegalAccessException, NoSuchMethodException, StreamLineException {
        // An unknown name yields a null method, which invokeMethod(Method...) rejects with
        // IllegalArgumentException rather than NoSuchMethodException.
        Method m = ReflectionServices.getMethod(owner instanceof Class ? (Class) owner : owner.getClass(), methodName);
        return invokeMethod(m, owner, parameters);
    }

    /**
     * Invokes the given method (referred with a explicit name) on the specified owner instance
     * with the specified parameter objects without checking and conversion.
     * Note: the method runs parallel with the caller method; meaning that if the timeout elapses the caller method will finish
     * even if the background method did not. In case of timeout there is no guarantee whether the background process will finish.
     *
     * @param methodName the name of the method
     * @param owner      the object on which one executes the operation
     * @param parameters the parameter of the method
     * @param <T>        the type that the return value can be converted into
     * @return on success it returns an object which is the result of the operation.
     * @throws StreamLineException if the method did not finish in time or failed
     */
    public static <T> T invokeMethod(final String methodName, final Object owner, long timeout, TimeUnit timeunit, final Object... parameters) throws StreamLineException {
        final CountDownLatch latch = new CountDownLatch(1);
        final LinkedList<T> list = new LinkedList();
        final LinkedList<Exception> errors = new LinkedList();
        ThreadServices.getStpe().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    list.add((T) ReflectionServices.invokeMethod(methodName, owner, parameters));
                } catch (Exception e) {
                    errors.add(e);
                }
                // Counted down after both success and failure, so a failing call releases the
                // caller at once instead of waiting for the timeout.
                latch.countDown();
            }
        });
        try {
            // The submitted task keeps running after this method gives up.
            if (!latch.await(timeout, timeunit))
                throw new StreamLineException("Method did not executed in time");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StreamLineException("Waiting for the method was interrupted", e);
        }
        // An empty list here means a failure, which gets the timeout's message with the error as
        // cause. A method that returns null still adds an element, because LinkedList accepts
        // null, so it is not reported as a timeout.
        if (list.size() == 0) {
            throw errors.size() == 0 ? new StreamLineException("Method did not executed in time") : new StreamLineException("Method did not executed in time", errors.get(0));
        }
        return list.get(0);
    }

    /**
     * Invokes the given method on the specified owner instance with the specified parameter objects without checking and conversion.
     * @param m the method which should be executed
     * @param owner the object on which one executes the operation
     * @param parameters the parameter of the method
     * @param <T> the type that the return value can be converted into
     * @return on success it returns an object which is the result of the operation.
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    public static <T> T invokeMethod(Method m, Object owner, Object... parameters) throws InvocationTargetException, IllegalAccessException {
        if (m == null)
            throw new IllegalArgumentException("Method reference is null!");

        m.setAccessible(true);

        // Methods with no parameters are invoked without arguments, so anything passed is ignored.
        // Otherwise the array goes through as it is, with no varargs packing or conversion.
        return m.getParameterTypes().length == 0 ? (T) m.invoke(owner) : (T) m.invoke(owner, parameters);
    }

    /**
     * Invokes the given method on the specified owner instance with the specified parameter objects without checking and conversion.
     * Note: the method runs parallel with the caller method; meaning that if the timeout elapses the caller method will finish
     * even if the background method did not. In case of timeout there is no guarantee whether the background process will finish.
     *
     * @param m          the method which should be executed
     * @param owner      the object on which one executes the operation
     * @param parameters the parameter of the method
     * @param <T>        the type that the return value can be converted into
     * @return on success it returns an object which is the result of the operation.
     * @throws StreamLineException if the method did not finish in time or failed
     */
    public static <T> T invokeMethod(final Method m, final Object owner, long timeout, TimeUnit timeunit, final Object... parameters) throws StreamLineException {

        final CountDownLatch latch = new CountDownLatch(1);
        final LinkedList<T> list = new LinkedList();
        final LinkedList<Exception> errors = new LinkedList();
        ThreadServices.getStpe().execute(new Runnable() {
            @Override
            public void run() {
                try {
                    list.add((T) ReflectionServices.invokeMethod(m, owner, parameters));
                } catch (Exception e) {
                    errors.add(e);
                }
                latch.countDown();
            }
        });
        try {
            if (!latch.await(timeout, timeunit))
                throw new StreamLineException("Method did not executed in time");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new StreamLineException("Waiting for the method was interrupted", e);
        }
        // Same outcome rules as the name-based variant: a null result is returned, and a timeout
        // or failure throws with the first error as cause, if any.
        if (list.size() == 0) {
            throw errors.size() == 0 ? new StreamLineException("Method did not executed in time") : new StreamLineException("Method did not executed in time", errors.get(0));
        }
        return list.get(0);
    }

    /**
     * This function tries to see whether the given field is a "bean property".
     * If it is recognised as a bean property the corresponding get method is invoked to fetch out the data.
     * @param c the class in which the field will be searched
     * @param fieldName the name of the field
     * @return the object representing data of the field
     * @throws NoSuchMethodException if the field is not a "bean property"
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    public static <T> T getFieldValueThroughGetMethod(Class c, Object owner, String fieldName) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, StreamLineException {
        return getBeanFieldValue(c, owner, fieldName);
    }

    /**
     * This method directly alters the value of a field.
     * @param c The type of the item where the field is located
     * @param owner the owner instance of the field
     * @param fieldName the name of the field on which the operation will be made.
     * @param value the value which will be set
     * @return the value which has been set on success.
     * @throws NoSuchFieldException it means that the field cannot be found in the specified class
     */
    public static <T> T setFieldValueDirectly(Class c, Object owner, String fieldName, T value) throws NoSuchFieldException, IllegalAccessException, StreamLineException {
        // Declared fields are searched before public ones. The original value is returned, not the
        // converted one that was stored.
        Collection<Field> fields = new InnerList<Field>(getDeclaredFields(c), getFields(c));
        for (Field f : fields)
            if (f.getName().equals(fieldName)) {
                f.setAccessible(true);
                f.set(owner, TypeServices.convert(value, f.getType()));
                return value;
            }

        throw new StreamLineException("Cannot found referred field!");
    }

    /**
     * This method tries to alter the value of the specified field.
     * The property is consider as a bean property, so the setter function is
     * invoked if it is possible.
     *
     * @param c the type of the item where the field is located
     * @param owner the owner instance of the field
     * @param fieldName the name of the field
     * @param value the value which will be set
     * @return the value of the field on success
     * @throws NoSuchMethodException if the field is note recognisable as a bean property
     * @throws InvocationTargetException
     * @throws IllegalAccessException
     */
    public static <T> T setFieldValueThroughSetMethod(Class c, Object owner, String fieldName, Object value) throws NoSuchMethodException, InvocationTargetException, IllegalAccessException, StreamLineException {
        // Only the first method named setX is considered. If it does not take exactly one
        // argument, this throws even when another overload would. The setter's own return value is
        // returned, which is null for void setters.
        Method m = getMethod(c, "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1));
        if (m != null && m.getParameterTypes().length == 1) return ReflectionServices.invokeMethod(m, owner, TypeServices.convert(value, m.getParameterTypes()[0]));

        throw new StreamLineException(StreamLineException.ERROR_INTERNAL_ERROR, "No set method found for field: " + fieldName);
    }

    /**
     * This method sets the indicated field with the given value.
     * First it tries to search a set method, than it alters field directly.
     * @param c the class type in which one searches the field
     * @param owner the owner instance of the field
     * @param fieldName the name of the field
     * @param value the new value of the field
     * @return the new value of the field
     */
    public static <T> T setFieldValue(Class c, Object owner, String fieldName, T value) throws StreamLineException {
        // Any exception from the setter path falls back to writing the field directly. This
        // includes a missing setter, a failed conversion, and an exception thrown by the setter
        // itself.
        try {
            return setFieldValueThroughSetMethod(c, owner, fieldName, value);
        } catch (Exception e) {
            try {
                return setFieldValueDirectly(c, owner, fieldName, value);
            } catch (StreamLineException se) {
                throw se;
            } catch (Exception e1) {
                throw new StreamLineException(e1);
            }

        }
    }

    /**
     * This function tries to see whether the given field is a "bean property".
     * If it is recognised as a bean property the corresponding get method is invoked to fetch out the data.
     * @param c the class in which the field will be searched
     * @param fieldName the name of the field
     * @return the object representing data of the field
     */
    public static <T> T getBeanFieldValue(Class c, Object owner, String fieldName) throws StreamLineException {
        // getX takes precedence over isX. fieldName must be non-empty, because charAt(0) is read.
        Method m1 = getMethod(c, "get" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1));
        Method m2 = getMethod(c, "is" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1));
        if (m1 == null && m2 == null) throw new StreamLineException(StreamLineException.ERROR_INVALID_PARAMS, "No proper bean get method to retrieve field:" + fieldName);

        try {
            return m1 != null ? (T) ReflectionServices.invokeMethod(m1, owner) : m2 != null ? (T) ReflectionServices.invokeMethod(m2, owner) : null;
        } catch (Exception e) {
            throw new StreamLineException(e);
        }
    }

    /**
     * This function tries to alters the value of the field on the specified class and with the specified name apparent in the given object.
     * If it is recognised as a bean property the corresponding set method is invoked to store the data, otherwise the field take the value directly.
     * @param c the type of the item where the field is located
     * @param owner the owner instance of the property
     * @param fieldName the name of the property which will be set
     * @param value the value which will be set
     */
    public static void pushFieldValue(Class c, Object owner, String fieldName, Object value) throws StreamLineException {
        try {
            // getField returns null for an unknown name. With a non-null value, both the field and
            // a method named setX must exist, otherwise the resulting NullPointerException is
            // wrapped into StreamLineException. With a null value the conversion is skipped.
            Field f = ReflectionServices.getField(c, fieldName);

            if (value != null) {
                Method m = getMethod(c, "set" + Character.toUpperCase(fieldName.charAt(0)) + fieldName.substring(1));
                JSONTypeHint typehint = m.getAnnotation(JSONTypeHint.class);
                // The value is converted to the field's type, not to the setter's parameter type.
                // The setter's JSONTypeHint, if present, is passed to the conversion as the hint.
                value = TypeServices.convert(value, f.getType(), typehint == null ? null : typehint.value());
            }

            ReflectionServices.setFieldValue(c, owner, fieldName, value);

        } catch (StreamLineException se) {
            throw se;
        } catch (Exception e) {
            throw new StreamLineException(e);
        }
    }

    /**
     * This function retrieves the value of the public field on the specified class and with the specified name apparent in the given object.
     * It gets the data directly. This method is not recommended to use because it neglects the conventions on the java world.
     * @param c the type of the item where the field is located
     * @param owner the owner instance of the property
     * @param fieldName the name of the property which will be read
     * @return the object representing data of the field
     */
    public static <T> T getFieldValue(Class c, Object owner, String fieldName) throws NoSuchFieldException, IllegalAccessException {
        // getField finds only public fields, inherited ones included.
        Field f = c.getField(fieldName);
        f.setAccessible(true);
        return (T) f.get(owner);
    }

    /**
     * This method determines whether all parameters of the method are annotated.
     * @param m the given method which will be checked
     * @return true if all parameters are annotated with P annotation other wise false.
     * @throws StreamLineException if the method is not exists
     */
    public static boolean isParameterListAnnotated(Method m) throws StreamLineException {
        try {
            if (m == null)
                throw new StreamLineException("MessageProcessor does not exist!");
            // A method without parameters counts as fully annotated, so it can qualify as a
            // service method.
            if (m.getParameterTypes().length == 0) return true;

            Annotation[][] allAnnotations = m.getParameterAnnotations();

            for (Annotation[] annotationsOfParameter : allAnnotations) {

                boolean found = false;
                for (Annotation candidate : annotationsOfParameter)
                    if (com.syravio.streamline.annotation.P.class.isAssignableFrom(candidate.annotationType())) {
                        found = true;
                        break;
                    }

                if (!found)
                    return false;
            }

            return true;
        } catch (Exception e) {
            // Only the message is kept; the original exception is not attached as cause.
            throw new StreamLineException(e.getMessage());
        }
    }

    /**
     * This method collects the P annotations of the parameters of the method.
     * @param m the given method which will be checked
     * @return the P annotations of the parameters in order.
     * @throws StreamLineException if the method is not exists or a parameter is not annotated
     */
    public static List<com.syravio.streamline.annotation.P> getFormalParameterAnnotations(Method m) throws StreamLineException {
        try {
            if (m == null)
                throw new StreamLineException("MessageProcessor does not exist!");

            Annotation[][] allAnnotations = m.getParameterAnnotations();
            List<com.syravio.streamline.annotation.P> parameterAnnotations = new LinkedList<com.syravio.streamline.annotation.P>();

            for (Annotation[] annotationsOfParameter : allAnnotations) {

                boolean found = false;
                com.syravio.streamline.annotation.P annotation = null;
                for (Annotation candidate : annotationsOfParameter)
                    if (com.syravio.streamline.annotation.P.class.isAssignableFrom(candidate.annotationType())) {
                        annotation = (com.syravio.streamline.annotation.P) candidate;
                        found = true;
                        break;
                    }

                if (!found || annotation == null)
                    throw new StreamLineException("Method parameters are not annotated properly for method: " + m.getName() + "!");

                parameterAnnotations.add(annotation);
            }

            return parameterAnnotations;
        } catch (Exception e) {
            throw new StreamLineException(e.getMessage());
        }
    }

    /**
     * This function creates a list of the parameter names based on the possibly annotated parameters.
     * @param m the inspected method
     * @return the list containing the name
     */
    public static List<String> getFormalParameterNames(Method m) throws StreamLineException {
        try {
            if (m == null)
                throw new StreamLineException("MessageProcessor does not exist!");

            Annotation[][] allAnnotations = m.getParameterAnnotations();
            List<String> parameterNames = new LinkedList<String>();

            for (Annotation[] annotationsOfParameter : allAnnotations) {

                boolean found = false;
                com.syravio.streamline.annotation.P annotation = null;
                for (Annotation candidate : annotationsOfParameter) {

                    if (com.syravio.streamline.annotation.P.class.isAssignableFrom(candidate.annotationType())) {
                        annotation = (com.syravio.streamline.annotation.P) candidate;
                        found = true;
                        break;
                    }
                }

                if (!found || annotation == null)
                    throw new StreamLineException("Method parameters are not annotated properly for method: " + m.getName() + "!");

                parameterNames.add(annotation.name());
            }

            return parameterNames;
        } catch (Exception e) {
            throw new StreamLineException(e.getMessage());
        }
    }

    /**
     * This function creates a list of the parameter types of the method.
     * @param m the inspected method
     * @return the list containing the types
     */
    public static List<Class> getFormalParameterTypes(Method m) throws StreamLineException {
        try {
            if (m == null)
                throw new StreamLineException("MessageProcessor does not exist!");

            Class[] classes = m.getParameterTypes();
            List<Class> parameterTypes = new LinkedList<Class>();

            for (Class type : classes)
                parameterTypes.add(type);

            return parameterTypes;
        } catch (Exception e) {
            throw new StreamLineException(e.getMessage());
        }
    }

    /**
     * This function constructs a map representing the relation between parameter names and their types.
     * @param m the inspected method
     * @return the map containing the name and types
     * @throws StreamLineException
     */
    public static Map<String, Class> getFormalParameterMap(Method m) throws StreamLineException {
        // Insertion order follows parameter order. Duplicate names collapse, and the later type
        // wins.
        Map<String, Class> res = new LinkedHashMap<String, Class>();
        List<String> formalParameterNames = getFormalParameterNames(m);
        List<Class> formalParameterTypes = getFormalParameterTypes(m);

        for (int i = 0; i < formalParameterNames.size(); i++)
            res.put(formalParameterNames.get(i), formalParameterTypes.get(i));

        return res;
    }

    /**
     * This function enumerates all member functions of the specified classes which can be used within a action.
     * @param c the class which will be tested
     * @return returns those methods whose parameters are all annotated.
     */
    public static List<Method> getServiceMethods(Class c) throws StreamLineException {
        return getServiceMethods(c, true);
    }

    /**
     * This function enumerates all member functions of the specified classes which can be used within a action.
     * @param c the class which will be tested
     * @param selector the figures out the convenience of method decided by the MethodSelector
     * @return returns those methods whose parameters are all annotated.
     */
    public static List<Method> getServiceMethods(Class c, MethodSelector selector) throws StreamLineException {
        return getServiceMethods(c, true, selector);
    }

    /**
     * This function enumerates all member functions of the specified classes which can be used within a action.
     * @param c the class which will be tested
     * @param isMemberFunction the method should be stateless or not
     * @return returns those methods whose parameters are all annotated.
     * @see #getServiceMethods(Class , MethodSelector)
     */
    public static List<Method> getServiceMethods(Class c, boolean isMemberFunction) throws StreamLineException {
        return getServiceMethods(c, isMemberFunction, null);
    }

    /**
     * This function enumerates all member functions of the specified classes which can be used within a action.
     * @param c the class which will be tested
     * @param isMemberFunction the method should be stateless or not
     * @param selector the figures out the convenience of method decided by the MethodSelector
     * @return returns those methods whose parameters are all annotated.
     */
    public static List<Method> getServiceMethods(Class c, boolean isMemberFunction, MethodSelector selector) throws StreamLineException {
        List<Method> res = new InnerList<Method>();

        // getMethods covers public methods, inherited ones included. The package filter drops
        // those declared by platform classes, such as Object. isMemberFunction true keeps only
        // instance methods; false keeps only static ones.
        for (Method m : c.getMethods()) {
            m.setAccessible(true);
            int modifiers = m.getModifiers();
            if (!StringServices.startsWith(m.getDeclaringClass().getName(), "java.", "sun.", "sunw.", "com.sun.", "javax.")   //this filters out those items which comes from other than the class which will be tested
                    && Modifier.isPublic(modifiers) && !Modifier.isAbstract(modifiers) && isMemberFunction == !Modifier.isStatic(modifiers) && isParameterListAnnotated(m) && (selector == null || selector.isMethodConvenient(m)))
                res.add(m);

        }

        return res;
    }

    /**
     * This method collects the references of the provided classes.
     * @param types the list of classes which will be composed as a reference set
     * @throws StreamLineException
     */
    public static HashMap<String, ReflectionReference> getReferences(Class... types) throws StreamLineException {
        HashMap<String, ReflectionReference> references = new HashMap<String, ReflectionReference>();

        for (Class c : types) {
            List<Method> serviceMethods = new InnerList<Method>(getServiceMethods(c), getServiceMethods(c, false));

            for (Method m : serviceMethods) {


                // A bare method name stays registered only if it is seen once, counting overloads
                // and classes alike; a repeated one is held as null and dropped at the end. For
                // example, if classes A and B both offer run, "run" is dropped while "A.run" and
                // "B.run" stay, and a third class C with run does not bring "run" back.
                if (references.containsKey(m.getName()))
                    references.put(m.getName(), null);
                else
                    references.put(m.getName(), new ReflectionReference(c, Modifier.isStatic(m.getModifiers())));


                // The qualified key is always written, so when a class has several service methods
                // of one name, the last one seen fixes the static flag.
                references.put(c.getSimpleName() + "." + m.getName(), new ReflectionReference(c, Modifier.isStatic(m.getModifiers())));

            }
        }
        references.values().removeIf(r -> r == null);

        return references;
    }

    /**
     * This method collects the references of the provided objects.
     * @param providers the list of objects which will be composed as a reference set
     * @throws StreamLineException
     */
    public static HashMap<String, ReflectionReference> getReferences(Object... providers) throws StreamLineException {
        HashMap<String, ReflectionReference> references = new HashMap<String, ReflectionReference>();

        for (Object provider : providers) {

            Class c = provider.getClass();
            List<Method> serviceMethods = new InnerList<Method>(getServiceMethods(c), getServiceMethods(c, false));

            for (Method m : serviceMethods) {


                // Same seen-once rule as the class-based variant; the reference also carries the
                // provider instance.
                if (references.containsKey(m.getName()))
                    references.put(m.getName(), null);
                else
                    references.put(m.getName(), new ReflectionReference(c, Modifier.isStatic(m.getModifiers()), provider));

                references.put(c.getSimpleName() + "." + m.getName(), new ReflectionReference(c, Modifier.isStatic(m.getModifiers()), provider));

            }
        }
        references.values().removeIf(r -> r == null);

        return references;
    }

    /**
     * Values come out in the order of formalParameterNames. A missing key fails before any
     * conversion, and conversion failures are reported by name and type without the original
     * cause.
     */
    public static Object[] reformulateParameters(List<String> formalParameterNames, List<Class> formalParameterTypes, Map<String, Object> parameters) throws StreamLineException {
        Object[] values = new Object[formalParameterNames.size()];

        for (int i = 0; i < values.length; i++) {
            if (!OperationServices.containsKey(parameters, formalParameterNames.get(i)))
                throw new StreamLineException("No parameter found to this formal parameter:" + formalParameterNames.get(i));

            try {
                Object o = OperationServices.get(parameters, formalParameterNames.get(i));
                values[i] = o instanceof HashMap && !formalParameterTypes.get(i).isInstance(o) ? TypeServices.fillObject((HashMap) o, formalParameterTypes.get(i)) : o;
            } catch (Exception e) {
                throw new StreamLineException("Conversion cannot be made: " + formalParameterNames.get(i) + " " + formalParameterTypes.get(i));
            }
        }
        return values;
    }

    /**
     * This method gets the data out. If container is no a Map instance its fields will be tested.
     *
     * @param container the set where the data should be searched in
     * @param member    the name of the requested value.
     * @return if the member occurs then it returns the corresponding value otherwise it throws {@link IllegalArgumentException}
     */
    public static <T> T getData(Object container, String member) {
        // A key that is missing or mapped to null falls through to field and getter lookup on the
        // map object itself. So {"a": null} with member "a" throws IllegalArgumentException unless
        // the map class has a field or getter for a.
        if (container instanceof Map) {
            Map m = (Map) container;
            Object o;
            if ((o = m.get(member)) != null)
                return (T) o;
        }
        try {
            return getFieldValue(container.getClass(), container, member);
        } catch (Exception e) {
            // A null container also ends here, because both getClass calls sit inside the try
            // blocks, so the caller gets IllegalArgumentException rather than
            // NullPointerException.
            try {
                return getFieldValueThroughGetMethod(container.getClass(), container, member);
            } catch (Exception e1) {
                throw new IllegalArgumentException("Member \"" + member + "\" cannot found in " + container + ".");
            }
        }
    }

    /**
     * This method check whether the requested data is existing in a deep structure.
     * @param container the object within the searching will take place
     * @param qualifiedPath the qualified path of the data e.g. jenkins.job (qualified path is separated with dot appearing in between)
     * @return true if the requested data is in the container otherwise false
     */
    public static boolean hasEmbeddedData(Object container, String qualifiedPath) {
        // Any lookup failure, as well as a null value, gives false.
        try {
            return getEmbeddedData(container, qualifiedPath) != null;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * This method gets the data out.The data could take place on deep under more than one container.
     * The qualified path defines where the data should be searched in. Qualified path is separated with dot appearing in between
     * e.g. jenkins.job
     *
     * @param container     the set where the data should be searched in
     * @param qualifiedPath the path pointing to the data
     * @return if the member occurs then it returns the corresponding value otherwise it throws {@link IllegalArgumentException}
     */
    public static <T> T getEmbeddedData(Object container, String qualifiedPath) {
        // "a.b" reads getData(getData(container, "a"), "b"). Trailing empty segments are dropped
        // by split, so "a." reads only "a". An empty path yields one empty name, which no lookup
        // can match, so it throws IllegalArgumentException. A null at an intermediate step makes
        // the next step throw.
        String[] path = qualifiedPath.split("\\.");

        Object o = container;
        for (String s : path) {
            o = getData(o, s);
        }
        return (T) o;
    }

    public static Object replaceEnvironmentVariables(Object o) {
        if (o != null) {
            if (o instanceof String) return getEnvironmentVariable(o.toString());
            else if (o instanceof List) {
                List l = (List) o;
                InnerList res = new InnerList();
                for (Object item : l) res.add(replaceEnvironmentVariables(item));
                return res;
            } else if (o instanceof Map) {
                Map m = (Map) o;
                InnerMap res = new InnerMap<>();
                // Keys are substituted too, so two keys can collapse into one, in which case the
                // later entry in iteration order wins. Lists and maps are rebuilt as new InnerList
                // and InnerMap. Other collections, such as sets, are returned unchanged.
                for (Object key : m.keySet()) res.put(replaceEnvironmentVariables(key), replaceEnvironmentVariables(m.get(key)));

                return res;
            }
        }

        return o;
    }

    public static String getEnvironmentVariable(String text) {

        // One timestamp is used for all four tokens, so they agree within one call. The DATE
        // tokens also get milliseconds since the epoch, not a formatted date.
        Long time = System.currentTimeMillis();
        text = text.replaceAll(RegularServices.convertToPattern(ENVIRONMENTAL_REFERENCE) + "SYSTEM_TIME", time.toString());
        text = text.replaceAll(RegularServices.convertToPattern(ENVIRONMENTAL_REFERENCE) + "SYS_TIME", time.toString());
        text = text.replaceAll(RegularServices.convertToPattern(ENVIRONMENTAL_REFERENCE) + "SYSTEM_DATE", time.toString());
        text = text.replaceAll(RegularServices.convertToPattern(ENVIRONMENTAL_REFERENCE) + "SYS_DATE", time.toString());

        // Tokens have no end marker, so $X also matches the front of $XY. Property and environment
        // names are visited in unspecified order. System properties are replaced before
        // environment variables, so a property wins over a variable with the same name.
        for (Object o : System.getProperties().keySet())
            text = text.replaceAll(RegularServices.convertToPattern(ENVIRONMENTAL_REFERENCE) + o.toString(), Matcher.quoteReplacement(System.getProperty(o.toString())));

        for (String env : System.getenv().keySet())
            text = text.replaceAll(RegularServices.convertToPattern(ENVIRONMENTAL_REFERENCE) + env, Matcher.quoteReplacement(System.getenv().get(env)));

        return text;
    }

    /**
     * This method gets the data out such as the ReflectionServices#getEmbeddedData.
     * It tries to convert the retrieved data into a specified type.
     *
     * @param container     the set where the data should be searched in
     * @param qualifiedPath the path pointing to the data
     * @param type the result of the operation will be coerced to this class
     * @param <T> the type of the object which will be returned
     * @return if the member occurs then it returns the corresponding value otherwise it throws {@link IllegalArgumentException}
     * @see #getEmbeddedData(Object, String)
     */
    public static <T> T resolveEmbeddedData(Object container, String qualifiedPath, Class<T> type) {
        Object o = getEmbeddedData(container, qualifiedPath);
        if (o == null) return null;

        try {
            // A String always goes through TypeServices.convert, even when type is String itself.
            // Other values are converted only when they are not already instances of type.
            if(o instanceof String) {
                return (T) TypeServices.convert(o.toString(), type);
            }

            return (type.isAssignableFrom(o.getClass()))?(T)o: (T) TypeServices.convert(o, type);
        } catch (StreamLineException e) {
            throw new IllegalArgumentException("Member on path \""+qualifiedPath+"\" has wrong format.", e);
        }
    }
}
