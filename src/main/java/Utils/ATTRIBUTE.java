package Utils;

/**
 * Attributes for locator actions 
 */
public enum ATTRIBUTE {
	/**
	 * Added to labels for a {@link ASTRLocator} in the actions
	 */
	LABELS, 
	
	/**
	 * Is locator labeled.
	 */
	IF_LABELED, 

	/**
	 * Is locator not labeled.
	 */
	IF_NOT_LABELED
}
