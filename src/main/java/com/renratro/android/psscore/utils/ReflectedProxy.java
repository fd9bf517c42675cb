/*
 * Base for typed wrappers around objects reached only through reflection: a subclass holds the
 * target in mReflectedObject and uses the protected field and method helpers, which delegate to
 * ReflectionUtils. Instances come from the static wrap and create, which forward to a replaceable
 * Factory. A class-wide set of invalidated proxy class names lets a subclass whose static setup
 * failed be disabled, after which wrapping it or calling any accessor throws
 * UnsupportedOperationException.
 */
package com.renratro.android.psscore.utils;

import java.util.HashSet;

import net.sf.microlog.core.Logger;
import net.sf.microlog.core.LoggerFactory;

public abstract class ReflectedProxy<TReflectedObject> {

    private final static Logger logger = LoggerFactory.getLogger(ReflectedProxy.class);

    /**
     * Class names passed to invalidateProxy; null until the first invalidation, and shared by
     * every subclass.
     */
    protected static HashSet<String> mInvalidProxies;
    protected TReflectedObject mReflectedObject;
    private String mProxyClassName;

    /**
     * Default factory; both methods need a no-argument constructor reachable by Class.newInstance
     * on the proxy class.
     */
    private static Factory FACTORY = new Factory() {
        public <T extends ReflectedProxy<U>, U> T wrap(Class<T> proxyClass, U target){
            // A null target yields a null proxy instead of a wrapper around null.
            if (target == null) return null;
            T proxy;
            try {
                proxy = proxyClass.newInstance();
            } catch (Exception e) {
                throw new UnsupportedOperationException("failed to create instance of type:" + proxyClass.getName(), e);
            }
            proxy.wrap(target);
            return proxy;
        }

        public <T extends ReflectedProxy<U>, U> T create(Class<T> proxyClass, Object... params){
            T proxy;
            try {
                proxy = proxyClass.newInstance();
                // The subclass's createReflectedObject builds the target from params; any failure
                // here, including a rejected invalidated class, is rethrown with the proxy class
                // name.
                proxy.wrap(proxy.createReflectedObject(params));
            } catch (Exception e) {
                throw new UnsupportedOperationException("failed to create proxy class :" + proxyClass.getName(), e);
            }
            return proxy;
        }
    };

    public interface Factory {
        <T extends ReflectedProxy<U>, U> T wrap(Class<T> proxyClass, U target);
        <T extends ReflectedProxy<U>, U> T create(Class<T> proxyClass, Object... params);
    }

    /**
     * Subclasses that support create must override this; the default always throws.
     */
    public TReflectedObject createReflectedObject(Object... params) throws Exception{
        throw new UnsupportedOperationException(String.format("createReflectedObject is unimplemented for proxy class %s", mProxyClassName));
    }

    public void wrap(TReflectedObject actualObj){
        mReflectedObject = actualObj;
        // The class name is recorded here, so verifyProxy only takes effect once an object is
        // wrapped.
        mProxyClassName = this.getClass().getName();
        verifyProxy();
    }

    protected ReflectedProxy(){

    }

    public void verifyProxy(){
        if (mInvalidProxies != null && mInvalidProxies.contains(mProxyClassName)){
            String message = String.format("static initialization of relfcted proxy failed,Proxy Class Name: %s", mProxyClassName);
            logger.error(message);
            throw new UnsupportedOperationException("static initialization of relfcted proxy failed");
        }
    }

    /**
     * Synchronized so concurrent calls share one set; the name of the runtime proxy class is what
     * later checks match.
     */
    public static synchronized void invalidateProxy(Class<?> proxyClazz,Exception e){
        if (mInvalidProxies == null) {
            mInvalidProxies = new HashSet<String>();
        }
        String name = proxyClazz.getName();
        mInvalidProxies.add(name);
        String message = String.format("static initialzation of reflected proxy class failed,Proxy Class Name: %s", name);
        logger.error(message);
    }

    public static Object getStaticField(String className, String fieldName){
        return ReflectionUtils.getField(className, fieldName);
    }

    protected Object getField(String fieldName){
        verifyProxy();
        return ReflectionUtils.getField(mReflectedObject, fieldName);
    }

    protected void setField(String fieldName, Object value){
        verifyProxy();
        ReflectionUtils.setField(mReflectedObject, fieldName, value);
    }

    protected Object invokeMethod(String methodName) {
        verifyProxy();
        return ReflectionUtils.invokeMethod(mReflectedObject, methodName);
    }

    protected Object invokeMethod(String methodName, Class<?>[] paramTypes, Object[] params) {
        verifyProxy();
        return ReflectionUtils.invokeMethod(mReflectedObject, methodName, paramTypes, params);
    }

    public Class<?> getReflectedClass(){
        verifyProxy();
        return mReflectedObject.getClass();
    }

    public Object getReflectedObject(){
        verifyProxy();
        return mReflectedObject;
    }

    /**
     * Replaces the factory used by the static wrap and create for all proxy classes.
     */
    public static void setFactory(Factory factory){
        FACTORY = factory;
    }

    public static <T extends ReflectedProxy<U>, U> T wrap(Class<T> proxyClass, U target){
        return FACTORY.wrap(proxyClass, target);
    }

    public static <T extends ReflectedProxy<U>, U> T create(Class<T> proxyClass, Object... params){
        return FACTORY.create(proxyClass, params);
    }
}
