/*
 * Kind of a review set on a ReviewRequest; New is its one value.
 */
package unnamed;

public enum ReviewKind {
    New
}
