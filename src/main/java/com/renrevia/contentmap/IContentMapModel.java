/*
 * Gives collection names by ID and documents grouped as duplicates by checksum.
 */
package com.renrevia.contentmap;

import java.util.List;
import java.util.Map;

public interface IContentMapModel {
	public abstract String getCollectionName(int pCollectionID);
	public abstract Map getDuplicates();
	public abstract List getDuplicates(Long pChecksum);
}
