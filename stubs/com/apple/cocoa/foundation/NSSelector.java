// Stand-in for Apple's Cocoa-Java bridge (com.apple.cocoa), which no longer exists; it draws nothing.
// NSSelector: a method name and parameter types; invoke calls that public method on a target by reflection.
package com.apple.cocoa.foundation;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class NSSelector extends NSObject {
	private String _name;
	private Class[] _parameterTypes;

	public NSSelector(String name, Class[] parameterTypes) {
		_name = name;
		_parameterTypes = parameterTypes;
	}

	public Object invoke(Object target, Object[] arguments) {
		try {
			Method method = target.getClass().getMethod(_name, _parameterTypes);
			method.setAccessible(true);
			return method.invoke(target, arguments);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			if (cause instanceof RuntimeException) throw (RuntimeException)cause;
			if (cause instanceof Error) throw (Error)cause;
			throw new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalArgumentException("NSSelector " + _name + ": " + e, e);
		}
	}
}
