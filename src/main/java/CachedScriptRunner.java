/**
 * Handles numbered function calls from expressions by doing one of three things: writing game
 * state held on GameCanvas, reporting a value back through Expression.setResultInt or
 * setResultBool, or storing the call's arguments in one of 22 cache slots indexed by function id.
 * The node helpers read those cached arguments back. For each ready child of the current node they
 * reset a slot, evaluate the child and take whatever the child left in slot 15 or slot 12.
 * Resetting the runner or entering a label zeroes every cache and returns pendingFunction to -1.
 */
public final class CachedScriptRunner extends ScriptRunner {
   /**
    * A slot stays null until first written, and clearing zeroes the contents but keeps the arrays,
    * so slot lengths survive a clear.
    */
   private int[][] caches = new int[22][];
   /**
    * While this holds an id other than -1, each guarded case returns without acting unless it is
    * that id. The read cases 5, 8, 9, 17 and 18 skip the check.
    */
   private static int pendingFunction;

   CachedScriptRunner() {
   }

   final void reset() {
      super.reset();
      this.clearCaches();
   }

   final void enterLabel(int labelId, boolean execute) {
      // Clearing before the base call means the entry node and any pass-through nodes it runs
      // start from zeroed caches and no pending function.
      this.clearCaches();
      super.enterLabel(labelId, execute);
   }

   final int getLastResult() {
      // Gives -1 only while slot 12 was never allocated; after a clear it reads 0.
      return this.caches[12] != null ? this.caches[12][0] : -1;
   }

