/**
 * Walks a graph of ItemGroup nodes read from GameCanvas's data stream, keeping a current label and
 * a current node. loadScript builds the nodes, entry node and labels. enterLabel runs the entry
 * node and then positions at the label's node, stepping past pass-through nodes. advance follows
 * each node's first successor until it reaches a node that is not pass-through. Expressions read
 * and write this runner's flags and values, and their function calls reach executeFunction through
 * execute.
 */
public class ScriptRunner {
   private ItemGroup[] nodes;
   protected ItemGroup currentNode;
   private ItemGroup entryNode;
   private ScriptLabel[] labels;
   private ScriptLabel currentLabel;
   private int nextLabelId;
   /**
    * As created, each array holds one entry, so index 0 is the only slot these accessors reach.
    */
   private boolean[] flags = new boolean[1];
   private int[] values = new int[1];
   private boolean enabled = true;

   ScriptRunner() {
   }

   void reset() {
      this.nodes = null;
      this.labels = null;
      this.currentNode = null;
      this.currentLabel = null;
      this.nextLabelId = -1;
   }

   /**
    * The stream is read after seeking to entry, in this order: node count, then per node its group
    * id, active and pass-through bytes, expressions and items, then the entry node index and the
    * labels. All nodes are created before any is read.
    */
   final void loadScript(int entry) {
      this.reset();
      GameCanvas.seekEntry(entry);
      int nodeCount;
      if ((nodeCount = GameCanvas.readShort()) <= 0) {
         this.nodes = null;
      } else {
         this.nodes = new ItemGroup[nodeCount];

         int i;
         for(i = 0; i < nodeCount; ++i) {
            this.nodes[i] = new ItemGroup(this);
         }

         for(i = 0; i < nodeCount; ++i) {
            int groupId = GameCanvas.readShort();
            ItemGroup node = this.nodes[i];
            node.groupId = groupId;
            node.active = GameCanvas.readByte() != 0;
            node.passThrough = GameCanvas.readByte() != 0;
            node.expressions = Expression.readExpressions(node.owner);
            int itemCount;
            if ((itemCount = GameCanvas.readByte()) > 0) {
               node.readyCount = 0;
               node.itemIds = new int[itemCount];
               node.conditions = new Expression[itemCount][];
               node.itemReady = new boolean[itemCount];

               for(int j = 0; j < itemCount; ++j) {
                  node.itemIds[j] = GameCanvas.readShort();
                  node.conditions[j] = Expression.readExpressions(node.owner);
               }
            }
         }
      }

      // An out-of-range index gives a null entry node, and enterLabel then skips the entry step.
      this.entryNode = this.getNode(GameCanvas.readShort());
      int labelCount;
      if ((labelCount = GameCanvas.readByte()) <= 0) {
         this.labels = null;
      } else {
         this.labels = new ScriptLabel[labelCount];

         for(int i = 0; i < labelCount; ++i) {
            this.labels[i] = new ScriptLabel();
            ScriptLabel label = this.labels[i];
            label.id = GameCanvas.readInt();
            label.nodeIndex = GameCanvas.readShort();
            label.runner = this;
         }
      }

   }

   final void setFlag(int index, boolean value) {
      this.flags[index] = value;
   }

   final boolean getFlag(int index) {
      return this.flags[index];
   }

   final void setValue(int index, int value) {
      this.values[index] = value;
   }

   final int getValue(int index) {
      return this.values[index];
   }

   final int getCurrentId() {
      return this.currentNode == null ? -1 : this.currentNode.groupId;
   }

   final void setCurrentNode(ItemGroup node) {
      this.currentNode = node;
   }

   final ItemGroup getCurrentNode() {
      return this.currentNode;
   }

   void enterLabel(int labelId, boolean execute) {
      if (this.entryNode != null && this.nextLabelId < 0) {
         if (execute) {
            this.entryNode.execute();
         } else {
            this.entryNode.evaluate();
         }
      }

      // The search is linear by id, so the first match wins; with no match the label is null.
      int index = 0;

      ScriptLabel label;
      while(true) {
         if (index < this.labels.length) {
            if (labelId != this.labels[index].id) {
               ++index;
               continue;
            }

            label = this.labels[index];
            break;
         }

         label = null;
         break;
      }

      this.currentLabel = label;
      this.currentNode = null;

      // skip over leading pass-through nodes
      for(ItemGroup node = this.currentLabel.getNode(); node != null && node.passThrough; node = this.currentNode.getNextNode(0)) {
         // When the label's node is not pass-through, currentNode stays null and advance starts
         // from that node.
         this.currentNode = node;
         this.currentNode.refresh();
      }

      this.nextLabelId = -1;
   }

   /**
    * Marks the node being left as done, then moves forward, refreshing each node reached, until a
    * node that is not pass-through is reached, and returns true. It returns false without moving
    * while the current node is active. It also returns false when no label, no start node, or no
    * successor with no pending label remains.
    */
   final boolean advance() {
      if (this.currentNode != null) {
         this.currentNode.done = true;
      }

      if (this.currentLabel == null) {
         return false;
      } else {
         do {
            if (this.currentNode == null) {
               this.currentNode = this.currentLabel.getNode();
               if (this.currentNode == null) {
                  return false;
               }
            } else {
               if (this.currentNode.active) {
                  return false;
               }

               ItemGroup next;
               if ((next = this.currentNode.getNextNode(0)) == null) {
                  if (this.nextLabelId <= 0) {
                     return false;
                  }

                  // At the end of the chain, a positive pending label id switches to that label.
                  this.enterLabel(this.nextLabelId, true);
               } else {
                  this.currentNode = next;
               }
            }

            this.currentNode.refresh();
         } while(this.currentNode.passThrough);

         return true;
      }
   }

   final ItemGroup getNode(int index) {
      return index >= 0 && index < this.nodes.length ? this.nodes[index] : null;
   }

   public final void execute(int functionId, int[] args, boolean writeMode) {
      // While disabled, a call does nothing, so the expression pushes its TRUE_VALUE preset.
      if (this.enabled) {
         this.executeFunction(functionId, args, writeMode);
      }

   }

   void executeFunction(int functionId, int[] args, boolean writeMode) {
      (new StringBuffer()).append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(functionId);
   }
}
