/*
 * A HashSet that is also its own Transferable, so a group of test profiles can be handed to drag
 * and drop as one payload. getTransferData returns the set itself, and only for the single flavor
 * declared here; any other flavor is rejected with UnsupportedFlavorException.
 */
package com.renrevia.workbench.wizard;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.HashSet;

public class TestProfileSet
  extends HashSet
  implements Serializable, Transferable {
  /**
   * The representation class is this set type, and this is the only flavor the set reports or
   * accepts.
   */
  public static final DataFlavor
    TEST_PROFILE_SET_FLAVOR =
    new DataFlavor(TestProfileSet.class, "TestProfiles");
  private static final DataFlavor[] sFlavors =
  {TEST_PROFILE_SET_FLAVOR};

  private void writeObject(ObjectOutputStream pOut) throws IOException {
    pOut.defaultWriteObject();
  }

  private void readObject(ObjectInputStream pIn) throws
    IOException, ClassNotFoundException {
    pIn.defaultReadObject();
  }

  public TestProfileSet() {
    super();
  }

  public boolean isDataFlavorSupported(DataFlavor pDataFlavor) {
    return (pDataFlavor.equals(TEST_PROFILE_SET_FLAVOR));
  }

  public Object getTransferData(DataFlavor pDataFlavor) throws
    UnsupportedFlavorException, IOException {
    if (pDataFlavor.equals(TEST_PROFILE_SET_FLAVOR)) {
      return this;
    }
    else {
      throw new UnsupportedFlavorException(pDataFlavor);
    }
  }

  public DataFlavor[] getTransferDataFlavors() {
    return sFlavors;
  }
}
