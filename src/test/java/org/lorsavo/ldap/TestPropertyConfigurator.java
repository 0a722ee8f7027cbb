/*
 * Checks that PropertyConfigurator.getConfigurator(this).configure(props) calls each setter
 * annotated with @PropertyConfigurator.Property whose name matches a property key, delivering
 * "one" as a String and "2" as a Long equal to 2.
 */
package org.lorsavo.ldap;

import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.junit.Test;

public class TestPropertyConfigurator {
	private static Log logger = LogFactory.getLog(TestPropertyConfigurator.class);
	private  String one = null;
	private  Long two = null;
	
	@PropertyConfigurator.Property(name="one")
	public void setOne(String one){
		logger.debug("set one: "+ one);
		this.one = one;
	}
	
	@PropertyConfigurator.Property(name="two")
	public void setTwo(Long two){
		logger.debug("set two: "+ two);
		this.two = two;
	}
	
	@Test
	public void testSetProperties(){
		logger.debug("testing set properties");
		
		Properties props = new Properties();
		props.setProperty("one", "one");
		props.setProperty("two", "2");
		
		// Properties stores values as Strings, so this logs String; the Long that setTwo receives
		// must therefore come from the configurator.
		logger.debug("creating property configuratur: " + props.get("two").getClass());
		
		PropertyConfigurator configurator = PropertyConfigurator.getConfigurator(this);
		configurator.configure(props);
		assert(this.one.equals("one"));
		assert(this.two.equals(new Long(2L)));
	}
}
