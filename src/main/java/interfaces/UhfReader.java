package interfaces;

import android.content.Context;

import entity.TagResult;

/** The tag jobs of a UHF reader: inventory, locate, single read and write. */
public interface UhfReader {
    boolean startInventoryTag();

    boolean stopInventory();

    boolean startLocation(Context context, String filterHex, int memBank, int startAddress, ProgressCallback callback);

    boolean stopLocation();

    TagResult inventorySingleTag();

    boolean writeData(String accessPassword, int writeMemBank, int writeOffSet, int wordCount, String hexData);
}
