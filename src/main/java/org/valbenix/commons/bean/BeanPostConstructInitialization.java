/*
 * Hook that the post-processor calls once Spring has initialized a bean.
 */
package org.valbenix.commons.bean;

public interface BeanPostConstructInitialization {

	public void postConstructInitialize();

}
