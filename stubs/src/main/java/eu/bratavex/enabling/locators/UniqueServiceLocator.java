package eu.bratavex.enabling.locators;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.ApplicationContext;

/**
 * Stand-in for the service locator: the bean of the asked type.
 */
public class UniqueServiceLocator {
	@Autowired
	private ApplicationContext context;

	public <T> T getService(final Class<T> clazz) {
		return context.getBean(clazz);
	}
}
