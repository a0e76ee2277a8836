/*
 * Drives Linkage end to end against a reader whose tags come from a text file written for each
 * test, one tag per line as EPC, TID, USER memory and RSSI. connect opens that file as the serial
 * device and initialises the reader, and disconnect undoes both in reverse order. Read, write,
 * lock and kill results reach the static read-write listener, which queues them so that status()
 * can pop them in order. inventory() runs a timed inventory and collects the reports by EPC.
 * Listeners are static on Linkage, so each test reinstalls the ones it depends on.
 */
package com.daltavel.linkage;

import static org.junit.jupiter.api.Assertions.*;

import com.daltavel.linkage.Linkage.RFID_18K6C_COUNTRY_REGION;
import com.daltavel.linkage.Linkage.RFID_18K6C_TAG_MEM_PERM;
import com.daltavel.linkage.Linkage.RFID_18K6C_TAG_PWD_PERM;
import com.daltavel.structures.*;
import java.nio.file.*;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import org.junit.jupiter.api.*;
import org.junit.jupiter.api.io.TempDir;

/** Each job through Linkage and the uhf_sdk stand-in, which plays a reader from a tag file. */
class LinkageTest {
    /**
     * EPC1 is 12 bytes and starts with E2, while EPC2 is 6 bytes and starts with 30, so a one-byte
     * mask at offset 0 can pick out either tag.
     */
    static final String EPC1 = "E2000017221101441890AB12", EPC2 = "3000AABBCCDD";
    /**
     * Four-byte access password passed wherever a test has not set one.
     */
    static final byte[] NO_PASSWORD = new byte[4];

    final Linkage linkage = new Linkage();
    final LinkedList<RW_Params> results = new LinkedList<>();
    @TempDir
    Path dir;
    Path device;

    @BeforeEach
    void connect() throws Exception {
        // On the first line, the TID E28011052000 is 6 bytes, so it is 3 words, and the USER
        // memory 00112233 is 2 words.
        device = Files.writeString(dir.resolve("ttyS1"),
                EPC1 + " E28011052000 00112233 -52\n" + EPC2 + " E2801105200F 0A0B0C0D -60\n");
        linkage.setRFConnectMode(0);
        linkage.powerOnRFModule();
        assertEquals(0, linkage.open_serial(device.toString()));
        assertEquals(0, linkage.initRFID());
        // A blank SelectCriteria and both InventoryParams lengths at 0 mean that inventory reports
        // carry only EPCs and every tag matches, unless a test changes this.
        linkage.Radio_SetPostMatchCriteria(new SelectCriteria());
        linkage.Radio_SetInventoryParams(new InventoryParams());
        // The listener is static, so it has to be pointed at this instance's queue before each
        // test, or results would go to an earlier test's list.
        Linkage.setOnReadWriteListener(results::add);
    }

    @AfterEach
    void disconnect() {
        linkage.deinitRFID();
        linkage.close_serial();
    }

    static String hex(byte[] bytes, int length) {
        return HexFormat.of().withUpperCase().formatHex(bytes, 0, length);
    }

    Map<String, InventoryData> inventory() throws InterruptedException {
        Map<String, InventoryData> seen = new ConcurrentHashMap<>();
        // A later report for the same EPC replaces the earlier one, and the concurrent map lets
        // callbacks write while this thread sleeps.
        Linkage.setOnInventoryListener(data -> seen.put(hex(data.EPC_Data, data.epcLength), data));
        linkage.startInventory();
        Thread.sleep(300);
        linkage.stopInventory();
        return seen;
    }

    int status() {
        // Pops the oldest queued result. A missing result throws NoSuchElementException, and a
        // result left unconsumed would shift every later assertion by one.
        return results.remove().status;
    }

    @Test
    void connectsAndRefusesCommandsUntilInitialised() {
        Rfid_Value count = new Rfid_Value();
        byte[] version = linkage.getVersion(count);
        assertEquals(version.length, count.value);
        // After the close, initRFID needs an open port, and after the reopen, commands still
        // return null or -1 until initRFID runs again.
        linkage.close_serial();
        assertEquals(-1, linkage.open_serial(dir.resolve("missing").toString()));
        assertEquals(-1, linkage.initRFID());
        assertEquals(0, linkage.open_serial(device.toString()));
        assertNull(linkage.getVersion(count));
        assertEquals(-1, linkage.Radio_SetAntennaPower(300));
    }

