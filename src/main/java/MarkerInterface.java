/**
 * Declares no members; a class implementing it gains only this type.
 */
public interface MarkerInterface {
}
