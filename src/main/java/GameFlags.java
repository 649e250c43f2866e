/**
 * Flag derived from Settings.enabled.
 */
interface GameFlags {
    boolean disabledFlag = !Settings.enabled;
}
