/*
 * Carries one fixed-size sort record of four ints: id, document id, byte offset and byte length.
 * The external sort in SortRecord can write, read back and order these records through the
 * overridden methods. Records order by id and then by document id.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.Execution;
import com.renrevia.util.io.SortRecord;

import java.io.DataInputStream;
import java.io.DataOutputStream;

public class TempDirectoryObject extends SortRecord {

	static {
		new String("$Id: TempDirectoryObject.java 42649 2012-06-18 16:26:55Z author.two@mail.example $");
	}

	public int id, docId, offset, byteLength;

	public TempDirectoryObject(int in_id, int in_docId, int in_offset, int in_byteLength) {
		id = in_id;
		docId = in_docId;
		offset = in_offset;
		byteLength = in_byteLength;
	}

	/**
	 * Writes the fields of the obj argument, not of this, as four big-endian ints, which is 16
	 * bytes per record. Any I/O failure is logged and swallowed, so the caller gets no signal.
	 */
	public void writeRecord(DataOutputStream dos, SortRecord obj) {
		TempDirectoryObject tdo = (TempDirectoryObject) obj;
		try {
			dos.writeInt(tdo.id);
			dos.writeInt(tdo.docId);
			dos.writeInt(tdo.offset);
			dos.writeInt(tdo.byteLength);
		} catch (Exception ex) {
			Execution.context().log().logStackTrace(ex);
		}
	}

	/**
	 * Reads the four ints in the same order writeRecord wrote them. Any exception, end of stream
	 * included, yields null instead of a record.
	 */
	public SortRecord readRecord(DataInputStream dis) {
		SortRecord returnValue = null;
		try {

			int stringId = dis.readInt();
			int doc = dis.readInt();
			int off = dis.readInt();
			int length = dis.readInt();

			returnValue = new TempDirectoryObject(stringId, doc, off, length);
		} catch (Exception ex) {
			returnValue = null;
		}
		return returnValue;
	}

	public SortRecord createMaxRecord() {
		// Every field is Integer.MAX_VALUE, so compareTo never finds this record smaller than any
		// other record.
		return new TempDirectoryObject(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
	}

	/**
	 * Compares id first and docId only on ties, ignoring offset and byteLength. For example
	 * (5,3,…) against (5,7,…) returns -1, and records differing only in offset compare equal and
	 * return 0.
	 */
	public int compareTo(Object o) {
		int compVal = 0;
		TempDirectoryObject other = (TempDirectoryObject) o;
		if (id < other.id)
			return -1;
		else if (id > other.id)
			return 1;
		else if (docId < other.docId)
			return -1;
		else if (docId > other.docId)
			return 1;

		return compVal;
	}

}
