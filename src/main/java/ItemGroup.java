/**
 * Group of expressions with per-item readiness conditions.
 */
final class ItemGroup {
    boolean done;

    int groupId = -1;
    boolean active = false;
    boolean passThrough = false;

    ScriptRunner owner;

    Expression[] expressions;
    int[] itemIds;
    Expression[][] conditions;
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
                itemReady[i] = conditions[i] != null ? Expression.executeAll(conditions[i]) : true;
                if (itemReady[i]) {
                    readyCount++;
                }
            }
        }
        execute();
    }

    /** Execute the node's expressions. */
    final void execute() {
        Expression.executeAll(expressions);
    }

    /** Evaluate the node's expressions without writing any state. */
    final void evaluate() {
        Expression.evaluateAll(expressions);
    }

    /** Get the node that the target-th ready item links to. */
    final ItemGroup getNextNode(int target) {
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
