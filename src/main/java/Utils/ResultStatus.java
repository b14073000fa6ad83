package Utils;

/**
 * Lists the outcome states a test result can be classified as.
 */
public enum ResultStatus {
	PASSED,
	FAILED,
	NEW,
	MISSING,
	UNRESOLVED;
}
