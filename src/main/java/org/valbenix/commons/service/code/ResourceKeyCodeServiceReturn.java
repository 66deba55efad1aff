/*
 * Result typed for ResourceKeyCode; its only constructor yields SUCCESS with a null code.
 */
package org.valbenix.commons.service.code;

public class ResourceKeyCodeServiceReturn extends ServiceReturn<ResourceKeyCode>{


	private static final long serialVersionUID = 7478804315215040833L;

	public ResourceKeyCodeServiceReturn(){
		super();
	}
}
