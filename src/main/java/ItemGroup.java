/**
 * Group of expressions with per-item readiness conditions.
 */
final class ItemGroup {
    boolean done;

    int groupId = -1;
    boolean active = false;
    boolean dirty = false;

    ScriptRunner owner;

    Expression[] items;
    int[] itemIds;
    Expression[][] frames;
    boolean[] itemReady;
    int readyCount;

    ItemGroup(ScriptRunner owner) {
        this.owner = owner;
    }

    /** Refresh group state: evaluate all item conditions and count the ready ones. */
    final void refresh() {
        readyCount = 0;
        if (itemReady != null) {
            for (int i = 0; i < itemReady.length; i++) {
                itemReady[i] = frames[i] != null ? Expression.executeAll(frames[i]) : true;
                if (itemReady[i]) {
                    readyCount++;
                }
            }
        }
        loadAll();
    }

    /** Evaluate all item expressions. */
    final void loadAll() {
        Expression.executeAll(items);
    }

    /** Evaluate all item expressions (variant). */
    final void unloadAll() {
        Expression.evaluateAll(items);
    }

    /** Get the filtered subgroup for target index (filters out not-ready items). */
    final ItemGroup getSubgroup(int target) {
        if (itemReady == null) {
            return null;
        }
        int notReady = 0;
        int index = 0;
        // Count non-ready items until we reach the target after filtering
        int found;
        do {
            if (!itemReady[index]) {
                notReady++;
            }
            found = index;
            index++;
        } while (index < itemReady.length && found - notReady < target);
        if (itemIds[found] >= 0 && itemReady[found]) {
            return owner.getNode(itemIds[found]);
        }
        return null;
    }
}
