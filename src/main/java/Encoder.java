import javax.microedition.rms.RecordStore;

/**
 * A record store opened by name, created when missing. Its callers catch nothing, so every failure
 * is swallowed: a store that can't be opened counts as empty, and a record that can't be read
 * reads as an empty array.
 */
public class Encoder {
    private RecordStore store;

    public Encoder(String name) {
        try {
            store = RecordStore.openRecordStore(name, true);
        } catch (Exception exception) {
        }
    }

    public int size() {
        try {
            return store.getNumRecords();
        } catch (Exception exception) {
            return 0;
        }
    }

    public byte[] get(int id) {
        byte[] data = null;
        try {
            data = store.getRecord(id);
        } catch (Exception exception) {
        }

        return data == null ? new byte[0] : data;
    }

    public void add(byte[] data, int offset, int length) {
        try {
            store.addRecord(data, offset, length);
        } catch (Exception exception) {
        }
    }

    public void set(int id, byte[] data, int offset, int length) {
        try {
            store.setRecord(id, data, offset, length);
        } catch (Exception exception) {
        }
    }

    public void close() {
        try {
            store.closeRecordStore();
        } catch (Exception exception) {
        }
    }

    /**
     * Closes and deletes the store, so the next open starts with no records. A later close of
     * this object does nothing.
     */
    public void reset() {
        try {
            String name = store.getName();
            store.closeRecordStore();
            RecordStore.deleteRecordStore(name);
        } catch (Exception exception) {
        }
    }
}
