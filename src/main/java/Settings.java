/**
 * Holds one mutable switch, which GameFlags reads when that interface initializes.
 */
final class Settings {
    public static boolean enabled = true;
}
