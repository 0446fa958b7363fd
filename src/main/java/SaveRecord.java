/*
 * Persists progress as a single record in a record store: the pending stage, gold, combo count,
 * time scale and slot count, then every int of the arrays that stats() lists. saveRecord and
 * readRecord walk the same fields in the same order, so that order and the array lengths fix the
 * record layout.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

public final class SaveRecord {

    private static final String NAME = "dcRms_sms_sms_2";

    // the progress and the stats StageScene.resetStats() resets
    private static int[][] stats() {
        // Changing this order, or the length of any listed array, shifts every later value in
        // records already saved.
        return new int[][] {Assets.levels, Assets.offsets, Assets.extras, Assets.bases, Assets.potionCounts,
                Assets.itemCounts, Assets.slots};
    }

    public final boolean hasRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Any failure, including a missing store, counts as no record.
            boolean found = store.getNumRecords() > 0;
            store.closeRecordStore();
            return found;
        } catch (Exception e) {
            return false;
        }
    }

    // loads the saved progress into the game
    public final void readRecord() {
        try {
            RecordStore store = RecordStore.openRecordStore(NAME, false);
            // The save is always record 1. If the store or record is missing, the error is printed
            // and any fields read before the failure keep their new values.
            DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            StageScene.pendingStage = stream.readInt();
            StageScene.gold = stream.readInt();
            StageScene.comboCount = stream.readInt();
            Assets.timeScale = stream.readInt();
            Assets.slotCount = stream.readByte();
            int[][] stats = stats();
            for (byte i = 0; i - stats.length < 0; i++) {
                for (byte j = 0; j - stats[i].length < 0; j++) {
                    stats[i][j] = stream.readInt();
                }
            }
            stream.close();
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void saveRecord() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream stream = new DataOutputStream(bytes);
            stream.writeInt(StageScene.pendingStage);
            stream.writeInt(StageScene.gold);
            stream.writeInt(StageScene.comboCount);
            stream.writeInt(Assets.timeScale);
            stream.writeByte(Assets.slotCount);
            int[][] stats = stats();
            for (byte i = 0; i - stats.length < 0; i++) {
                for (byte j = 0; j - stats[i].length < 0; j++) {
                    stream.writeInt(stats[i][j]);
                }
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore(NAME, true);
            // The first record added to a new store gets ID 1, and later saves overwrite it in
            // place.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