   /**
    * State-changing cases act only when writeMode is true, while read cases report their value in
    * either mode. Cases 12, 15, 16 and 21 cache their arguments in both modes.
    */
   final void executeFunction(int functionId, int[] args, boolean writeMode) {
      switch(functionId) {
      case 0:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.lastKey--;
            GameCanvas.boolOffsets[args[0]] = false;
         }
         break;
      case 1:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.keyCode2 = args[0];
         }
         break;
      case 2:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.flagBytes[GameCanvas.frameCounter] = 2;
         }
         break;
      case 3:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.bonusReady = true;
            GameCanvas.exitCode = args[0];
         }
         break;
      case 4:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.hasItem = true;
         }
         break;
      case 5:
         Expression.setResultInt(GameCanvas.intOffsets[GameCanvas.frameCounter]);
         break;
      case 6:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.removeFromList(args[0]);
         }
         break;
      case 7:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (GameCanvas.resourceC == null) {
            return;
         }

         if (writeMode) {
            GameCanvas.resourceC[args[0]] += args[1];
         }
         break;
      case 8:
         Expression.setResultInt(GameCanvas.actionCount);
         break;
      case 9:
         Expression.setResultBool(GameCanvas.stageIndex == GameCanvas.exitCode);
         break;
      case 10:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.actionCount = args[0];
         }
         break;
      case 11:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.addToList(args[0]);
         }
         break;
      case 12:
      case 15:
      case 16:
      case 21:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (functionId == 12 && writeMode) {
            GameCanvas.hasTarget = true;
         }

         if (functionId == 16) {
            GameCanvas.hasEffect = true;
         }

         // Reallocating on a length change keeps the slot length equal to the last call's argument
         // count, which collectNodeValues uses to size its output. Example: calling 15 with (4, 7)
         // leaves slot 15 as [4, 7].
         if (this.caches[functionId] == null || this.caches[functionId].length != args.length) {
            this.caches[functionId] = new int[args.length];
         }

         try {
            GameCanvas.copyArray(args, 0, this.caches[functionId], 0, args.length);
            break;
         } catch (Exception ex) {
            (new StringBuffer()).append("SetCacheArray: ").append(ex.toString());
            return;
         }
      case 13:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (GameCanvas.resourceC == null) {
            return;
         }

         if (writeMode) {
            GameCanvas.resourceC[args[0]] = args[1];
         }
         break;
      case 14:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.levelCleared[GameCanvas.frameCounter] = args[0];
         }
         break;
      case 17:
         Expression.setResultInt(GameCanvas.resourceC[args[0]]);
         break;
      case 18:
         Expression.setResultInt(GameCanvas.stageIndex);
         break;
      case 19:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.flagBytes[GameCanvas.frameCounter] = args[0];
            if (args[0] == 3) {
               GameCanvas.addToCounter(0, -200);
            }
         }
         break;
      case 20:
         if (pendingFunction != -1 && functionId != pendingFunction) {
            return;
         }

         if (writeMode) {
            GameCanvas.setSpriteState(args[0], args[1]);
         }
         break;
      default:
         (new StringBuffer()).append(">>>> Error: ExecuteFunction() - Missing Function Definition for ID: ").append(functionId);
      }

   }

   /**
    * Leaves a single-element array holding value, replacing any longer one, so a child that never
    * calls the matching function reads back exactly one zero.
    */
   private void setCache(int slot, int value) {
      if (this.caches[slot] == null || this.caches[slot].length != 1) {
         this.caches[slot] = new int[1];
      }

      this.caches[slot][0] = value;
   }

   final int readCache(int slot) {
      return this.getCacheValue(slot, 0);
   }

   // a stored 99 stands for -1
   final int getCacheValue(int slot, int index) {
      // An unallocated slot or an index past its end gives 0, the same as a stored 0.
      if (this.caches[slot] != null && this.caches[slot].length > index) {
         int value;
         if ((value = this.caches[slot][index]) == 99) {
            return -1;
         }

         return value;
      } else {
         return 0;
      }
   }

   private int[] copyCache(int slot) {
      if (this.caches[slot] == null) {
         return null;
      } else {
         int[] copy = new int[this.caches[slot].length];

         try {
            GameCanvas.copyArray(this.caches[slot], 0, copy, 0, copy.length);
         } catch (Exception ex) {
            (new StringBuffer()).append("GetCacheArray: ").append(ex.toString());
         }

         return copy;
      }
   }

   private void clearCaches() {
      pendingFunction = -1;

      for(int slot = 0; slot < this.caches.length; ++slot) {
         if (this.caches[slot] != null) {
            for(int i = 0; i < this.caches[slot].length; ++i) {
               this.caches[slot][i] = 0;
            }
         }
      }

   }

   /**
    * Makes two passes over the ready children, so each child is evaluated twice. The first pass
    * resets slot 15 to [0] before each child and sums the slot lengths to size the output. The
    * second pass repeats the evaluations and copies each slot into place. Example: if child 0
    * calls function 15 with (4, 7) and child 1 never calls it, total is 3 and the result is [4, 7,
    * 0]. The current node is evaluated last. Returns null without an active current node.
    */
   final int[] collectNodeValues(int key) {
      if (this.currentNode != null && this.currentNode.active) {
         int total = 0;

         int i;
         for(i = 0; i < this.currentNode.readyCount; ++i) {
            this.setCache(15, 0);
            this.currentNode.getNextNode(i).evaluate();
            total += this.copyCache(15).length;
         }

         int[] values = new int[total];
         int pos = 0;

         for(i = 0; i < this.currentNode.readyCount; ++i) {
            this.setCache(15, 0);
            this.currentNode.getNextNode(i).evaluate();

            for(int j = 0; j < this.copyCache(15).length; ++j) {
               if (this.copyCache(15) != null) {
                  values[pos++] = this.copyCache(15)[j];
               } else {
                  values[pos++] = 0;
               }
            }
         }

         this.currentNode.evaluate();
         return values;
      } else {
         return null;
      }
   }

   /**
    * Resets slot 12 to [0] before each ready child and keeps the first element the child leaves
    * there. A child calling function 12 with (5, 9) yields 5, and one that never calls it yields
    * 0. The current node is evaluated afterwards.
    */
   final int[] collectNodeResults(int key, int index) {
      if (this.currentNode != null && this.currentNode.active) {
         int[] results = new int[this.currentNode.readyCount];
         int pos = 0;

         for(int i = 0; i < this.currentNode.readyCount; ++i) {
            this.setCache(12, 0);
            this.currentNode.getNextNode(i).evaluate();
            if (this.copyCache(12) != null) {
               results[pos++] = this.copyCache(12)[0];
            } else {
               results[pos++] = 0;
            }
         }

         this.currentNode.evaluate();
         return results;
      } else {
         return null;
      }
   }

   final int getNodeCount() {
      return this.currentNode != null && this.currentNode.active ? this.currentNode.readyCount : 0;
   }

   final boolean[] getNodeFlags() {
      if (this.currentNode != null && this.currentNode.active) {
         boolean[] flags = new boolean[this.currentNode.readyCount];
         int pos = 0;

         for(int i = 0; i < this.currentNode.readyCount; ++i) {
            ItemGroup node = this.currentNode.getNextNode(i);
            flags[pos++] = node.done;
         }

         return flags;
      } else {
         return null;
      }
   }

   final boolean selectNode(int index) {
      if (this.currentNode != null && this.currentNode.active && index >= 0 && index < this.currentNode.readyCount) {
         this.currentNode = this.currentNode.getNextNode(index);
         this.currentNode.refresh();
         return true;
      } else {
         return false;
      }
   }
}
