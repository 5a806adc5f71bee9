/*
 * Writes a document_structure data file and a one-record document directory by hand, in the files
 * the ForwardIndex paths name. It then checks that dbxDocStruct finds document 7's record at the
 * directory's offset and prints it as XML. The ForwardIndex is set up only through its fields,
 * with no index built.
 */
package com.renrevia.retrieve.newIndex;

import static org.junit.Assert.assertTrue;

import com.renrevia.util.io.CountingOutputStream;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class dbxForwardIndexTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void docStructReadsTheRecordAtItsOffset() throws Exception {
        ForwardIndex fi = new ForwardIndex();
        // Base directory, collection and namespace together give the file names that dbxDocStruct
        // opens, so they must match the ones used to write.
        fi.baseDirectory = folder.getRoot().getPath();
        fi.collectionName = "samples";
        fi.namespace = "ns";
        // laid out as the forward index writes it: placeholders first, then the record
        CountingOutputStream cos = new CountingOutputStream(new FileOutputStream(
                new File(IndexConstants.forwardObjectDataFileName(fi.baseDirectory, "samples", "ns", "document_structure"))));
        ObjectOutputStream oos = new ObjectOutputStream(cos);
        oos.writeObject(new byte[] { 0 });
        // Objects written ahead of the record, so the record starts past the beginning of the file
        // and a reader that ignores the offset fails.
        oos.writeObject(new int[] { 0 });
        oos.flush();
        // The flush pushes ObjectOutputStream's buffered bytes into the counting stream, so the
        // count is the record's real start.
        long offset = cos.getBytesWritten();
        oos.writeInt((1 << 29) | 4);
        oos.writeObject(new int[] { (255 << 22) | (5 << 11) });
        oos.close();
        DataOutputStream dir = new DataOutputStream(new FileOutputStream(
                new File(IndexConstants.forwardDocumentDirectoryFileName(fi.baseDirectory, "samples", "ns"))));
        DocumentDirectoryRecord ddr = new DocumentDirectoryRecord();
        // Document 7's record carries the counted offset and zeros elsewhere.
        ddr.SetValues(7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, offset, 0, 0, 0);
        ddr.writeRecord(dir);
        dir.close();

        String xml = dbxForwardIndex.dbxDocStruct(fi, 7);
        // The assertion message is the whole XML, so a failure shows what was produced.
        assertTrue(xml, xml.contains("<DocStruct>0: (Document 0 5"));
    }
}
