/* Stand-in for the Branch SDK's BranchUniversalObject (not served by Maven Central): the app only names the type. */
package io.branch.indexing;

public class BranchUniversalObject {
}
