/*
 * Holds one word-list entry: the term to look up and its definition text.
 */
package com.fenlerel.msdict.viewer.dailyword;

public class WordEntry
{
    public String term;
    public String definition;

    public WordEntry(String term, String definition)
    {
        this.term = term;
        this.definition = definition;
    }

}
