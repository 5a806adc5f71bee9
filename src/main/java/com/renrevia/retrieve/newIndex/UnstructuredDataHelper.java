/*
 * Turns an encoded token into display text through the string table, applying a case mode and an
 * optional trailing space.
 */
package com.renrevia.retrieve.newIndex;

import com.renrevia.infra.ArchExecution;
import com.renrevia.stringtable.StringTable;
import com.renrevia.stringtable.StringTableService;

public class UnstructuredDataHelper {
    static {
        new String("$Id: UnstructuredDataHelper.java 42649 2012-06-18 16:26:55Z author.two@mail.example $");
    }

    /**
     * info receives the fields unpacked from token. The error path reads info[3], so info needs at
     * least four elements.
     */
    public static String decodeToken(int token, int[] info) throws UnstructuredDataException {
        StringTableService sts = null;
        String str = null;

        try {
            sts = ArchExecution.context().stringtable();
            ForwardIndex.decodeTokenLabelSep(token, info);
            // Mode 4 reads the MULTICAP table as stored. Otherwise the TOKEN table is used: mode 2
            // uppercases the whole string, mode 1 uppercases the first letter, and any other mode
            // leaves it as stored. For example "paris" with mode 1 becomes "Paris".
            if (info[2] == 4)
                str = sts.get(info[0], StringTable.TableType.MULTICAP);
            else {
                str = sts.get(info[0], StringTable.TableType.TOKEN);
                if (info[2] == 2) {
                    str = str.toUpperCase();
                }
                if (info[2] == 1) {
                    str = str.substring(0, 1).toUpperCase() + str.substring(1);
                }
            }
            // A nonzero info[1] appends one space, so "Paris" becomes "Paris ".
            if (info[1] != 0)
                str += " ";
        } catch (Exception e) {
            System.err.println("BAD UDH " + token + " " + info[0] + " " + info[1] + " " + info[2] + " " + info[3] + " ");
            // Any failure yields a single space instead of an exception.
            str = " ";
        }
        return str;
    }

}
