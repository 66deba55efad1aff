package org.valbenix.commons.bean;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Type to provide default functionality for use by BeanPostProcessor implementations
 */
public class AbstractBeanPostProcessorServiceImpl implements BeanPostProcessor {
	@Override
	public Object postProcessAfterInitialization(Object obj, String beanName)
			throws BeansException {

		// Runs after Spring's own init callbacks, so postConstructInitialize sees a fully
		// configured bean; a null bean is passed through untouched.
		if (null != obj && BeanPostConstructInitialization.class.isAssignableFrom(obj.getClass())) {
			((BeanPostConstructInitialization)obj).postConstructInitialize();
		}
		
		// The same instance is returned, never a wrapper, so proxies created by other
		// post-processors are preserved.
		return obj;
	}

	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}
}