    @Test
    void inventoriesTagsThatMeetTheCriteria() throws Exception {
        assertEquals(Set.of(EPC1, EPC2), inventory().keySet());
        SelectCriteria criteria = new SelectCriteria();
        // The mask 0x30 at offset 0 with length 1 matches EPC2 but not EPC1, whose first byte is
        // E2.
        criteria.setValue(1, 0, 1, new byte[] {0x30});
        linkage.Radio_SetPostMatchCriteria(criteria);
        InventoryParams params = new InventoryParams();
        // With tidLength 2, only the TID's first two bytes are reported, which gives E280.
        params.tidLength = 2;
        params.userLength = 8;
        linkage.Radio_SetInventoryParams(params);
        Map<String, InventoryData> seen = inventory();
        assertEquals(Set.of(EPC2), seen.keySet());
        InventoryData tag = seen.get(EPC2);
        assertEquals("E280", hex(tag.TID_Data, tag.tidLength));
        assertEquals("0A0B0C0D", hex(tag.USER_Data, tag.userLength));
        assertEquals(-60, tag.RSSI);
    }

    @Test
    void readsWordsOfTheFirstTag() {
        // The arguments are bank, word offset and word count, so bank 2, words 1 and 2 of
        // E28011052000 read back as 11052000.
        assertEquals(0, linkage.Radio_ReadTag(2, 1, 2, NO_PASSWORD));
        RW_Params read = results.remove();
        assertEquals(0, read.status);
        assertEquals("11052000", hex(read.ReadData, read.DataLen));
        assertEquals(EPC1, hex(read.EPCData, read.EPCLen));
        // Words 2 and 3 would run past the 3-word TID, and this is refused with status 2.
        linkage.Radio_ReadTag(2, 2, 2, NO_PASSWORD);
        assertEquals(2, status());
        // A wrong access password gives status 4.
        linkage.Radio_ReadTag(2, 0, 1, new byte[] {1, 2, 3, 4});
        assertEquals(4, status());
        SelectCriteria noTag = new SelectCriteria();
        noTag.setValue(1, 0, 1, new byte[] {0x77});
        linkage.Radio_SetPostMatchCriteria(noTag);
        linkage.Radio_ReadTag(2, 0, 1, NO_PASSWORD);
        // No tag matches 0x77, so the read reports status 1.
        assertEquals(1, status());
    }

    @Test
    void writesThenReadsBackWithTheNewAccessPassword() {
        byte[] password = {1, 2, 3, 4}, data = {(byte) 0xCA, (byte) 0xFE};
        // Radio_WriteTag takes word count, bank and word offset here. Two words at bank 0, offset
        // 2 set the access password.
        linkage.Radio_WriteTag(2, 0, 2, password, NO_PASSWORD);
        assertEquals(0, status());
        // The write is refused with status 4 until it is given the new password.
        linkage.Radio_WriteTag(1, 3, 1, data, NO_PASSWORD);
        assertEquals(4, status());
        linkage.Radio_WriteTag(1, 3, 1, data, password);
        assertEquals(0, status());
        linkage.Radio_ReadTag(3, 0, 2, password);
        RW_Params read = results.remove();
        // Only USER word 1 changed, so 00112233 becomes 0011CAFE.
        assertEquals("0011CAFE", hex(read.ReadData, read.DataLen));
    }

    @Test
    void lockedBankAndPasswordAreRefused() {
        linkage.Radio_LockTag(NO_PASSWORD, 4, 0, 0, RFID_18K6C_TAG_MEM_PERM.ALWAYS_NOT_WRITEABLE.getValue(),
                RFID_18K6C_TAG_PWD_PERM.NO_CHANGE.getValue());
        assertEquals(0, status());
        // After the USER bank lock, a write there gives status 3 while a read still succeeds.
        linkage.Radio_WriteTag(1, 3, 0, new byte[2], NO_PASSWORD);
        assertEquals(3, status());
        linkage.Radio_ReadTag(3, 0, 1, NO_PASSWORD);
        assertEquals(0, status());
        linkage.Radio_LockTag(NO_PASSWORD, 1, 0, 0, RFID_18K6C_TAG_MEM_PERM.NO_CHANGE.getValue(),
                RFID_18K6C_TAG_PWD_PERM.ALWAYS_NOT_ACCESSIBLE.getValue());
        assertEquals(0, status());
        // Locking the access password makes bank 0 words 2 and 3 unreadable with status 3, while
        // words 0 and 1 stay readable.
        linkage.Radio_ReadTag(0, 2, 2, NO_PASSWORD);
        assertEquals(3, status());
        linkage.Radio_ReadTag(0, 0, 2, NO_PASSWORD);
        assertEquals(0, status());
    }

