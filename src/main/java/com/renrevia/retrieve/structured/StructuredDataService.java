/*
 * Declares the revisioned service that callers use for structured data, addressed by collection
 * number or table name rather than by datasource. It offers two evaluate forms: one driven by a
 * condition, field list and navigation, and one by a group, IML condition, scores, relative
 * weights and a contributor set. Alongside them come field value lookups, condition matching,
 * extracting and saving key maps, numeric keys and schema access.
 */
package com.renrevia.retrieve.structured;

import com.renrevia.response.StructuredResult;
import com.renrevia.retrieve.index.MatchLite;
import com.renrevia.retrieve.index.RelativeWeights;
import com.renrevia.retrieve.index.WeightedTFIDFContributorSet;
import com.renrevia.revision.RevisionedService;
import com.renrevia.util.i18n.Language;

import java.util.Collection;
import java.util.List;
import java.util.Set;

public interface StructuredDataService extends RevisionedService
{
    public abstract StructuredResult evaluate(int collection, String table, String condition, Language language, String fields, String navigation)
        throws StructuredException;

    public abstract StructuredResult evaluate(int collection, String table, String group, Language language, String imlCondition, Collection scores, RelativeWeights weights, WeightedTFIDFContributorSet contributorSet, String fields)
        throws StructuredException;

    public abstract Object[] getFieldValues(List fields, String table)
        throws StructuredException;

    public abstract Object[] getFieldValues(List fields, String condition, String table)
        throws StructuredException;

    public abstract MatchLite evaluateCondition(String table, String imlCondition)
        throws StructuredException;

    public abstract void extractKeyMaps(Collection schemas)
        throws StructuredException;

    public abstract void saveKeyMap(KeyMap keymap) throws StructuredException;

    public abstract Set getNumericKeys(String table)
        throws StructuredException;

    public abstract Schema getSchemas();

    public abstract List getStructuredCollections();

    public abstract KeyMap getKeyMap(String tablename)
        throws StructuredException;

    /**
     * Returns the navigation type as a string and, unlike the table lookups above it, declares no
     * checked exception.
     */
    public abstract String getNavigationType(String table);
}
