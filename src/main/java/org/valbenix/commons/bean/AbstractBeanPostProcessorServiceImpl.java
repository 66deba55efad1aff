/*
 * Calls postConstructInitialize on beans implementing BeanPostConstructInitialization after Spring
 * initializes them; every bean is returned unchanged, so the container keeps the same instance.
 */
package org.valbenix.commons.bean;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Type to provide default functionality for use by BeanPostProcessor implementations
 */
public class AbstractBeanPostProcessorServiceImpl implements BeanPostProcessor {
	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName)
			throws BeansException {

		// The null check guards getClass; beans of other types skip the hook.
		if (null != bean && BeanPostConstructInitialization.class.isAssignableFrom(bean.getClass())) {
			((BeanPostConstructInitialization)bean).postConstructInitialize();
		}
		
		return bean;
	}

	public Object postProcessBeforeInitialization(Object bean, String beanName)
			throws BeansException {
		return bean;
	}
}
