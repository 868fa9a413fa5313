/*
 * Empty base class that RangeFunctions extends; it declares no members.
 */
package ranges;

class RangeBase {
}
