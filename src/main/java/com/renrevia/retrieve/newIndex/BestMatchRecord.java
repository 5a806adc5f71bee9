/*
 * Holds four query strings and a token count, and orders records by comparing the cluster,
 * concept, stem and then token strings.
 */
package com.renrevia.retrieve.newIndex;

// This class is used to return a token for best match. It consists of the
// 4 best values to return.
public class BestMatchRecord implements Comparable {
	static {
		String strIdentification = "$Id: BestMatchRecord.java 42649 2012-06-18 16:26:55Z developer@company.example $";
	}

	String strTokenQuery;
	String strStemQuery;
	String strConceptQuery;
	String strClusterQuery;
	int tokenCount = 0;

	BestMatchRecord(String strTokenQuery, String strStemQuery, String strConceptQuery,
			String strClusterQuery, int tokenCount) {
		this.strTokenQuery = strTokenQuery;
		this.strStemQuery = strStemQuery;
		this.strConceptQuery = strConceptQuery;
		this.strClusterQuery = strClusterQuery;
		this.tokenCount = tokenCount;
	}

	/**
	 * Each String.compareTo result is inverted, so an ascending sort puts lexicographically
	 * greater strings first. For example, cluster "b" against "a" gives -1. tokenCount never takes
	 * part, so records that differ only in it compare equal. A null field or an argument that is
	 * not a BestMatchRecord throws.
	 */
	public int compareTo(Object obj) {
		BestMatchRecord compareRecord = (BestMatchRecord) obj;

		int iVal = this.strClusterQuery.compareTo(compareRecord.strClusterQuery);
		if(iVal > 0) {
			return -1;
		} else if(iVal < 0) {
			return 1;
		}

		iVal = this.strConceptQuery.compareTo(compareRecord.strConceptQuery);
		if(iVal > 0) {
			return -1;
		} else if(iVal < 0) {
			return 1;
		}

		iVal = this.strStemQuery.compareTo(compareRecord.strStemQuery);
		if(iVal > 0) {
			return -1;
		} else if(iVal < 0) {
			return 1;
		}

		iVal = this.strTokenQuery.compareTo(compareRecord.strTokenQuery);
		if(iVal > 0) {
			return -1;
		} else if(iVal < 0) {
			return 1;
		}

		return 0;
	}
}
