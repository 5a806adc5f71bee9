package com.renrevia.retrieve.index;

/**
 * Simple container of the weights to be applied to the scopes during scoring and filter.
 */
public class ScopeWeights
{

    //scope weights
    public float sentenceWeight;

    public float sectionWeight;

    public float documentWeight;

    /**
     * Set by the constructors, but as a public field it can later disagree with sectionWeight.
     */
    public boolean includeSections;

    /**
     * Creates an instance with a sentence weight and document weight. Sections are not included.
     * @param sentenceWeight weight of the sentence.
     * @param documentWeight weight of the document.
     */
    public ScopeWeights(float sentenceWeight, float documentWeight)
    {
        this.sentenceWeight = sentenceWeight;
        this.documentWeight = documentWeight;
        this.includeSections = false;
    }

    /**
     * Creates an instance with a sentence weight, section weight and document weight.
     * Sections are included when the section weight is not zero.
     * @param sentenceWeight weight of the sentence.
     * @param sectionWeight weight of the section.
     * @param documentWeight weight of the document.
     */
    public ScopeWeights(float sentenceWeight, float sectionWeight,
            float documentWeight)
    {
        this.sentenceWeight = sentenceWeight;
        this.sectionWeight = sectionWeight;
        this.documentWeight = documentWeight;
        // Exact float compare, so only a weight of exactly zero leaves sections out.
        this.includeSections = (sectionWeight != 0.0f);
    }

    public String toString()
    {
        return "Sentence Weight " + sentenceWeight + " sectionWeight "
                + sectionWeight + " documentWeight " + documentWeight
                + " includeSections " + includeSections;
    }
}
