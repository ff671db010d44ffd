package com.melnevo.index.tests.information_retrieval.data;

import java.io.Serializable;

/**
 * A search term (a word of code or text) as stored in the term indexes: by its abbreviation.
 *
 * @param abbreviation the abbreviation of the word
 */
public record Term(String abbreviation) implements Serializable {
}
