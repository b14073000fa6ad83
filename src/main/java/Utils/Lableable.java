package Utils;

import java.util.HashSet;

/**
 * Labels holder interface. Used to let other classes hold set of labels.
 * 
 */
public interface Lableable {
	
	/**
	 * Add labels collection to an existing labels collection.
	 * 
	 * @param labels to be added.
	 */
	void addLables(HashSet<String> labels);
	
	/**
	 * Get all labels inside an object.
	 * 
	 * @return labels as {@link HashSet}<{@link String}>
	 */
	HashSet<String> getLables();
}
