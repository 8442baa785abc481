/*
 * One-method contract for fetching upgrade details; FirRetriever returns null when none apply.
 */
package tv.dalvorio.dalvorio.publish;

public interface UpgradeInfoRetriever {
    UpgradeInfo retrieve();
}
