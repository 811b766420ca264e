/*
 * Looks up classes by name under a package and reflectively creates fragments, reads public
 * fields, invokes public methods and lists enum constants of public nested classes. Most lookups
 * go through getClass, which joins package and simple name. Overloads without a package argument
 * use DEFAULT_CLASS_PACKAGE. Every method catches its exceptions and returns null instead, so a
 * null result can mean a missing class, a wrong signature, a failed cast or a thrown constructor.
 */
package com.telvero.utilslib;

import androidx.fragment.app.Fragment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

public class ClassUtils {
    /**
     * Public and mutable: reassigning it changes where every overload without a package argument
     * searches.
     */
    public static String DEFAULT_CLASS_PACKAGE = "com.telvero.library.control";

    public static Fragment getFragmentWithClassName(String sClassName, Class<?>[] callingParams, Object[] paramsDefinition) {
        return getFragmentWithClassName(sClassName, callingParams, paramsDefinition, DEFAULT_CLASS_PACKAGE);
    }

    /**
     * A null class from getClass makes getConstructor throw, and a non-Fragment instance fails the
     * cast; both are caught, giving null.
     */
    public static Fragment getFragmentWithClassName(String sClassName, Class<?>[] callingParams, Object[] paramsDefinition, String sClassPackage) {
        Fragment objRet = null;
        try {
            Class<?> clsClass = getClass(sClassName, sClassPackage);

            // getConstructor finds only public constructors whose parameter types match
            // callingParams exactly, so a subclass type in the array does not match.
            Constructor<?> cnsConstructor = clsClass.getConstructor(callingParams);
            objRet = (Fragment) cnsConstructor.newInstance(paramsDefinition);
        } catch (Exception e) {
        }
        return objRet;
    }

    public static Fragment getFragmentWithClassName(String sClassName) {
        return getFragmentWithClassName(sClassName, DEFAULT_CLASS_PACKAGE);
    }

    /**
     * Needs a public no-argument constructor; otherwise the result is null.
     */
    public static Fragment getFragmentWithClassName(String sClassName, String sClassPackage) {
        Fragment objRet = null;
        try {
            Class<?> clsClass = getClass(sClassName, sClassPackage);

            Constructor<?> cnsConstructor = clsClass.getConstructor();

            objRet = (Fragment) cnsConstructor.newInstance();
        } catch (Exception e) {
        }
        return objRet;
    }

    /**
     * getField sees only public fields, inherited ones included; a null object or a missing field
     * gives null, as does a field that holds null.
     */
    public static Object getValueOfField(String sFieldName, Object objObject) {
        Object objRet = null;
        try {
            Field fld = objObject.getClass().getField(sFieldName);
            objRet = fld.get(objObject);
        } catch (Exception e) {
        }
        return objRet;
    }

    public static Object[] getEnum(String sEnumName, String sClassName) {
        return getEnum(sEnumName, sClassName, DEFAULT_CLASS_PACKAGE);
    }

    /**
     * If getSubClass returns null, the call below throws and is caught, so the result is null; a
     * found class that is not an enum also gives null.
     */
    public static Object[] getEnum(String sEnumName, String sClassName, String sClassPackage) {
        Class<?> clsEnclosedClass = getSubClass(sEnumName, sClassName, sClassPackage);
        Object[] objRet = null;
        try {
            objRet = clsEnclosedClass.getEnumConstants();
        } catch (Exception e) {
        }
        return objRet;
    }


    /**
     * A null result is ambiguous: method not found, invocation failure, a null return and a void
     * method all yield null.
     */
    public static Object executeMethod(Object objObject, String sMethodName, Class[] clsParamTypes, Object[]
            objParams) {
        Object objResult = null;
        Method method = null;
        try {
            method = objObject.getClass().getMethod(sMethodName, clsParamTypes);
        } catch (Exception e) {
        }
        if (method != null) {
            try {
                objResult = method.invoke(objObject, objParams);
            } catch (Exception e) {
            }
        }
        return objResult;
    }

    public static Class<?> getClass(String sClassName) {
        return getClass(sClassName, DEFAULT_CLASS_PACKAGE);
    }

    /**
     * Any lookup failure gives null rather than an exception.
     */
    public static Class<?> getClass(String sClassName, String sClassPackage) {
        Class<?> clsRet = null;
        try {
            // The name is joined with a dot, for example "Foo" becomes
            // "com.telvero.library.control.Foo".
            clsRet = Class.forName(sClassPackage + "." + sClassName);
        } catch (Exception e) {
        }
        return clsRet;
    }


    public static Class<?> getSubClass(String sEnumName, String sClassName) {
        return getSubClass(sEnumName, sClassName, DEFAULT_CLASS_PACKAGE);
    }

    /**
     * getClasses returns public member classes, inherited ones included. The first whose simple
     * name matches exactly, case-sensitive, wins.
     */
    public static Class<?> getSubClass(String sEnumName, String sClassName, String sClassPackage) {
        Class<?> clsClass = getClass(sClassName, sClassPackage);
        if (clsClass != null) {
            Class<?>[] arrPublicClasses = clsClass.getClasses();
            for (Class<?> cls : arrPublicClasses) {
                if (cls.getSimpleName().compareTo(sEnumName) == 0) return cls;
            }
        }
        return null;
    }

}