    @Test
    void killsOnlyWithItsNonZeroKillPassword() throws Exception {
        linkage.Radio_KillTag(0, 0);
        assertEquals(4, status());
        // Two words at bank 0, offset 0 set the kill password to 0x12345678.
        linkage.Radio_WriteTag(2, 0, 0, new byte[] {0x12, 0x34, 0x56, 0x78}, NO_PASSWORD);
        assertEquals(0, status());
        // Being off by one, 0x12345679, is refused. Only the exact value kills EPC1, which leaves
        // EPC2 alone in the inventory.
        linkage.Radio_KillTag(0x12345679L, 0);
        assertEquals(4, status());
        linkage.Radio_KillTag(0x12345678L, 0);
        assertEquals(0, status());
        assertEquals(Set.of(EPC2), inventory().keySet());
    }

    @Test
    void keepsSettings() {
        Rfid_Value value = new Rfid_Value();
        linkage.Radio_SetAntennaPower(270);
        linkage.Radio_GetAntennaPower(value);
        assertEquals(270, value.value);
        linkage.Radio_MacSetRegion(RFID_18K6C_COUNTRY_REGION.Europe_Area);
        linkage.Radio_MacGetRegion(value);
        assertEquals(3, value.value);
        // A null out-parameter is refused with -1.
        assertEquals(-1, linkage.Radio_GetSingleFrequency(null));
    }

    @Test
    void keepsObjectSettings() {
        TagGroup group = new TagGroup(), groupRead = new TagGroup();
        group.session = 2;
        group.target = 1;
        linkage.Radio_SetQueryTagGroup(group);
        linkage.Radio_GetQueryTagGroup(groupRead);
        // selected was never set, so it reads back as 0.
        assertEquals(List.of(0, 2, 1), List.of(groupRead.selected, groupRead.session, groupRead.target));
        SelectCriteria criteria = new SelectCriteria(), criteriaRead = new SelectCriteria();
        criteria.setValue(1, 1, 2, new byte[] {0, 0x20, 0x30});
        linkage.Radio_SetPostMatchCriteria(criteria);
        linkage.Radio_GetPostMatchCriteria(criteriaRead);
        // setValue's first three arguments come back as status, offset and length, and the mask
        // comes back byte for byte.
        assertEquals(List.of(1, 1, 2), List.of(criteriaRead.status, criteriaRead.offset, criteriaRead.length));
        assertEquals("002030", hex(criteriaRead.maskData, 3));
        assertEquals(-1, linkage.Radio_SetSingulationAlgorithmFixedParameters(null));
    }

    @Test
    void refusesCommandsWhilePoweredOff() {
        linkage.powerOffRFModule();
        assertEquals(-1, linkage.Radio_SetAntennaPower(300));
        assertEquals(-1, linkage.initRFID());
        linkage.powerOnRFModule();
        // After power returns, commands succeed again without a second initRFID.
        assertEquals(0, linkage.Radio_SetAntennaPower(300));
    }

    @Test
    void remoteModeFramesCommandsAndInventoriesPushedTags() throws Exception {
        List<String> frames = new ArrayList<>();
        Linkage.setOnBluetoothListener(data -> frames.add(new String(data)));
        linkage.close_serial();
        linkage.setRFConnectMode(1);
        // In mode 1, initRFID succeeds with the serial port closed, and each command goes to the
        // Bluetooth listener as its name and a newline.
        assertEquals(0, linkage.initRFID());
        // Pushed data uses the same line format as the tag file.
        linkage.pushRemoteRFIDData("AB12 E280 00 -40\n".getBytes());
        assertEquals(Set.of("AB12"), inventory().keySet());
        // Only three frames are seen because deinitRFID runs in disconnect, after this assertion.
        assertEquals(List.of("initRFID\n", "startInventory\n", "stopInventory\n"), frames);
    }

    @Test
    void callbacksDropNullsAndEventsWithoutListener() {
        Linkage.setOnInventoryListener(data -> fail());
        Linkage.setOnReadWriteListener(rw -> fail());
        Linkage.setOnBluetoothListener(data -> fail());
        // A null event must not reach an installed listener, or fail() would end the test.
        Linkage.inventoryCallBack(null);
        Linkage.RW_CallBack(null);
        Linkage.Bluetooth_CallBack(null);
        Linkage.setOnInventoryListener(null);
        Linkage.setOnReadWriteListener(null);
        Linkage.setOnBluetoothListener(null);
        // With no listener installed, real events must be dropped without throwing.
        Linkage.inventoryCallBack(new InventoryData());
        Linkage.RW_CallBack(new RW_Params());
        Linkage.Bluetooth_CallBack(new byte[1]);
    }
}
