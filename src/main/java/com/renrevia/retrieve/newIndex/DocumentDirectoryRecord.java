package com.renrevia.retrieve.newIndex;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Holds Document Directory Records
 *
 */
public class DocumentDirectoryRecord {
  /*
   * A document directory file is nothing but a a number of records (row-wise arrangement) of the follwoing format:
   *
   * DocId (int) TokenOffset (long) TokenLength (int) StemOffset (long) StemLength (int) ConceptOffset (long)
   * ConceptLength (int) URLOffset (long) URLLength (int) AuxInfoOffset (long) AuxInfoLength (int) EmbeddedOffset (long)
   * EmbeddedLength (int) DocStructOffset (long) DocStructLength (int) BlockOffset (long) BlockLength (int)
   *
   */
  static {
    String rcsfile = new String("$Id: DocumentDirectoryRecord.java 42649 2012-06-18 16:26:55Z dev.user@example.com $");
  }

  // Data members
  int docId;
  long tokenOffset;
  int tokenLength;
  long stemOffset;
  int stemLength;
  long conceptOffset;
  int conceptLength;
  long URLOffset;
  int URLLength;
  long auxInfoOffset;
  int auxInfoLength;
  long embeddedOffset;
  int embeddedLength;
  long docStructOffset;
  int docStructLength;
  long blockOffset;
  int blockLength;

  /**
   * Default constructor for an instance of Document Directory Record
   */
  public DocumentDirectoryRecord() {}

  /**
   * Sets the various fields of the record
   *
   * @param in_docId
   * @param in_tokenOffset
   * @param in_tokenLength
   * @param in_stemOffset
   * @param in_stemLength
   * @param in_conceptOffset
   * @param in_conceptLength
   * @param in_URLOffset
   * @param in_URLLength
   * @param in_AuxInfoOffset
   * @param in_AuxInfoLength
   * @param in_EmbeddedOffset
   * @param in_EmbeddedLength
   * @param in_DocStructOffset
   * @param in_DocStructLength
   * @param in_BlockOffset
   * @param in_BlockLength
   */
  public void SetValues(int in_docId, long in_tokenOffset, int in_tokenLength, long in_stemOffset, int in_stemLength, long in_conceptOffset,
      int in_conceptLength, long in_URLOffset, int in_URLLength, long in_AuxInfoOffset, int in_AuxInfoLength, long in_EmbeddedOffset,
      int in_EmbeddedLength, long in_DocStructOffset, int in_DocStructLength, long in_BlockOffset, int in_BlockLength) {
    // Every field is copied as given; no offset or length is checked, so a negative length from a
    // caller is stored and later written unchanged.
    this.docId = in_docId;
    this.tokenOffset = in_tokenOffset;
    this.tokenLength = in_tokenLength;
    this.stemOffset = in_stemOffset;
    this.stemLength = in_stemLength;
    this.conceptOffset = in_conceptOffset;
    this.conceptLength = in_conceptLength;
    this.URLOffset = in_URLOffset;
    this.URLLength = in_URLLength;
    this.auxInfoOffset = in_AuxInfoOffset;
    this.auxInfoLength = in_AuxInfoLength;
    this.embeddedOffset = in_EmbeddedOffset;
    this.embeddedLength = in_EmbeddedLength;
    this.docStructOffset = in_DocStructOffset;
    this.docStructLength = in_DocStructLength;
    this.blockOffset = in_BlockOffset;
    this.blockLength = in_BlockLength;
  }

  /**
   * This function writes the Document Directory record to the passed in dataoutputstream
   *
   * @param dosDD data output stream
   * @return -1 on error 1 on success
   */
  public int writeRecord(DataOutputStream dosDD) {
    // Starts as success and only turns to -1 if a write throws; callers that ignore the return
    // value will not notice a partial record.
    int rc = 1;

    try {

      // Field order here is the on-disk layout, 8 ints and 9 longs plus the docId int, 4*9 + 8*8 =
      // 100 bytes per record; readRecord must read in exactly the same order.
      dosDD.writeInt(this.docId);
      dosDD.writeLong(this.tokenOffset);
      dosDD.writeInt(this.tokenLength);
      dosDD.writeLong(this.stemOffset);
      dosDD.writeInt(this.stemLength);
      dosDD.writeLong(this.conceptOffset);
      dosDD.writeInt(this.conceptLength);
      dosDD.writeLong(this.URLOffset);
      dosDD.writeInt(this.URLLength);
      dosDD.writeLong(this.auxInfoOffset);
      dosDD.writeInt(this.auxInfoLength);
      dosDD.writeLong(this.embeddedOffset);
      dosDD.writeInt(this.embeddedLength);
      dosDD.writeLong(this.docStructOffset);
      dosDD.writeInt(this.docStructLength);
      dosDD.writeLong(this.blockOffset);
      dosDD.writeInt(this.blockLength);
    } catch (Exception ex) {
      // Any exception, not only IOException, is swallowed here, and the stream may already hold
      // some of the record's bytes.
      rc = -1;
    }

    return rc;
  }

  /**
   * This function reads a Document Directory Record from the passed in data input stream
   *
   * @param disDD
   * @return 1 on success and -1 on error
   */
  public int readRecord(DataInputStream disDD) {
    // On failure the fields read so far keep their new values and the rest keep the old ones, so
    // the record is mixed after a -1.
    int rc = 1;

    try {

      // Must mirror writeRecord field for field; changing the order or a type in one without the
      // other shifts every later record in the file.
      this.docId = disDD.readInt();
      this.tokenOffset = disDD.readLong();
      this.tokenLength = disDD.readInt();
      this.stemOffset = disDD.readLong();
      this.stemLength = disDD.readInt();

      this.conceptOffset = disDD.readLong();
      this.conceptLength = disDD.readInt();
      this.URLOffset = disDD.readLong();
      this.URLLength = disDD.readInt();
      this.auxInfoOffset = disDD.readLong();
      this.auxInfoLength = disDD.readInt();
      this.embeddedOffset = disDD.readLong();
      this.embeddedLength = disDD.readInt();
      this.docStructOffset = disDD.readLong();
      this.docStructLength = disDD.readInt();
      this.blockOffset = disDD.readLong();
      this.blockLength = disDD.readInt();
    } catch (Exception ex) {
      // A clean end of file also lands here as -1, so -1 does not tell end of data apart from a
      // damaged record.
      rc = -1;
    }
    return rc;
  }
}
