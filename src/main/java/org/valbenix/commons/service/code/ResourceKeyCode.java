package org.valbenix.commons.service.code;

/**
 * Java Bean that represents a ResourceKey as a Code.  Resource Keys are primarily used to provide the appropriate
 * translation of a message (usually an error corresponding to an exception) contextualized in a particular Locale (i.e. en - English)
 */

public final class ResourceKeyCode implements ServiceCode<String>{


	private static final long serialVersionUID = 4479737075473046858L;

	private final String code;

	private final Object[] paramList;

	
	/**
	 * Never called from the shown code; leaves both fields null so the code and parameter list
	 * read as null.
	 */
	private ResourceKeyCode(){
		this.code=null;
		this.paramList=null;
	}
	
	/**
	 * Parameter list stays null, so callers formatting the message must handle a null array.
	 */
	public ResourceKeyCode(String code){
		this.code=code;
		this.paramList=null;
	}
	
	
	/**
	 * The array is stored as given, so later changes by the caller show through getParamList.
	 */
	public ResourceKeyCode(String code, Object[] paramList){
		this.code=code;
		this.paramList=paramList;
	}
	
	public String getCode() {
		return code;
	}

	@Override
	public String toString(){
		return this.getCode();
	}

	public Object[] getParamList() {
		return paramList;
	}
	
	
}
