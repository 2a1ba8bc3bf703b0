/*
 * Empty class with no state or members.
 */
package lifetime

class LifetimeManager
