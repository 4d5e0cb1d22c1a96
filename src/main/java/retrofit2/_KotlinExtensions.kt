/*
 * Declares one public class in the retrofit2 package, with no members, constructor parameters or
 * behavior.
 */
package retrofit2

class _KotlinExtensions
