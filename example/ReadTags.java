import com.daltavel.linkage.Linkage;
import com.daltavel.structures.Rfid_Value;
import java.util.HexFormat;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Reads the tags in the reader's field, after mvn -B package:
 * java -Djava.library.path=target -cp target/classes example/ReadTags.java example/tags.txt
 */
public class ReadTags {
    public static void main(String[] args) throws InterruptedException {
        Linkage linkage = new Linkage();
        // A missing argument throws ArrayIndexOutOfBoundsException before any device is opened.
        // Any nonzero return means the device did not open.
        if (linkage.open_serial(args[0]) != 0) {
            System.out.println("Cannot open the serial device " + args[0]);
            System.exit(1);
        }
        linkage.initRFID();
        System.out.println("Version: " + new String(linkage.getVersion(new Rfid_Value())));

        HexFormat hex = HexFormat.of().withUpperCase();
        // The set is concurrent because inventory events arrive on the native library's thread.
        // add returns false for an EPC already seen, so each tag prints once.
        Set<String> seen = ConcurrentHashMap.newKeySet();
        Linkage.setOnInventoryListener(data -> {
            String epc = hex.formatHex(data.EPC_Data, 0, data.epcLength);
            if (seen.add(epc)) System.out.println("EPC " + epc + " RSSI " + data.RSSI);
        });
        Linkage.setOnReadWriteListener(result -> {
            if (result.status == 0) System.out.println("TID " + hex.formatHex(result.ReadData, 0, result.DataLen));
            else System.out.println("Reading the TID failed with status " + result.status);
        });

        linkage.startInventory();
        // Inventory runs for about a second first. The TID result comes back later through the
        // read-write listener, not as the return value.
        Thread.sleep(1000);
        // Bank 2 is the TID, read as 4 words from word 0 with the default access password.
        linkage.Radio_ReadTag(2, 0, 4, new byte[4]);
        linkage.stopInventory();
        linkage.deinitRFID();
        linkage.close_serial();
    }
}
