/*
 * Describes how to obtain the target of a reflective call: the class, whether calls are static, an
 * optional ready-made singleton, and an optional outer instance used when creating objects.
 * newInstance returns the singleton if one is set; otherwise it asks ReflectionServices to build a
 * new object from the class and the outer instance. Every constructor chains to the four-argument
 * one and defaults missing parts to null or false. Equality and hash code depend only on the
 * class, so references that differ only in singleton, outer instance or static flag are equal as
 * set members and map keys.
 */
package com.syravio.streamline.services.reflection;

import com.syravio.streamline.services.error.StreamLineException;

public class ReflectionReference<M> {
    protected Class<M> typeReference;
    protected M singleton;
    /**
     * Passed to ReflectionServices.newInstance together with the class; it is ignored whenever a
     * singleton is set.
     */
    protected Object outerInstance;
    /**
     * Not read here; ReflectionInvocationManager.execute passes the class itself as the call
     * target when this is true, instead of calling newInstance.
     */
    protected boolean staticReference;

    public ReflectionReference(Class<M> typeReference) {
        // The null resolves to the Object outerInstance overload, because null cannot be a
        // boolean.
        this(typeReference, null);
    }

    public ReflectionReference(Class<M> typeReference, boolean staticReference) {
        this(typeReference, null, staticReference);
    }

    public ReflectionReference(Class<M> typeReference, boolean staticReference, M singleton) {
        this(typeReference, null, staticReference, singleton);
    }

    public ReflectionReference(Class<M> typeReference, Object outerInstance) {
        this(typeReference, outerInstance, false);
    }

    public ReflectionReference(Class<M> typeReference, Object outerInstance, boolean staticReference) {
        this(typeReference, outerInstance, staticReference, null);
    }

    public ReflectionReference(Class<M> typeReference, Object outerInstance, boolean staticReference, M singleton) {
        this.typeReference = typeReference;
        this.outerInstance = outerInstance;
        this.staticReference = staticReference;
        this.singleton = singleton;
    }

    public Class<M> getTypeReference() {
        return typeReference;
    }

    public void setTypeReference(Class<M> typeReference) {
        this.typeReference = typeReference;
    }

    public Object getOuterInstance() {
        return outerInstance;
    }

    public void setOuterInstance(Object outerInstance) {
        this.outerInstance = outerInstance;
    }

    public boolean isStaticReference() {
        return staticReference;
    }

    public void setStaticReference(boolean staticReference) {
        this.staticReference = staticReference;
    }

    public M getSingleton() {
        return singleton;
    }

    public void setSingleton(M singleton) {
        this.singleton = singleton;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;

        ReflectionReference that = (ReflectionReference) o;

        // Only typeReference is compared; the other fields do not affect equality.
        if (typeReference != null ? !typeReference.equals(that.typeReference) : that.typeReference != null)
            return false;

        return true;
    }

    @Override
    public int hashCode() {
        // Agrees with equals by hashing the class alone, and gives 0 for a null class.
        return typeReference != null ? typeReference.hashCode() : 0;
    }

    public M newInstance() throws StreamLineException {
        try {
            // A set singleton is shared by every caller; without one, each call builds a new
            // object, and any failure is wrapped in StreamLineException.
            return singleton == null ?
                    ReflectionServices.newInstance(typeReference, outerInstance) : singleton;
        } catch (Exception e) {
            throw new StreamLineException(e);
        }
    }

    @Override
    public String toString() {
        // Leaves out the singleton and the static flag.
        return "ReflectionReference{" +
               "typeReference=" + typeReference +
               ", outerInstance=" + outerInstance +
               '}';
    }
}
