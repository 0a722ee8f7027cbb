/*
 * Applies a Properties object to an object by reflection: each public method carrying the Property
 * annotation is called with the value stored under the annotation's name. String values go
 * straight to String parameters. A parameter whose class directly extends Number first gets the
 * value converted by that class's static parse method. Failures are logged, and the next method is
 * still tried.
 */
package org.lorsavo.ldap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.lang.reflect.Method;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PropertyConfigurator {

	private static Log logger = LogFactory.getLog(PropertyConfigurator.class);
	
	public static PropertyConfigurator getConfigurator(Object object){
		return new PropertyConfigurator(object);
	}

	private Object object = null; 

	private PropertyConfigurator(Object object) {
		logger.debug("Creating new property configurator");
		this.object = object;
	}
	
	public void configure(Properties props){
		// getMethods returns public methods, inherited ones included, in no fixed order, so
		// setters are not called in file order.
		for(Method m : object.getClass().getMethods()){
			Property pa = m.getAnnotation(Property.class);
			if(pa != null){
				logger.debug("testing: " + pa.name());
				Object param = props.get(pa.name());
				logger.debug("got " + param);
				if(param == null) continue;
				logger.debug("Param: " + param.getClass());
				// test if the parameters corresponds to the method signature that has to be invoked
				if(!m.getParameterTypes()[0].equals(String.class) && param instanceof String ){
					Class clazz = m.getParameterTypes()[0];
					// test if parameter can be converted to a number
					// CAUTION: UNMAINTAINABLE CODE.
					if(clazz.getSuperclass().equals(Number.class)){
						try{
							// The method name comes from the class's simple name: Long gives
							// parseLong, so "60000" becomes 60000L.
							Method meth = clazz.getMethod("parse" + clazz.getSimpleName(), String.class);
							param = meth.invoke(null, param);
						}catch(Exception e){
							logger.warn("Unsuccessful method invocation:", e);
							logger.warn("Could not set parameter: " + param);
							continue;
						}
					}
				}

				try{
					m.invoke(object, param);
				}catch(Exception e){
					logger.error("Problem during parsing the property file: " + m.getName());
					logger.error("Please check syntax");
					logger.debug(e);
				}
			}
		}
	}
	
	@Retention(RetentionPolicy.RUNTIME)
	@Target({ ElementType.METHOD })
	public @interface Property {
		String name();
	};
}
