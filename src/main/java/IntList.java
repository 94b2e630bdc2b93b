/**
 * Liste d'entiers extensible
 */
public final class IntList {

    /** valeurs (les size premieres sont utilisees) */
    public int[] data = new int[16];
    /** nombre de valeurs */
    public int size;

    /**
     * ouvre count cases a zero a la position index
     */
    public final void insert(int count, int index) {
        if (size + count > data.length) {
            // Capacity doubles or grows to exactly what is needed: a full 16-slot list inserting
            // 20 grows to max(32, 36) = 36.
            int[] grown = new int[Math.max(data.length * 2, size + count)];
            System.arraycopy(data, 0, grown, 0, size);
            data = grown;
        }
        // Shifts the tail right to open the gap; index must lie in 0..size.
        System.arraycopy(data, index, data, index + count, size - index);
        for (int i = index; i < index + count; i++) {
            data[i] = 0;
        }
        size += count;
    }

    /**
     * enleve count valeurs a partir de la position index
     */
    public final void remove(int count, int index) {
        // Shifts the tail left over the removed values; index + count must not exceed size.
        System.arraycopy(data, index + count, data, index, size - index - count);
        size -= count;
    }

    public final void extend(int count) {
        insert(count, size);
    }

    public final void add(int value) {
        extend(1);
        data[size - 1] = value;
    }

    public final void addUnique(int value) {
        // A linear search, so each call costs O(size).
        if (-1 == indexOf(value)) {
            add(value);
        }
    }

    public final int indexOf(int value) {
        for (int i = 0; i < size; i++) {
            if (data[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public final boolean removeValue(int value) {
        int index = indexOf(value);
        if (-1 == index) {
            return false;
        }
        remove(1, index);
        return true;
    }

    public final void clear() {
        // Keeps the array and its capacity; old values stay until overwritten.
        size = 0;
    }
}
