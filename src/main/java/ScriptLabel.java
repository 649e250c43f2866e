/**
 * Binds a label id to a node index within its runner.
 */
final class ScriptLabel {
   int id = -1;
   int nodeIndex = -1;
   ScriptRunner runner;

   final ItemGroup getNode() {
      return this.runner.getNode(this.nodeIndex);
   }
}
