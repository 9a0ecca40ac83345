/*
 * Each test reaches a state through the menus, then CareerPath.restart boots the program again so
 * it reads the store, and the state read back is compared with the values held before. record and
 * writeRecord reach the store directly, not through the program, to read or overwrite its first
 * record.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/// The record store "PG10": the career, settings and records are written to it and read back when
/// the program starts again; a record with a wrong first byte or length is ignored; a round in
/// progress is saved and resumed through the confirmation (menu 7, mode 4).
public class SaveTest {
    /**
     * Opens the store, creating it if absent, and reads the record whose id an unfiltered,
     * unsorted enumeration gives first; on an empty store nextRecordId throws.
     */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("PG10", true);
        byte[] data = store.getRecord(store.enumerateRecords(null, null, false).nextRecordId());
        store.closeRecordStore();
        return data;
    }

    /**
     * Replaces that same record's bytes with the whole array, so the next start reads exactly
     * these bytes.
     */
    static void writeRecord(byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore("PG10", true);
        store.setRecord(store.enumerateRecords(null, null, false).nextRecordId(), data, 0, data.length);
        store.closeRecordStore();
    }

    @Test
    public void theCareerComesBackAfterARestart() throws Exception {
        ShopTest.toShop();
        CareerPath.open(CareerPath.SELECT, 7);
        Host.press(CareerPath.UP);
        CareerPath.open(CareerPath.SELECT, 56);
        // These values are read once the confirmation has led to menu 56, and are compared after
        // the restart.
        int money = GameState.money;
        short stats = GameState.playerStats;
        CareerPath.restart();
        assertFalse(GameState.noCareer);
        assertEquals(1, GameState.careerLevel);
        assertEquals(money, GameState.money);
        assertEquals(stats, GameState.playerStats);
        // the career menu now asks whether to continue it (57); continuing opens its course map
        CareerPath.mainMenuEntry(11);
        Host.waitFor(() -> GameState.menuId == 57);
        CareerPath.open(CareerPath.SELECT, 52);
        assertTrue(Host.errors.isEmpty());
    }

    @Test
    public void aDamagedRecordIsIgnored() throws Exception {
        Host.watchErrors();
        CareerPath.fromStart();
        CareerPath.newCareer();
        byte[] good = record();
        // An intact record is exactly saveSize bytes long; both damaged copies below are made from
        // it.
        assertEquals(GameState.saveSize, good.length);
        byte[] wrongFirstByte = good.clone();
        wrongFirstByte[0] = 3;
        writeRecord(wrongFirstByte);
        CareerPath.restart();
        assertTrue(GameState.noCareer);
        assertEquals(0, GameState.careerLevel);
        // The intact bytes, one byte shorter: a wrong length alone is enough for the start to find
        // no career.
        writeRecord(java.util.Arrays.copyOf(good, good.length - 1));
        CareerPath.restart();
        assertTrue(GameState.noCareer);
        assertEquals(0, GameState.careerLevel);
        assertTrue(Host.errors.isEmpty());
    }

    @Test
    public void aSavedRoundIsResumedAfterARestart() throws Exception {
        CareerPath.fromStart();
        CareerPath.newCareer();
        CareerPath.open(CareerPath.SELECT, 53);
        Host.press(CareerPath.SELECT);
        // Any screen other than the missions means the round has begun; the restart then breaks it
        // off unfinished.
        Host.waitFor(() -> GameState.screenId != 11 || GameState.menuId != 53);
        CareerPath.restart();
        assertTrue(GameState.hasSavedRound);
        assertEquals(2, GameView.getBits(GameState.missionStates[0], 0)); // played, not won yet
        CareerPath.mainMenuEntry(11);
        Host.waitFor(() -> GameState.menuId == 57);
        CareerPath.open(CareerPath.SELECT, 7);
        assertEquals(4, GameState.confirmMode);
        Host.press(CareerPath.SELECT);
        Host.waitFor(() -> GameState.screenId == 3);
        assertEquals(0, GameState.courseIndex);
        assertEquals(0, GameState.missionIndex);
        // The hole count is entry 7 minus entry 6 of the mission, plus one: entries 0 and 2 would
        // give 3.
        assertEquals(GameState.missions[0][0][7] - GameState.missions[0][0][6] + 1, GameState.holeCount);
    }
}
