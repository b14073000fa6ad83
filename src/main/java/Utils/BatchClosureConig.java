/*
 * Carries the API key, batch id and batch URI needed to close one batch.
 */
package Utils;

import java.util.Objects;

public class BatchClosureConig {
	private String apiKey;
	private String batchId;
	private String apiBatchUri;
	
	public BatchClosureConig(String apiKey, String batchId, String apiBatchUri) {
		this.apiKey = apiKey;
		this.batchId = batchId;
		this.apiBatchUri = apiBatchUri;
	}
	
	public String getApiKey() {
		return this.apiKey;
	}
	
	public String getBatchId() {
		return this.batchId;
	}
	
	public String getApiBatchUri()  {
		return this.apiBatchUri;
	}

	/**
	 * Equality and hashing use only apiBatchUri. Two configs with the same URI but different keys
	 * or ids count as one, so a HashSet keeps only the first one added.
	 */
	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof BatchClosureConig)) {
			return false;
		}
		else {
			return this.apiBatchUri.equals(((BatchClosureConig) obj).getApiBatchUri());
		}
	}

	@Override
	public int hashCode() {
		return Objects.hashCode(this.apiBatchUri);
	}
}
